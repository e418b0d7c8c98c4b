package com.amazon.whisperlink.platform;

import java.util.Map;

/**
 * Plug-in factory that contributes platform features.
 */
public interface PluginFeatureFactory {
    /**
     * Puts the features of the plug-in into the given live map, keyed by feature interface.
     */
    void createFeatures(Map<Class<? extends PlatformFeature>, PlatformFeature> features);
}
