package org.madrid.users.doc;

class GetUserResponse extends StandardResponse { }

class UserDataResponse { } // Noncompliant
