/*
 * Fixture for SJ135: throwing the exceptions defined under exceptions is accepted, while throwing
 * IllegalStateException is the expected issue.
 */
package org.madrid.services;

class UsuarioService {
  void alta() {
    throw new AltaException();
  }

  void baja() {
    throw new BajaException();
  }

  void modificar() {
    throw new IllegalStateException(); // Noncompliant
  }
}
