package com.amazon.whisperlink.port;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers for generated IDs, the Wi-Fi Direct MAC and the default friendly name.
 */
public class DeviceIds {
    private static final String TAG = "DeviceIds";

    private static final int DISPLAY_NUM_CHARS_SERIAL = 4;
    private static final String WIFI_INTERFACE_PATTERN = ".*(?i)(wlan).*";
    private static final String WIFI_P2P_INTERFACE = "p2p0";

    /*
     * Returns the upper-case hex MD5 digest of the given string.
     */
    private static String getIdFromString(String szLongID) {
        Log.debug(TAG, "m_szLongID " + szLongID);
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.error(TAG, "MessageDigst not found", e);
        }
        m.update(szLongID.getBytes(), 0, szLongID.length());
        byte[] p_md5Data = m.digest();
        String m_szUniqueID = new String();
        int b;
        for (byte aP_md5Data : p_md5Data) {
            b = 0xFF & aP_md5Data;
            // Pads bytes below 0x10 so each byte gives exactly two hex digits, making the result
            // always 32 characters. For example, 0x0A becomes "0a", then "0A".
            if (b <= 0xF) {
                m_szUniqueID += "0";
            }
            m_szUniqueID += Integer.toHexString(b); // message digest
        }
        return m_szUniqueID.toUpperCase(Locale.US);
    }

    /**
     * Generate device ID using random UUID
     */
    public static String getDeviceId() {
        // A new random value on every call; callers must store it if the ID has to stay stable.
        String uuid = getIdFromString(UUID.randomUUID().toString());
        Log.debug(TAG, "-------------DeviceID Generated------------:" + uuid);
        Log.debug(TAG, "DeviceUUID to return :" + uuid);

        return uuid;
    }

    /**
     * Generate an ID from a random UUID combined with the application's package name.
     */
    public static String getDevicePlusAppId(Context ctx) {
        // Mixing in the package name still gives a new value per call; it does not make the ID
        // repeatable.
        String uuid = getIdFromString(UUID.randomUUID().toString() + ctx.getPackageName());
        Log.debug(TAG, "-------------DeviceID Generated------------:" + uuid);
        Log.debug(TAG, "DeviceUUID to return :" + uuid);
        return uuid;
    }

    public static String getCdsId() {
        try {
            NetworkInterface p2pif = NetworkInterface.getByName(WIFI_P2P_INTERFACE);
            if (p2pif == null) {
                // Returns an empty string when the p2p0 interface is absent or the lookup throws.
                return "";
            }
            return DeviceUtil.getMacAddress(p2pif.getHardwareAddress());
        } catch (SocketException e) {
            Log.error(TAG, "Exception:", e);
            return "";
        }
    }

    /**
     * Generates a name of the device from its model and serial - also useful for debugging
     *
     * @return friendly name of the device
     */
    public static String generateDeviceName(String minorDeviceClass) {
        // generate a friendly name of this device
        StringBuffer nameBuff = new StringBuffer();
        String model = Build.MODEL;
        String serial = Build.SERIAL;
        nameBuff.append(model);
        if (serial != null) {
            nameBuff.append("_");
            // Keeps only the last 4 characters. For example, model "X1", serial "ABC12345" and
            // minor class "tv" give "X1_2345 (tv)".
            if (serial.length() <= DISPLAY_NUM_CHARS_SERIAL) {
                // if serial is at most 4 characters then append all of it.
                nameBuff.append(serial);
            } else {
                // serial length is longer than presentation max
                nameBuff.append(serial.substring(serial.length() - DISPLAY_NUM_CHARS_SERIAL));
            }
        }
        // The parentheses are always appended, so a null minor class gives a trailing "()".
        nameBuff.append(" (");
        if (minorDeviceClass != null) {
            nameBuff.append(minorDeviceClass);
        }
        nameBuff.append(")");

        return (nameBuff.toString());
    }

    private static boolean checkPermission(Context ctx, String perm) {
        return (PackageManager.PERMISSION_GRANTED == ctx.checkCallingOrSelfPermission(perm));
    }
}
