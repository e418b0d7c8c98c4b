package com.amazon.whisperlink.platform.feature;

/**
 * The account and friendly name an application sets for the local device through
 * {@link AccountSpecifier}.
 */
public class AccountFields {
    /**
     * Account identifier; null when no account is signed in.
     */
    public String account;

    /**
     * Friendly name of the local device; null means the generated default name.
     */
    public String deviceName;

    public AccountFields() {
    }
}
