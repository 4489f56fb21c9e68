package org.madrid.app.exceptions;

import org.madrid.app.ServiceException;

class UserServiceException extends ServiceException { }

class UserException extends ServiceException { } // Noncompliant
