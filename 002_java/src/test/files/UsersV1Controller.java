/*
 * Fixture for JAPI0006. The DAO import and the controller mapped to an unversioned path are
 * expected issues; the service import and the /v1 controller are not.
 */
package org.madrid.module.users;

import org.madrid.module.users.dao.UserDAO; // Noncompliant
import org.madrid.module.users.services.UserService;

@RestController
@RequestMapping("/v1/users")
class UsersV1Controller {

  static class Filtro { }
}

@RestController @RequestMapping("/users") class UsersResource { } // Noncompliant
