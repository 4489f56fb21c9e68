/*
 * Fixture for SJ712: in a JSF package, the class without @Component is the expected issue; the
 * annotated class, its nested class, the interface and the enum are not.
 */
package org.madrid.web.jsf;

@Component("usuarioBean")
public class UsuarioBean {
  static class Fila { }
}

interface Accion { }

enum Modo { ALTA, BAJA }

class ListadoBean { } // Noncompliant
