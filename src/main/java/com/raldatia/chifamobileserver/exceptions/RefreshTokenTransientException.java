/*
 * Thrown by AuthService for retryable renewal failures (HTTP 429, 5xx, network), which start
 * exponential backoff.
 */
package com.raldatia.chifamobileserver.exceptions;

public class RefreshTokenTransientException extends RuntimeException {
    public RefreshTokenTransientException(String message) {
        super(message);
    }

    public RefreshTokenTransientException(String message, Throwable cause) {
        super(message, cause);
    }
}
