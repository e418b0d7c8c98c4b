package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Server side of a bridge service: accepts from the underlying server transport and reads the
 * target device each client sends first (see {@link TBridgeTransport}). The accepted transports
 * are {@link TBridgeTransport}s whose getDevice() names that device.
 */
public class TBridgeServerTransport extends TLayeredServerTransport {

    public TBridgeServerTransport(TServerTransport underlying) {
        super(underlying);
    }

    @Override
    protected TTransport acceptImpl() throws TTransportException {
        TTransport accepted = underlying.accept();
        try {
            return TBridgeTransport.readFrom(accepted);
        } catch (TTransportException e) {
            accepted.close();
            throw e;
        }
    }
}
