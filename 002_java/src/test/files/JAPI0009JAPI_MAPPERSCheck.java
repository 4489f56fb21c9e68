/*
 * Test input: UserMapper in a mappers package is marked on its class line.
 */
package org.madrid.users.mappers;

class UserMapper extends JapiAbstractCustomMapper { // Noncompliant
  void dtoToEntity() { }
}
