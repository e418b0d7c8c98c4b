/*
 * Stand-in for the remote configuration server client (outside code, not to be had here). It
 * syncs nothing from a network: a sync serves the configuration the stand-in server was given
 * (serveConfiguration), else the stored one. Called members only, plus serveConfiguration, which
 * stands for what the server holds.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of one application configuration: keeps the stored configuration and the client's
 * attributes, and syncs the configuration with the server.
 */
public class RemoteConfigurationManager {

    private static final Map<String, RemoteConfigurationManager> MANAGERS =
            new HashMap<String, RemoteConfigurationManager>();

    /**
     * What the stand-in server holds; null until it is given a configuration.
     */
    private static Configuration sServedConfiguration;

    private final Attributes attributes = new Attributes();
    private Configuration configuration;

    private RemoteConfigurationManager(JSONObject defaultConfiguration) {
        this.configuration = new Configuration(defaultConfiguration);
    }

    /**
     * Gives the stand-in server the configuration it serves from now on.
     */
    public static synchronized void serveConfiguration(JSONObject served) {
        sServedConfiguration = served == null ? null : new Configuration(served);
    }

    private static synchronized Configuration getServedConfiguration() {
        return sServedConfiguration;
    }

    /**
     * Starts building the client of the given application configuration.
     */
    public static Builder forAppId(Context context, String appConfigId) {
        if (context == null || appConfigId == null) {
            throw new IllegalArgumentException("context and appConfigId are required");
        }
        return new Builder(appConfigId);
    }

    public synchronized Attributes openAttributes() {
        return attributes;
    }

    /**
     * Returns the stored configuration.
     */
    public synchronized Configuration openConfiguration() {
        return configuration;
    }

    /**
     * Syncs the configuration with the server and tells the callback the outcome, on the calling
     * thread.
     */
    public void sync(ConfigurationSyncCallback callback) {
        Configuration served = getServedConfiguration();
        Configuration result;
        boolean modified;
        synchronized (this) {
            modified = served != null
                    && !served.getAsJsonString().equals(configuration.getAsJsonString());
            if (modified) {
                configuration = served;
            }
            result = configuration;
        }
        if (modified) {
            callback.onConfigurationModified(result);
        } else {
            callback.onConfigurationUnmodified(result);
        }
    }

    /**
     * Builds the client of one application configuration; there is one client per id.
     */
    public static class Builder {
        private final String appConfigId;
        private JSONObject defaultConfiguration = new JSONObject();

        Builder(String appConfigId) {
            this.appConfigId = appConfigId;
        }

        /**
         * The configuration stored until a sync brings another.
         */
        public Builder withDefaultConfiguration(JSONObject configuration) {
            this.defaultConfiguration = configuration;
            return this;
        }

        /**
         * Returns the client of the application configuration, creating it on first use.
         */
        public RemoteConfigurationManager createOrGet() {
            synchronized (MANAGERS) {
                RemoteConfigurationManager manager = MANAGERS.get(appConfigId);
                if (manager == null) {
                    manager = new RemoteConfigurationManager(defaultConfiguration);
                    MANAGERS.put(appConfigId, manager);
                }
                return manager;
            }
        }
    }
}
