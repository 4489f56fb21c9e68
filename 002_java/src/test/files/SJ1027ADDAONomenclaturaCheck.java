/*
 * Test input: executeUpdate is marked inside saveUser but not inside updateUser.
 */
package org.madrid.app.dao;

class UserDAOImpl {
  void updateUser(Query query) {
    query.executeUpdate();
  }

  void saveUser(Query query) { // Noncompliant
    query.executeUpdate();
  }
}
