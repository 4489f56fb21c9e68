/*
 * Test input: storing the imported Usuario in the session passes, while storing a String is
 * marked.
 */
package org.madrid.web.jsf;

import org.madrid.web.bean.Usuario;

class SesionBean {
  private Usuario usuario;
  private String texto;

  void guardar(HttpSession session) {
    session.setAttribute("usuario", usuario);
    session.setAttribute("texto", texto); // Noncompliant
  }
}
