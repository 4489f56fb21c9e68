/*
 * Fixture for SJ624: the DAO method executing a PreparedStatement is the expected issue, and the
 * empty method and the enum with an anonymous class are not.
 */
package org.madrid.app.dao;

import java.sql.*;

class UserDAOImpl {
  void call(PreparedStatement statement) throws SQLException { // Noncompliant
    statement.execute();
  }

  void find() { }
}

enum Consulta {
  ALTA;

  Runnable tarea() {
    return new Runnable() { public void run() { } };
  }
}
