/*
 * Fixture for SJ133: the field with only a getter is the expected issue, and the field with both
 * getter and setter is not.
 */
package org.madrid.app.jsf;

class LoginBean {
  private String usuario; // Noncompliant
  private String clave;

  public String getUsuario() { return usuario; }
  public String getClave() { return clave; }
  public void setClave(String clave) { this.clave = clave; }
}
