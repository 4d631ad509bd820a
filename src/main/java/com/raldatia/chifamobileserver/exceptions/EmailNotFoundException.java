/*
 * Unchecked exception thrown by AuthService.login when Firebase reports EMAIL_NOT_FOUND.
 */
package com.raldatia.chifamobileserver.exceptions;

public class EmailNotFoundException extends RuntimeException {
}
