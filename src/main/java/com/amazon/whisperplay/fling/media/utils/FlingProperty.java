package com.amazon.whisperplay.fling.media.utils;

import java.util.HashMap;
import java.util.Map;

/** Properties that describe this device and app to the fling metrics, by key. */
public final class FlingProperty {

    private static final Map<String, String> sProperties = new HashMap<String, String>();

    private FlingProperty() {
    }

    public static synchronized void setProperty(String key, String value) {
        sProperties.put(key, value);
    }
}
