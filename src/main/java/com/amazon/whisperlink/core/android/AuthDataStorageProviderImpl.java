package com.amazon.whisperlink.core.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.whisperlink.platform.AuthDataStorageProvider;

/**
 * Keeps the authentication data of the local device in the application's private shared
 * preferences.
 */
public class AuthDataStorageProviderImpl implements AuthDataStorageProvider {
    private static final String PREFERENCES_NAME = "whisperlink_auth_data";

    private final SharedPreferences preferences;

    public AuthDataStorageProviderImpl(Context ctx) {
        this.preferences = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
