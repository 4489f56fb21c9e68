/*
 * Fixture for SJ149: a rollbackFor listing only ServiceException is the expected issue, and adding
 * RuntimeException to it is accepted.
 */
package org.madrid.app.services;

@Transactional(rollbackFor = {ServiceException.class})
class UserServiceImpl { } // Noncompliant

@Transactional(rollbackFor = {ServiceException.class, RuntimeException.class})
class OrderServiceImpl { }
