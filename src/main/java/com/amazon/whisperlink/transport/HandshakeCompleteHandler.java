package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Told when a WhisperLink handshake has completed, with the transport underneath it.
 */
public interface HandshakeCompleteHandler {

    void handleHandshakeComplete(TTransport transport) throws TTransportException;
}
