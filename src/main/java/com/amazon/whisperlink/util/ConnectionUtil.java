package com.amazon.whisperlink.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.service.Device;

/**
 * Helpers for connections that the remote side refused because it does not know this device.
 */
public final class ConnectionUtil {
    private static final String TAG = "ConnectionUtil";

    private ConnectionUtil() {
    }

    /**
     * Makes the remote device learn this device by exchanging device services with it over the
     * channel, through the first explorer that works on that channel. Returns true when the
     * exchange succeeded, so the caller can retry its connection.
     */
    public static boolean exchangeServices(Device remote, String channel) {
        if (remote == null || channel == null) {
            return false;
        }
        PlatformCoreManager platform = PlatformCoreManager.getPlatformManager();
        if (platform == null) {
            Log.warning(TAG, "Platform not ready, cannot exchange services on " + channel);
            return false;
        }
        for (Explorer explorer : platform.getExplorers()) {
            if (channel.equals(explorer.getTransportIdentifier())) {
                boolean success = DiscoveryUtil.exchangeServices(channel, remote, explorer);
                Log.debug(TAG, "Exchanged services with " + WhisperLinkUtil.getFormattedDeviceUuid(remote)
                        + " over " + channel + ", success=" + success);
                return success;
            }
        }
        Log.warning(TAG, "No explorer for channel " + channel + ", cannot exchange services");
        return false;
    }
}
