/*
 * Unchecked exception thrown by AuthService.login when Firebase reports USER_DISABLED.
 */
package com.raldatia.chifamobileserver.exceptions;

public class UserDisabledException extends RuntimeException {
}
