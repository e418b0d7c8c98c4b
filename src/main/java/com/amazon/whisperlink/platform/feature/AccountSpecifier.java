package com.amazon.whisperlink.platform.feature;

import com.amazon.whisperlink.platform.PlatformFeature;

/**
 * Platform feature through which the account and the friendly name of the local device are set.
 */
public interface AccountSpecifier extends PlatformFeature {
    /**
     * Applies the given account and friendly name to the local device.
     */
    void setAccountFields(AccountFields newFields);
}
