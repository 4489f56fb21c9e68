/*
 * Fixture for SJ148: the DAO call inside a try that catches DataAccessException is accepted, and
 * the try/finally around other calls draws nothing. The method that calls the DAO with no try is
 * the expected issue.
 */
package org.madrid.app.services;

class UserServiceImpl {

  private UserDAO userDAO;

  void alta() throws IOException {
    try {
      userDAO.insertar();
    } catch (DataAccessException e) {
      registrar(e);
    }
    try {
      abrir();
    } finally {
      cerrar();
    }
  }

  void baja() { // Noncompliant
    userDAO.borrar();
  }
}
