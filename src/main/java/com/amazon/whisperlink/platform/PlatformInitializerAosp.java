package com.amazon.whisperlink.platform;

import android.content.Context;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.platform.feature.AccountFields;
import com.amazon.whisperlink.platform.feature.AccountHandler;
import com.amazon.whisperlink.platform.feature.AccountSpecifier;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The initializer of the platform on an Android device: the AOSP configuration, the built-in
 * system services only, and the account feature of the local device.
 */
public class PlatformInitializerAosp extends PlatformInitializerAospBase {

    public PlatformInitializerAosp(AndroidPlatformContext ctx) {
        init(ctx);
    }

    /**
     * Adds the platform's {@link AccountSpecifier} unless a plug-in gave one. It names the local
     * device with the generated default name until an application sets another.
     */
    @Override
    public void createFeatures() {
        super.createFeatures();
        if (!mDynamicFeatures.containsKey(AccountSpecifier.class)) {
            Device localDevice = PlatformManager.getPlatformManager().getDevice();
            PlatformAccountHandler accountHandler = new PlatformAccountHandler(androidContext, localDevice);
            synchronized (localDevice) {
                localDevice.setFriendlyName(accountHandler.getDeviceName());
            }
            mDynamicFeatures.put(AccountSpecifier.class, accountHandler);
        }
    }

    /**
     * No system services beyond the built-in ones.
     */
    @Override
    public Map<String, DefaultSystemService> createServices() {
        return new HashMap<String, DefaultSystemService>();
    }

    /**
     * Activity privacy is not supported.
     */
    @Override
    public ActivityPrivacyManager getActivityPrivacyManager() {
        return null;
    }

    /**
     * The account handler of the platform. Besides what AccountHandler does on an account
     * change, it tells the platform's account change listeners.
     */
    private static class PlatformAccountHandler extends AccountHandler {
        private final Device localDevice;

        PlatformAccountHandler(Context androidContext, Device localDevice) {
            super(androidContext, localDevice);
            this.localDevice = localDevice;
        }

        @Override
        public void setAccountFields(AccountFields newFields) {
            String hintBefore;
            synchronized (localDevice) {
                hintBefore = localDevice.getAccountHint();
            }
            super.setAccountFields(newFields);
            String hintAfter;
            synchronized (localDevice) {
                hintAfter = localDevice.getAccountHint();
            }
            if (!StringUtil.sameString(hintBefore, hintAfter)) {
                PlatformManager.getPlatformManager().notifyAccountChanged();
            }
        }
    }
}
