/*
 * Unchecked exception that carries only the message given to it.
 */
package com.raldatia.chifamobileserver.exceptions;

public class CloudBackupAccessDeniedException extends RuntimeException {
    public CloudBackupAccessDeniedException(String message) {
        super(message);
    }
}
