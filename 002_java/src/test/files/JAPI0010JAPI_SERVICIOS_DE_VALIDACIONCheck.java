package org.madrid.users.services;

class UserValidationService extends JapiAbstractCustomValidator { }

class AddressValidationService { } // Noncompliant
