package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "memory" channel: in-process connections between the services of this process, addressed
 * by service id. getServerTransport(sid) listens for the service, getTransport(sid) connects to
 * it.
 */
public class TWpMemoryChannelFactory implements TInternalCommunicationChannelFactory {

    public static final String CHANNEL_ID = "memory";

    /**
     * The preferred internal channel.
     */
    private static final int PRIORITY = 1;

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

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
        return new TWpMemoryServerTransport(sid, timeout);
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
        return new TWpMemoryTransport(sid, timeout);
    }

    @Override
    public TTransport getSecureTransport(String sid, int timeout) throws TTransportException {
        return getTransport(sid, timeout);
    }
}
