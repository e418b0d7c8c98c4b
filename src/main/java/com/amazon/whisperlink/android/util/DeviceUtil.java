package com.amazon.whisperlink.android.util;

/** Helpers for values read from the device's hardware. */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /** Colon-separated lower-case hex of a hardware address, or "" when there is none. */
    public static String getMacAddress(byte[] hardwareAddress) {
        if (hardwareAddress == null || hardwareAddress.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : hardwareAddress) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
