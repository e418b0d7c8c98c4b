/*
 * Stand-in for the attributes class of the remote configuration server client (outside code, not
 * to be had here). Called members only.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes a client tells the configuration server about itself.
 */
public class Attributes {
    private final Map<String, String> attributes = new HashMap<String, String>();

    Attributes() {
    }

    public synchronized Attributes addAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    /**
     * Returns a copy of all attributes.
     */
    public synchronized Map<String, String> getAllAttributes() {
        return new HashMap<String, String>(attributes);
    }
}
