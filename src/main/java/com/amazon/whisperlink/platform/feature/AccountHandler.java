/*
 * Keeps the local device's account hint and friendly name in step with account fields supplied by
 * the caller, and hands out the auth-data storage and account-info providers built from the
 * Android context. setAccountFields stores the new account and name under a lock on the local
 * device, then compares each with the device's current value and writes only real changes. A
 * changed hint revokes same-account authorizations, clears or loads auth data for the new account
 * and notifies the connection manager. Any change asks the registrar to re-announce discovery
 * records.
 */
package com.amazon.whisperlink.platform.feature;

import android.content.Context;

import com.amazon.whisperlink.core.android.AccountInfoProviderImpl;
import com.amazon.whisperlink.core.android.AuthDataStorageProviderImpl;
import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.impl.ConnectionManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.DeviceIds;
import com.amazon.whisperlink.port.android.feature.AuthenticationControl;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

public class AccountHandler implements AccountSpecifier, AuthenticationFeatures {
    private static final String TAG = "AccountHandler";

    // local device
    private final Device localDevice;
    private final AuthDataStorageProvider authProvider;
    private final AccountInfoProvider accountInfoProvider;
    // generated friendly name only.
    private final String defaultFriendlyName;
    // user provided friendly name
    private String providedFriendlyName = null;
    /**
     * Null until setAccountFields is called; a null account clears the device's account hint.
     */
    private String providedAccount = null;
    private String ssoType;

    public AccountHandler(Context androidContext, Device localDevice) {
        this.localDevice = localDevice;
        authProvider = new AuthDataStorageProviderImpl(androidContext);
        // The callback reads providedAccount at call time, so the provider follows every later
        // setAccountFields call.
        accountInfoProvider = new AccountInfoProviderImpl(androidContext, new AccountInfoProviderImpl.AccountProvider() {
            @Override
            public String getAccountIdentifier() {
                return getAccount();
            }
        });
        // Computed once from model, serial and the device's minor class; used whenever no name is
        // supplied.
        defaultFriendlyName = DeviceIds.generateDeviceName(localDevice.getExInfo().deviceClassMinor);
    }

    @Override
    public AuthDataStorageProvider getAuthDataStorageProvider() {
        return authProvider;
    }

    @Override
    public AccountInfoProvider getAccountInfoProvider() {
        return accountInfoProvider;
    }

    @Override
    public void setAccountFields(AccountFields newFields) {
        boolean refreshedAcctHint = false;
        boolean refreshedFriendlyName = false;
        // Both provided values and the device's hint and name are written inside this lock, so
        // concurrent calls through this handler cannot interleave their writes.
        synchronized (localDevice) {
            // Must be set before updateLocalDeviceHint, which reads it through getAccount and the
            // provider callback.
            providedAccount = newFields.account;
            if (updateLocalDeviceHint()) {
                Log.info(TAG, "setAccountFields(): updated AccountHint, value=" + (newFields.account == null ? "null" : "not-null"));
                refreshedAcctHint = true;
            }

            // A null name falls back to the generated default, so after this line
            // providedFriendlyName is not null.
            providedFriendlyName = newFields.deviceName == null ? defaultFriendlyName : newFields.deviceName;
            if (updateLocalDeviceName()) {
                Log.info(TAG, "setAccountFields(): updated Friendly Name, value=" + (newFields.deviceName == null ? "null" : "not-null"));
                refreshedFriendlyName = true;
            }
        }

        // Runs after the lock is released, and only when the hint actually changed.
        if (refreshedAcctHint) {
            resetAuthenticationData();
            ConnectionManager.getInstance().accountChanged();
        }

        if (refreshedAcctHint || refreshedFriendlyName) {
            Log.debug(TAG, "After refresh local device info, trigger registrar to propagate new device info");
            RegistrarService s = PlatformCoreManager.getPlatformManager().getRegistrar();
            // With no registrar yet, the re-announce is skipped and the new values are not
            // propagated here.
            if (s != null) {
                s.reAnnounceDiscoveryRecords(false);
            }
        }
    }

    private String getAccount() {
        return providedAccount;
    }

    public String getDeviceName() {
        return providedFriendlyName != null ? providedFriendlyName : defaultFriendlyName;
    }

    /**
     * Returns true only when the device's name was changed; calling twice with the same name gives
     * true, then false.
     */
    private boolean updateLocalDeviceName() {
        String deviceName = getDeviceName();
        if (deviceName == null) {
            if (localDevice.getFriendlyName() == null) {
                return false;
            } else {
                localDevice.setFriendlyName(null);
                return true;
            }
        } else if (deviceName.equals(localDevice.getFriendlyName())) {
            return false;
        } else {
            localDevice.setFriendlyName(deviceName);
            return true;
        }
    }

    /**
     * Returns true only when the device's hint changed; the hint comes from the account-info
     * provider, derived from providedAccount.
     */
    public boolean updateLocalDeviceHint() {
        String account = getAccount();
        if (account == null) {
            if (localDevice.getAccountHint() == null) {
                return false;
            } else {
                localDevice.setAccountHint(null);
                return true;
            }
        } else {
            String accountHint = accountInfoProvider.getAccountHint();
            if (accountHint.equals(localDevice.getAccountHint())) {
                return false;
            } else {
                localDevice.setAccountHint(accountHint);
                return true;
            }
        }
    }

    /**
     * Does nothing unless the platform supports AuthenticationControl; a WPTException is logged,
     * not rethrown, so setAccountFields still notifies and re-announces.
     */
    public void resetAuthenticationData() {
        boolean fwkSupported = PlatformManager.getPlatformManager().isFeatureSupported(AuthenticationControl.class);
        if (fwkSupported) {
            try {
                AuthenticationControl acMgr =
                        PlatformCoreManager.getPlatformManager().getFeature(AuthenticationControl.class);
                int cnt = acMgr.revokeAccessRecordsFor(WhisperLinkUtil.AUTH_LEVEL_SAME_ACCOUNT);
                Log.info(TAG, "Removed " + cnt + " authorizations with other devices.");
                // A null or empty account skips the clear-or-load step; revocation above still
                // happens.
                if (!StringUtil.isEmpty(providedAccount)) {
                    acMgr.clearOrLoadAuthenticationData(providedAccount);
                }
            } catch (WPTException e) {
                Log.error(TAG, "Error clearing tokens:" + e.getMessage());
            }
        }
    }
}
