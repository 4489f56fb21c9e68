/*
 * Fixture for SJ133 with Lombok: under a class-level @Getter, the field is still an expected
 * issue.
 */
package org.madrid.app.jsf;

import lombok.Getter;

@Getter
class UserBean {
  private String nombre; // Noncompliant
}
