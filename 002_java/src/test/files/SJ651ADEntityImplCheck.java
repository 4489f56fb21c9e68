/*
 * Fixture for SJ651: an @Entity with equals, hashCode and a getter, whose nombre field is the
 * expected issue; the anonymous Runnable inside it draws nothing.
 */
package org.madrid.app.domain;

@Entity
class Usuario implements Serializable {

  private String nombre; // Noncompliant

  public String getNombre() { return nombre; }

  public boolean equals(Object o) { return o == this; }

  public int hashCode() { return 1; }

  Runnable tarea() {
    return new Runnable() { public void run() { } };
  }
}
