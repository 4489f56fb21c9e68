/*
 * Test input: User has @Table and passes, while Address without it is marked.
 */
package org.madrid.app.domain;

@Table(name = "T_USER")
class User { }

class Address { } // Noncompliant
