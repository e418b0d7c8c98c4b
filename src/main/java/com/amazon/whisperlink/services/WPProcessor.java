package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import org.apache.thrift.TProcessor;

/**
 * A service or callback that a {@link WPServer} serves.
 */
public interface WPProcessor {

    /**
     * Whether a processor is served on an internal channel. DEFAULT leaves the choice to the
     * platform, which uses its default internal channel.
     */
    enum TransportPermission {
        ALLOW,
        DENY,
        DEFAULT
    }

    /**
     * Creates a processor for one accepted connection.
     */
    TProcessor createProcessor();

    /**
     * Returns the object that implements the service interface, for in-process calls.
     */
    Object getProcessorImpl();

    Description getDescription();

    /**
     * Called every time the server starts or serves, before registration.
     */
    void initialize();

    /**
     * Called after the server has queued its listeners.
     */
    void onServerStart();

    /**
     * Called when the server has stopped.
     */
    void onServerStop();

    TransportPermission allowTransport(TInternalCommunicationChannelFactory channel);

    /**
     * Returns the path of the data stored under the given key, or null.
     */
    String getDataPath(String dataKey);

    /**
     * Connection timeout of the processor's server transports in milliseconds; 0 means none.
     */
    int getConnectionTimeout();

    boolean isDataProvider();
}
