/**
 * Fixture for SJ297: starting a new Thread and extending Thread are expected issues, and other
 * constructors such as StringBuilder are not.
 */
class Tasks {
  void run(Runnable task) {
    new Thread(task).start(); // Noncompliant
    new StringBuilder();
  }
}

class Worker extends Thread { } // Noncompliant
