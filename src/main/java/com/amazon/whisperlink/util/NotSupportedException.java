package com.amazon.whisperlink.util;

/** Thrown when an operation is not supported on this platform or channel. */
public class NotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
