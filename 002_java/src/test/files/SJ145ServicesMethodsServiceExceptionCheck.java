package org.madrid.app.services;

class UserService {
  void find() throws UserServiceException { }

  void save() throws java.io.IOException { } // Noncompliant
}
