/*
 * Test input: GetUserResponse extends StandardResponse and is unmarked, while UserDataResponse is
 * marked noncompliant.
 */
package org.madrid.users.doc;

class GetUserResponse extends StandardResponse {
  Runnable tarea = new Runnable() { public void run() { } };
}

class UserDataResponse { } // Noncompliant
