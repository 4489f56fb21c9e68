/*
 * Test input for JAPI0003: only the package declaration is expected to raise an issue.
 */
package org.madrid.xy99.users; // Noncompliant

class User { }
