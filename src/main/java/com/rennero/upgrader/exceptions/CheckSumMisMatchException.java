/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.rennero.upgrader.exceptions;

public class CheckSumMisMatchException extends RuntimeException {

    public CheckSumMisMatchException(String message) {
        super(message);
    }
}
