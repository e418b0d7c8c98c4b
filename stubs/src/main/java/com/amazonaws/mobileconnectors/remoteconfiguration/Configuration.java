/*
 * Stand-in for the configuration class of the remote configuration server client (outside code,
 * not to be had here). Called members only.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration: a JSON object, held as its text so that it cannot be changed.
 */
public class Configuration {
    private final String json;

    Configuration(JSONObject configuration) {
        this.json = configuration == null ? "{}" : configuration.toString();
    }

    public String getAsJsonString() {
        return json;
    }

    /**
     * Returns a new JSON object of the configuration.
     */
    public JSONObject getAsJsonObject() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException("Stored configuration is not JSON", e);
        }
    }
}
