package org.madrid.app.services;

class UserService {
  void find() throws UserServiceException { }

  /**
   * The text between double braces must match the check's message exactly.
   */
  void save() throws java.io.IOException { } // Noncompliant {{SJ145: La excepción lanzada no es de tipo ServiceException o JapiException}}
}
