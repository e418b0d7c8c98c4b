package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.AuthDataStorageProvider;

/**
 * Gives the authentication parts of the platform: the storage of the authentication data and the
 * account information.
 */
public interface AuthenticationFeatures {
    AuthDataStorageProvider getAuthDataStorageProvider();

    AccountInfoProvider getAccountInfoProvider();
}
