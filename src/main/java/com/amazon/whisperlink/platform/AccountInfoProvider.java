package com.amazon.whisperlink.platform;

/**
 * Gives information about the account the local device is signed in to.
 */
public interface AccountInfoProvider {
    /**
     * Returns the hint of the current account that the local device announces, or null when no
     * account is set.
     */
    String getAccountHint();
}
