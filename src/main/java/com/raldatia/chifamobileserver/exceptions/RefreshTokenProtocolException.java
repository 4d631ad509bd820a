/*
 * Thrown by AuthService when a Firebase response is malformed, incomplete or unexpected.
 */
package com.raldatia.chifamobileserver.exceptions;

public class RefreshTokenProtocolException extends RuntimeException {
    public RefreshTokenProtocolException(String message) {
        super(message);
    }
}
