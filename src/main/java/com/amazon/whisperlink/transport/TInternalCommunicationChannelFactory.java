package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel between services of this device. Transports are addressed by service id.
 */
public interface TInternalCommunicationChannelFactory extends TCommunicationChannelFactory {

    /**
     * A server transport that accepts connections for the service sid.
     *
     * @param timeout read timeout in milliseconds of the accepted transports, 0 for none
     */
    TServerTransport getServerTransport(String sid, int timeout) throws TTransportException;

    TServerTransport getSecureServerTransport(String sid, int timeout) throws TTransportException;

    /**
     * A transport, not yet open, to the service sid.
     *
     * @param timeout timeout in milliseconds, 0 for none
     */
    TTransport getTransport(String sid, int timeout) throws TTransportException;

    TTransport getSecureTransport(String sid, int timeout) throws TTransportException;
}
