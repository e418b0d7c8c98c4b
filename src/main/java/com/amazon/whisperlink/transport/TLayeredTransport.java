package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TTransport;

/**
 * A transport that adds its own layer (for example the WhisperLink handshake) on top of another
 * transport, its delegate.
 */
public abstract class TLayeredTransport extends TTransport {

    protected TTransport delegate;

    public TLayeredTransport(TTransport delegate) {
        this.delegate = delegate;
    }

    public TTransport getDelegate() {
        return delegate;
    }

    /**
     * Returns the id of the application at the other end of this transport, or null when the
     * layer does not know it.
     */
    public String getPeerAppId() {
        return null;
    }
}
