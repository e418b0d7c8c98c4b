package com.amazon.whisperlink.platform.feature;

import com.amazon.whisperlink.platform.PlatformFeature;

/**
 * Platform feature that tells whether an application may use services restricted to the
 * maker's own applications.
 */
public interface AmazonAccessLevel extends PlatformFeature {
    boolean isAmazonApplication(String appId);
}
