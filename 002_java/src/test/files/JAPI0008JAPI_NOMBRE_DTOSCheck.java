/*
 * Test input: UserHelper in a dtos package is expected to raise an issue.
 */
package org.madrid.users.dtos;

class UserHelper { } // Noncompliant
