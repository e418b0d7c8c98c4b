package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

/**
 * The caller of a connection is not authorized to use it.
 */
public class AuthorizationException extends TException {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }
}
