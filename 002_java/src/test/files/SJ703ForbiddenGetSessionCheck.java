/**
 * Fixture for SJ703: request.getSession() is the expected issue, and other request calls such as
 * getAttribute are not.
 */
class Login {
  void login(HttpServletRequest request) {
    request.getSession(); // Noncompliant
    request.getAttribute("user");
  }
}
