/*
 * Test input: prepareStatement inside a Work passed to doWork, or inside a Work class, is
 * accepted, while the direct call is marked.
 */
package org.madrid.dao;

class UsuarioDao {
  void borrar(Session session, Connection con) {
    session.doWork(new Work() {
      public void execute(Connection c) {
        c.prepareStatement("delete from usuario");
      }
    });
    con.prepareStatement("delete from perfil"); // Noncompliant
  }
}

class BorradoWork implements Work {
  /**
   * A nested class inside the Work implementation, holding no statements of its own.
   */
  class Auxiliar { }

  public void execute(Connection c) {
    c.prepareStatement("delete from usuario");
  }
}
