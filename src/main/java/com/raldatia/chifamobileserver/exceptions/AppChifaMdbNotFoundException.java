/*
 * Unchecked exception with no message or cause of its own.
 */
package com.raldatia.chifamobileserver.exceptions;

public class AppChifaMdbNotFoundException extends RuntimeException {
}
