package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "cache" channel's server transport. It accepts no connections: the server that gets it
 * leaves the service's implementation object in {@link TWpObjectCacheTransport} instead.
 */
public class TWpObjectCacheServerTransport extends TServerTransport {

    private final String sid;

    public TWpObjectCacheServerTransport(String sid) {
        this.sid = sid;
    }

    public String getService() {
        return sid;
    }

    @Override
    public void listen() throws TTransportException {
    }

    @Override
    protected TTransport acceptImpl() throws TTransportException {
        throw new TTransportException(TTransportException.NOT_OPEN,
                "The object cache channel accepts no connections: " + sid);
    }

    @Override
    public void close() {
    }
}
