/**
 * Fixture for SJ349: System.gc() and Runtime.getRuntime().gc() are both expected issues, and other
 * System calls are not.
 */
class Memory {
  void free() {
    System.gc(); // Noncompliant
    Runtime.getRuntime().gc(); // Noncompliant
    System.currentTimeMillis();
  }
}
