/*
 * Stand-in for the callback interface of the remote configuration server client (outside code,
 * not to be had here). Called members only.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

/**
 * Told the outcome of a {@link RemoteConfigurationManager#sync} call.
 */
public interface ConfigurationSyncCallback {
    /**
     * The sync brought a configuration different from the stored one; it is now stored.
     */
    void onConfigurationModified(Configuration syncedConfiguration);

    /**
     * The sync brought the configuration already stored.
     */
    void onConfigurationUnmodified(Configuration syncedConfiguration);

    /**
     * The sync was refused because syncs were asked for too often.
     */
    void onThrottle(long waitPeriodMillis);

    void onFailure(Exception e);
}
