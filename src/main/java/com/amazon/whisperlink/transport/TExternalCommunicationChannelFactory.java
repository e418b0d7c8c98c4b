package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel to other devices. A device is reached through the {@link Route} it has on this
 * channel.
 */
public interface TExternalCommunicationChannelFactory extends TCommunicationChannelFactory {

    /**
     * The server transport other devices connect to.
     */
    TServerTransport getServerTransport() throws TTransportException;

    TServerTransport getSecureServerTransport() throws TTransportException;

    /**
     * A transport, not yet open, to the route in opts (getConnInfo), or null when none can be
     * made.
     */
    TTransport getTransport(TransportOptions opts) throws TTransportException;

    TTransport getSecureTransport(TransportOptions opts) throws TTransportException;

    /**
     * Connection info (in the form parseRoute reads) that lets a peer reach the local end of an
     * open transport; null if there is none.
     */
    String getLocalTransportConnInfo(TTransport openTransport) throws TTransportException;

    /**
     * Reads connection info of the form "channelId://..." into a route.
     */
    Route parseRoute(String connInfo) throws TTransportException;

    /**
     * Connection info (in the form parseRoute reads) for a listening server transport of this
     * channel.
     */
    String getServerTransportConnInfo(TServerTransport serverTransport, boolean secure)
            throws TTransportException;

    /**
     * Rebuilds a peer's route from the metadata it sent (see getConnectionMetadata) and the
     * transport it connected on. Null when that is not possible.
     */
    Route getRouteFromConnectionMetadata(String connectionMetadata, TTransport transport);

    /**
     * Describes what a peer needs, beyond what the connection itself shows, to rebuild the local
     * route.
     */
    String getConnectionMetadata(Route route);

    /**
     * Applies the options (such as the read timeout) to a transport of this channel.
     */
    void updateTransport(TTransport transport, TransportOptions opts);

    /**
     * Whether the channel can be used now.
     */
    boolean isChannelReady();

    void start();

    void stop();

    /**
     * Whether the channel may stay up while the platform sleeps.
     */
    boolean isAvailableOnSleep();

    /**
     * What the channel offers, or null when unknown.
     */
    TransportFeatures getTransportFeatures();
}
