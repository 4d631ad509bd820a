/*
 * Unchecked exception thrown by AuthService.login when Firebase reports INVALID_PASSWORD.
 */
package com.raldatia.chifamobileserver.exceptions;

public class InvalidPasswordException extends RuntimeException {
}
