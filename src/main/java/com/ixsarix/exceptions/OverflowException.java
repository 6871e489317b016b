package com.ixsarix.exceptions;

/**
 * A number of the command exchange does not fit its type.
 */
public class OverflowException extends RuntimeException {
    public OverflowException() {
        super();
    }
}
