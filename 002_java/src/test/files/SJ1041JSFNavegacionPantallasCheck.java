/*
 * Test input: of the two setRequestAttribute calls, only the one storing the parameter usuario is
 * marked.
 */
package org.madrid.app.jsf;

class UserBean {

  void navegar(Object usuario, List<String> nombres) {
    setRequestAttribute("fecha", obtenerFecha());
    nombres.forEach(nombre -> registrar(nombre));
    setRequestAttribute("usuario", usuario); // Noncompliant
  }
}
