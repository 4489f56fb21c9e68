/*
 * Extends AltaException, so it reaches ServiceException only through a second level of
 * inheritance.
 */
package org.madrid.exceptions;

public class BajaException extends AltaException {
}
