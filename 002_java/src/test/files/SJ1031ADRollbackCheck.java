/*
 * Test input: a rollback is marked only in consultar, where IOException is caught without a
 * matching rollbackFor.
 */
package org.madrid.app.services;

class UserServiceImpl {

  @Transactional("txManager")
  void alta() { }

  @Transactional(rollbackFor = UserException.class)
  void baja() {
    try {
      borrar();
    } catch (UserException e) {
      // UserException is listed in rollbackFor, so this rollback is expected to pass.
      txManager.rollback(status);
    }
  }

  @Transactional
  void consultar() {
    try {
      leer();
    } catch (IOException e) {
      txManager.rollback(status); // Noncompliant
    }
  }
}
