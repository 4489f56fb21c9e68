/*
 * Fixture for SJ360: the package line is the expected issue, because its third segment is not the
 * expected module.
 */
package org.madrid.otro.rest.resources.v1.dto; // Noncompliant

class UserDto { }
