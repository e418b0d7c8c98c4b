package com.amazon.whisperlink.port.android.feature;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformFeature;

/**
 * Platform feature that manages the authorizations this device holds with other devices.
 */
public interface AuthenticationControl extends PlatformFeature {
    /**
     * Revokes the access records granted at the given level.
     *
     * @return the number of authorizations removed
     */
    int revokeAccessRecordsFor(int level) throws WPTException;

    /**
     * Clears the authentication data, or loads the data of the given account.
     */
    void clearOrLoadAuthenticationData(String account) throws WPTException;
}
