/*
 * Exception that the SJ135 check reads from the folder next to its checked file; it extends
 * ServiceException directly.
 */
package org.madrid.exceptions;

public class AltaException
    extends ServiceException {
}
