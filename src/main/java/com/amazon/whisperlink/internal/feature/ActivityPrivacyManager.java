package com.amazon.whisperlink.internal.feature;

/**
 * Applies the activity privacy mode of the device.
 */
public interface ActivityPrivacyManager {
    void setIsInPrivateMode(boolean isInPrivateMode);
}
