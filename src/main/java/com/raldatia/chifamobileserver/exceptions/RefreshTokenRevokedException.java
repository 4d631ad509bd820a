/*
 * Thrown by AuthService when no usable refresh token remains; renewal then clears the session.
 */
package com.raldatia.chifamobileserver.exceptions;

public class RefreshTokenRevokedException extends RuntimeException {
    public RefreshTokenRevokedException(String message) {
        super(message);
    }
}
