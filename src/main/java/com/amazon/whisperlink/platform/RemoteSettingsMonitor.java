package com.amazon.whisperlink.platform;

import java.util.Set;

/**
 * Reads settings from the remote configuration and tells listeners when a value they asked for
 * is updated.
 */
public interface RemoteSettingsMonitor {

    /**
     * Namespaces of the settings; the name is the key of the namespace object in the
     * configuration JSON.
     */
    enum Namespace {
        AppLocal
    }

    /**
     * Receives a value read from the remote settings.
     */
    interface Listener {
        void onValueRetrieved(Namespace namespace, String key, String value);
    }

    /**
     * Hands a new settings JSON string to every registered listener.
     */
    void onRemoteSettingsUpdated(String jsonString);

    /**
     * Returns the current value of the key, or defaultValue. A non-null listener is also
     * registered for later updates of the key.
     */
    String getValue(Namespace namespace, String key, String defaultValue, Listener listener);

    void registerListener(Namespace namespace, String key, Listener listener);

    void deregisterListener(Namespace namespace, String key, Listener listener);

    /**
     * Parses the service ids of the one-connection-per-remote-device policy. Never null.
     */
    Set<String> parseConnectionPolicyOnePerRemoteDevice(String value);
}
