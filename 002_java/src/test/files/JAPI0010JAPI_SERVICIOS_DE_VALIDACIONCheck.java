/*
 * Test input: a class is expected to raise an issue either when it lacks the validator base or
 * when its name does not end in ValidationService.
 */
package org.madrid.users.services;

class UserValidationService extends JapiAbstractCustomValidator { }

class AddressValidationService { } // Noncompliant

class CommonValidator extends JapiAbstractCustomValidator { } // Noncompliant

class PhoneValidationService extends CommonValidator { }
