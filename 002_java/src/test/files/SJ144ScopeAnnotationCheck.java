/*
 * Fixture for SJ144: the class with @Scope("prototype") is the expected issue, and the one with
 * only @Service is not.
 */
package org.madrid.app.services;

@Scope("prototype") // Noncompliant
class UserService { }

@Service
class OrderService { }
