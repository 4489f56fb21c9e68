package org.madrid.app.jsf;

class UserBean {

  void navegar(Object usuario) {
    setRequestAttribute("fecha", obtenerFecha());
    setRequestAttribute("usuario", usuario); // Noncompliant
  }
}
