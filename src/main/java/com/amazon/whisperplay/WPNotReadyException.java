package com.amazon.whisperplay;

/**
 * Thrown by calls that need the platform while it is not (or no longer) ready.
 */
public class WPNotReadyException extends Exception {
    private static final long serialVersionUID = 1L;

    public WPNotReadyException() {
        super();
    }

    public WPNotReadyException(String message) {
        super(message);
    }
}
