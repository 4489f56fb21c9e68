/**
 * An explicit timeout raises; readOnly alone on OrderServiceImpl below does not.
 */
@Transactional(timeout = 30) // Noncompliant
class UserServiceImpl { }

@Transactional(readOnly = true)
class OrderServiceImpl { }
