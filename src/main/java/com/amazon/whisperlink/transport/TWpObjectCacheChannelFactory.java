package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "cache" channel: services of this process are called directly through their cached
 * implementation objects (see {@link TWpObjectCacheTransport}).
 */
public class TWpObjectCacheChannelFactory implements TInternalCommunicationChannelFactory {

    public static final String CHANNEL_ID = "cache";

    /**
     * After "memory": the cache only reaches services of this process.
     */
    private static final int PRIORITY = 2;

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

    /**
     * Discoverable so that servers can offer it to their services.
     */
    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory other) {
        return Integer.compare(getPriority(), other.getPriority());
    }

    @Override
    public TServerTransport getServerTransport(String sid, int timeout) throws TTransportException {
        return new TWpObjectCacheServerTransport(sid);
    }

    /**
     * Nothing leaves the process, so this is the same as the plain server transport.
     */
    @Override
    public TServerTransport getSecureServerTransport(String sid, int timeout)
            throws TTransportException {
        return getServerTransport(sid, timeout);
    }

    @Override
    public TTransport getTransport(String sid, int timeout) throws TTransportException {
        return new TWpObjectCacheTransport(sid);
    }

    @Override
    public TTransport getSecureTransport(String sid, int timeout) throws TTransportException {
        return getTransport(sid, timeout);
    }
}
