package com.amazon.whisperlink.exception;

import org.apache.thrift.TException;

/** A failed attempt that may succeed when tried again; it carries the failure it stands for. */
public class RetryableException extends TException {

    private static final long serialVersionUID = 1L;

    private final Exception underlyingException;

    public RetryableException(String message, Exception underlyingException) {
        super(message, underlyingException);
        this.underlyingException = underlyingException;
    }

    public Exception getUnderlyingException() {
        return underlyingException;
    }
}
