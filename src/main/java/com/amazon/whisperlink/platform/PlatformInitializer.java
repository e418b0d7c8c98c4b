package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.Map;

/**
 * Configuration from which a {@link PlatformManager} builds the platform: the platform object,
 * features, communication channels, plug-ins and remote settings.
 *
 * @param <T> type of the platform
 */
public interface PlatformInitializer<T extends WPPlatform<?>> {

    /**
     * Creates and initializes the platform object.
     */
    T createPlatform();

    /**
     * Creates the features of the platform, including those of the plug-ins.
     */
    void createFeatures();

    /**
     * True if the platform may be put to sleep and woken up.
     */
    boolean canSleep();

    /**
     * Creates the internal (in-process) channel factories, keyed by channel id.
     */
    Map<String, TInternalCommunicationChannelFactory> createInternalChannels(T platform);

    /**
     * Creates the external (between devices) channel factories, keyed by channel id.
     */
    Map<String, TExternalCommunicationChannelFactory> createExternalChannels(T platform);

    /**
     * Returns a new platform manager that has not been initialized yet.
     */
    PlatformManager getNonInitializedPlatformManager();

    /**
     * Returns the id of the internal channel services use by default.
     */
    String getDefaultInternalChannel();

    <F extends PlatformFeature> boolean supportsFeature(Class<F> feature);

    /**
     * Returns the feature, or null if it is not supported.
     */
    <F extends PlatformFeature> F getFeature(Class<F> feature);

    PlugInStore getPlugInStore();

    RemoteSettingsMonitor getRemoteSettingsMonitor();
}
