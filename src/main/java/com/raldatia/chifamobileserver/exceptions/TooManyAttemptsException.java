/*
 * Unchecked exception thrown by AuthService.login when Firebase reports
 * TOO_MANY_ATTEMPTS_TRY_LATER.
 */
package com.raldatia.chifamobileserver.exceptions;

public class TooManyAttemptsException extends RuntimeException {
}
