package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.platform.PlatformInitializer;
import com.amazon.whisperlink.platform.WPPlatform;

import java.util.Map;

/**
 * Configuration of the core platform: what {@link PlatformCoreManager} needs beyond
 * {@link PlatformInitializer}.
 *
 * @param <T> type of the platform
 */
public interface PlatformCoreInitializer<T extends WPPlatform<?>> extends PlatformInitializer<T> {

    /**
     * Returns the name of the build's device.
     */
    String getBuildDevice();

    /**
     * Creates the explorers, keyed by explorer id. The map is changed later, so it is mutable.
     */
    Map<String, Explorer> createExplorers();

    /**
     * Creates the system services the initializer adds to the built-in ones, keyed by sid.
     */
    Map<String, DefaultSystemService> createServices();

    /**
     * Returns the activity privacy manager, or null if the device has none.
     */
    ActivityPrivacyManager getActivityPrivacyManager();

    boolean canSearchHousehold();

    boolean isTCommEnabled();

    boolean tcommWakeupEnabled();

    String gatewayConnectionConfiguration();

    boolean cloudLocalExplorerEnabled();

    boolean isCloudTransportEnabled();

    boolean mdnsExplorerEnabled();
}
