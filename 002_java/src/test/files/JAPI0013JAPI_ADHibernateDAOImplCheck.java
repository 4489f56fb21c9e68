/*
 * Test input: UserDAOImpl extending BaseDAO in a dao package is expected to raise an issue.
 */
package org.madrid.users.dao;

class UserDAOImpl extends BaseDAO { } // Noncompliant
