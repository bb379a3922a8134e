/*
 * Checked exception that adds no state of its own; each constructor passes its message, cause or
 * stack-trace options straight to Exception.
 */
package com.github.obratec.core.exception;

public class PermissionsNotSetException extends Exception {
    private static final long serialVersionUID = 2473689667016590270L;
    public PermissionsNotSetException() {}
    public PermissionsNotSetException(String message) { super(message); }
    public PermissionsNotSetException(String message, Throwable cause) { super(message, cause); }
    public PermissionsNotSetException(Throwable cause) { super(cause); }
    /**
     * Protected, so only subclasses can turn off suppression or make the stack trace unwritable,
     * which skips capturing it.
     */
    protected PermissionsNotSetException(String message, Throwable cause,
                                         boolean enableSuppression,
                                         boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
