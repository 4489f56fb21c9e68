/*
 * Test input: a package segment starting with a capital letter is marked noncompliant.
 */
package org.madrid.module.Users; // Noncompliant

class User { }
