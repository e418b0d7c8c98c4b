package com.amazon.whisperlink.exception;

import org.apache.thrift.transport.TTransportException;

/**
 * A WhisperLink transport failure. The WhisperLink error code (for example 1003, service not found)
 * is held as the transport exception's type, so getType() returns it.
 */
public class WPTException extends TTransportException {

    private static final long serialVersionUID = 1L;

    public WPTException(int type) {
        super(type);
    }

    public WPTException(int type, String message) {
        super(type, message);
    }

    public WPTException(int type, Throwable cause) {
        super(type, cause);
    }
}
