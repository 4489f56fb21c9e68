/**
 * Fixture for SJ219: catching DataAccessException in a service class is the expected issue, and in
 * a DAO implementation class it is not.
 */
class UserService {
  void find() {
    try { } catch (DataAccessException e) { } // Noncompliant
  }
}

class UserDAOImpl {
  void find() {
    try { } catch (DataAccessException e) { }
  }
}
