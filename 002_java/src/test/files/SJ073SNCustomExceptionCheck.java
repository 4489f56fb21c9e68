package org.madrid.app.services.exceptions;

// No imports: the check must not depend on one.
class UserServiceException extends ServiceException {
  void alta(String nombre) {
    // Throwing a standard exception inside a custom exception class is expected to raise.
    throw new IllegalArgumentException(nombre); // Noncompliant
  }
}

class UserException extends ServiceException { } // Noncompliant
