package com.amazon.whisperlink.transport;

import org.apache.thrift.protocol.TProtocolException;

/**
 * A malformed WhisperLink HTTP header. Keeps the first byte that was read, which tells what the
 * peer actually sent.
 */
public class TWPProtocolException extends TProtocolException {

    private static final long serialVersionUID = 1L;

    public final byte firstByte;

    public TWPProtocolException(byte firstByte, int type, String message) {
        super(type, message);
        this.firstByte = firstByte;
    }
}
