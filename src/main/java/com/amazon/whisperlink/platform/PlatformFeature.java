package com.amazon.whisperlink.platform;

/**
 * Marker for an optional feature of the platform, looked up by its interface through
 * PlatformManager.isFeatureSupported and PlatformManager.getFeature.
 */
public interface PlatformFeature {
}
