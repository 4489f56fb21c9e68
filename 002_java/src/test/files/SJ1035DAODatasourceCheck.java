/*
 * Test input: the OracleDriver import and DriverManager.getConnection are marked, while
 * OracleTypes is not.
 */
import oracle.jdbc.OracleTypes;
import oracle.jdbc.driver.OracleDriver; // Noncompliant

class Connections {
  void open() {
    DriverManager.getConnection("url"); // Noncompliant
  }
}
