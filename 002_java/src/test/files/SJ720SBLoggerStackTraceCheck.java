/**
 * Fixture for SJ720: calling printStackTrace is the expected issue, and calling getMessage is not.
 */
class Errors {
  void fail(Exception e) {
    e.printStackTrace(); // Noncompliant
  }

  void log(Exception e) {
    e.getMessage();
  }
}
