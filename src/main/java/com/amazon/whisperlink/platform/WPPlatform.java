package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;

/**
 * The system a platform manager runs on: it is initialized from a system specific context and
 * answers what only the system knows (application, device, addresses, system events).
 *
 * @param <C> type of the context the platform is initialized with
 */
public interface WPPlatform<C> {
    /**
     * Keeps what the platform needs from the given context.
     */
    void initialize(C context);

    /**
     * Returns the id of the application the platform runs in.
     */
    String getAppId();

    /**
     * Creates the local device: its uuid and extended information. Name, account and routes are
     * set later.
     */
    Device createLocalDevice();

    /**
     * Returns the route of the local device on the given external channel, or null if it has
     * none now.
     */
    Route getLocalRoute(TExternalCommunicationChannelFactory channel);

    /**
     * Sets up the remote configuration client for the local device.
     */
    void initializeRemoteConfiguration(Device localDevice);

    /**
     * Starts reporting system events (such as system time changes) to the platform manager.
     */
    void start();

    /**
     * Stops what {@link #start()} started.
     */
    void stop();
}
