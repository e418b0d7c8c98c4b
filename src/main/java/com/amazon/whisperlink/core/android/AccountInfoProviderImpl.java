package com.amazon.whisperlink.core.android;

import android.content.Context;

import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/**
 * Account information of an Android device. The account is read from the given provider on every
 * call; no account is signed in on the device itself.
 */
public class AccountInfoProviderImpl implements AccountInfoProvider {

    /**
     * Supplies the identifier of the current account.
     */
    public interface AccountProvider {
        /**
         * Returns the current account identifier, or null when there is none.
         */
        String getAccountIdentifier();
    }

    private final AccountProvider provider;

    public AccountInfoProviderImpl(Context ctx, AccountProvider provider) {
        this.provider = provider;
    }

    /**
     * The hint is the SHA-256 hash of the account identifier, so devices of the same account
     * announce the same hint without announcing the account.
     */
    @Override
    public String getAccountHint() {
        String account = provider.getAccountIdentifier();
        if (account == null) {
            return null;
        }
        return WhisperLinkUtil.hash(account);
    }
}
