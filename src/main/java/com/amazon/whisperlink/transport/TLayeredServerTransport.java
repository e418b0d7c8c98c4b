package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A server transport that wraps what another server transport accepts. Listening, closing and
 * interrupting go to the underlying server transport.
 */
public abstract class TLayeredServerTransport extends TServerTransport {

    protected TServerTransport underlying;

    public TLayeredServerTransport(TServerTransport underlying) {
        this.underlying = underlying;
    }

    public TServerTransport getUnderlying() {
        return underlying;
    }

    @Override
    public void listen() throws TTransportException {
        underlying.listen();
    }

    @Override
    public void close() {
        underlying.close();
    }

    /**
     * Unblocks a pending accept by interrupting the underlying server transport.
     */
    @Override
    public void interrupt() {
        underlying.interrupt();
    }
}
