package com.amazon.whisperlink.util;

import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TWhisperLinkHTTPRequestHeaderProtocol;
import com.amazon.whisperlink.transport.TWhisperLinkHTTPResponseHeaderProtocol;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the platform: the local device, the system service descriptions and
 * connections to them, callback and access-level rules, protocol selection and log formatting.
 */
public final class WhisperLinkUtil {
    private static final String TAG = "WhisperLinkUtil";

    /** Service id of the registrar system service (local only, not advertised). */
    public static final String REGISTRAR_SID = "amzn.reg";

    /** Service id of the device manager system service (reached by remote devices). */
    public static final String DEVICE_MANAGER_SID = "amzn.dmgr";

    /** Version of both system services. */
    public static final short SYSTEM_SERVICE_VERSION = 1;

    /** Every callback sid starts with this prefix (see RegistrarService.getCallbackDescription). */
    public static final String CALLBACK_SID_PREFIX = "wlink_cb_";

    /** Protocol ids exchanged in the connection header. "bp" is the default. */
    public static final String PROTOCOL_BINARY = "bp";
    public static final String PROTOCOL_COMPACT = "cp";
    public static final String PROTOCOL_JSON = "jp";

    /** Auth level of a device nothing is known about. */
    public static final int AUTH_LEVEL_NONE = 0;

    /** Auth level hinted for a device whose account hint is the local device's. */
    public static final int AUTH_LEVEL_SAME_ACCOUNT = 1000;

    /** Auth level of the local device itself. */
    public static final int AUTH_LEVEL_LOCAL = Integer.MAX_VALUE;

    /** Longest app data kept on a registered service; longer app data is cut to this length. */
    public static final int MAX_APP_DATA_LENGTH = 1024;

    /** Capability key holding the Amazon device type (written by TWhisperLinkTransport). */
    private static final String CAPABILITY_AMAZON_DEVICE_TYPE = "dev.amazon.device.type";

    /** Capability key holding the device serial. */
    private static final String CAPABILITY_TCOMM_DEVICE_SERIAL = "tcommDeviceSerial";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static final Description REGISTRAR_SERVICE_DESCRIPTION = new Description(REGISTRAR_SID,
            "Registrar", AccessLevel.HIDDEN.getValue() | AccessLevel.LOCAL.getValue(),
            Security.NO_ENCRYPTION.getValue(), Flags.EMPTY_FLAGS.getValue(), SYSTEM_SERVICE_VERSION);

    private static final Description DEVICE_MANAGER_SERVICE_DESCRIPTION = new Description(DEVICE_MANAGER_SID,
            "DeviceManager", AccessLevel.HIDDEN.getValue(),
            Security.NO_ENCRYPTION.getValue(), Flags.EMPTY_FLAGS.getValue(), SYSTEM_SERVICE_VERSION);

    private WhisperLinkUtil() {
    }

    // ---------------------------------------------------------------------------------------------
    // Local device

    /**
     * Returns a copy of the local device. With full set, the copy carries everything the platform
     * knows (routes and extended info with capabilities); otherwise it is the basic device: its
     * identity, account hints and routes, without extended info. The copy may be changed freely.
     */
    public static Device getLocalDevice(boolean full) {
        Device localDevice = PlatformManager.getPlatformManager().getDevice();
        Device copy;
        // AccountHandler changes the name and the account hint under the device's lock.
        synchronized (localDevice) {
            copy = localDevice.deepCopy();
        }
        if (!full) {
            copy.setExInfo(null);
        }
        return copy;
    }

    /**
     * Returns the uuid of the local device.
     */
    public static String getLocalDeviceUUID() {
        return PlatformManager.getPlatformManager().getDevice().getUuid();
    }

    /**
     * True when the device has the local device's uuid. A null device is not local.
     */
    public static boolean isLocalDevice(Device device) {
        if (device == null) {
            return false;
        }
        String uuid = device.getUuid();
        return uuid != null && uuid.equals(getLocalDeviceUUID());
    }

    /**
     * Looks the device up in the registrar. Returns null when the registrar does not know it or
     * cannot be reached.
     */
    public static Device getDevice(String uuid) {
        Connection<Registrar.Iface, Registrar.Client> regConn = null;
        try {
            regConn = getRegistrarConnection();
            Registrar.Iface registrar = regConn.connect();
            return registrar.getDevice(uuid);
        } catch (TException e) {
            Log.debug(TAG, "Device not found in registrar, uuid=" + uuid + ": " + e.getMessage());
            return null;
        } finally {
            if (regConn != null) {
                regConn.close();
            }
        }
    }

    /**
     * Replaces the callback's device with the current data for that device: the local device for
     * a local callback, else the registrar's record (kept as it is when the registrar has none).
     */
    public static void refreshDeviceInCallback(DeviceCallback callback) {
        if (callback == null || callback.getDevice() == null) {
            return;
        }
        Device device = callback.getDevice();
        if (isLocalDevice(device)) {
            callback.setDevice(getLocalDevice(true));
            return;
        }
        Device current = getDevice(device.getUuid());
        if (current != null) {
            callback.setDevice(current);
        }
    }

    /**
     * Checks that the device's device manager can be reached over the channel within the timeout.
     */
    public static boolean checkConnectivity(Device device, String channel, int timeout) {
        if (device == null || device.getRoutes() == null || !device.getRoutes().containsKey(channel)) {
            Log.debug(TAG, "No route to check on channel " + channel + " for " + getFormattedDeviceUuid(device));
            return false;
        }
        return DiscoveryUtil.canConnectDeviceManager(device, channel, timeout, timeout);
    }

    /**
     * Returns the Amazon device type from the device's capabilities, or null.
     */
    public static String getAmazonDeviceType(Device device) {
        if (device == null) {
            return null;
        }
        return WPDeviceUtil.getCapabilitiesValue(device, CAPABILITY_AMAZON_DEVICE_TYPE);
    }

    /**
     * Returns the device serial from the device's capabilities, or null.
     */
    public static String getTcommDeviceSerial(Device device) {
        if (device == null) {
            return null;
        }
        return WPDeviceUtil.getCapabilitiesValue(device, CAPABILITY_TCOMM_DEVICE_SERIAL);
    }

    // ---------------------------------------------------------------------------------------------
    // System services

    /**
     * Description of the registrar system service. A new copy on every call.
     */
    public static Description getRegistrarServiceDescription() {
        return REGISTRAR_SERVICE_DESCRIPTION.deepCopy();
    }

    /**
     * Description of the device manager system service. A new copy on every call.
     */
    public static Description getDeviceManagerServiceDescription() {
        return DEVICE_MANAGER_SERVICE_DESCRIPTION.deepCopy();
    }

    public static boolean isDeviceManagerService(String sid) {
        return DEVICE_MANAGER_SID.equals(sid);
    }

    /**
     * A new connection to the local registrar, already connected: callers use getClient() or
     * connect() (which returns the open client) and close it.
     */
    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection() throws TException {
        Connection<Registrar.Iface, Registrar.Client> conn = new Connection<Registrar.Iface, Registrar.Client>(
                getRegistrarServiceDescription(), new Registrar.Client.Factory());
        conn.connect();
        return conn;
    }

    /**
     * A new, unconnected connection to the device manager of the given device.
     */
    public static Connection<DeviceManager.Iface, DeviceManager.Client> getDeviceManagerServiceConnection(
            Device remote) {
        return new Connection<DeviceManager.Iface, DeviceManager.Client>(remote,
                getDeviceManagerServiceDescription(), new DeviceManager.Client.Factory());
    }

    /**
     * Asks the registrar for the service filter.sid on filter.device. Returns null when it is not
     * found or the registrar cannot be reached.
     */
    public static Description quickDescriptionLookup(DescriptionFilter filter) {
        Connection<Registrar.Iface, Registrar.Client> regConn = null;
        try {
            regConn = getRegistrarConnection();
            Registrar.Iface registrar = regConn.connect();
            List<Description> services = registrar.getFilteredServices(filter);
            if (services != null && !services.isEmpty()) {
                return services.get(0);
            }
        } catch (TException e) {
            Log.warning(TAG, "Description lookup failed for sid=" + (filter == null ? null : filter.sid), e);
        } finally {
            if (regConn != null) {
                regConn.close();
            }
        }
        return null;
    }

    /**
     * True when the list holds a service with the given sid.
     */
    public static boolean containsService(List<Description> services, String sid) {
        if (services == null || sid == null) {
            return false;
        }
        for (Description service : services) {
            if (service != null && sid.equals(service.getSid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a server for the processors; the caller starts it.
     */
    public static WPServer createDefaultServer(String name, WPProcessor[] processors, int maxThreads) {
        return new WPServer(new WPServer.Args(Arrays.asList(processors)).name(name).maxWorkerThreads(maxThreads));
    }

    public static WPServer createDefaultServer(WPProcessor[] processors, int maxThreads) {
        return createDefaultServer(null, processors, maxThreads);
    }

    // ---------------------------------------------------------------------------------------------
    // Services, callbacks and access levels

    public static boolean isCallback(String sid) {
        return sid != null && sid.startsWith(CALLBACK_SID_PREFIX);
    }

    public static boolean isCallback(Description description) {
        return description != null && isCallback(description.getSid());
    }

    /**
     * True for an application service, that is a description with a sid that is not a callback.
     */
    public static boolean isService(Description description) {
        return description != null && !StringUtil.isEmpty(description.getSid()) && !isCallback(description);
    }

    /**
     * A service is public (listed to other devices) unless it is hidden or local only.
     */
    public static boolean isServicePublic(int accessLevel) {
        return !ThriftEnumBitFieldUtil.contains(accessLevel, AccessLevel.HIDDEN)
                && !ThriftEnumBitFieldUtil.contains(accessLevel, AccessLevel.LOCAL);
    }

    /**
     * The auth level a device is presumed to have from what it tells about itself: the local
     * device has every level, a device sharing the local account hint the same-account level,
     * any other device none.
     */
    public static int getHintedAuthLevel(Device device) {
        if (device == null) {
            return AUTH_LEVEL_NONE;
        }
        if (isLocalDevice(device)) {
            return AUTH_LEVEL_LOCAL;
        }
        String localHint = PlatformManager.getPlatformManager().getDevice().getAccountHint();
        if (!StringUtil.isEmpty(localHint) && localHint.equals(device.getAccountHint())) {
            return AUTH_LEVEL_SAME_ACCOUNT;
        }
        return AUTH_LEVEL_NONE;
    }

    /**
     * True when a device with the given auth level may use the service: a local-only service
     * needs the local level, any other service none.
     */
    public static boolean isServiceWithinAccessLevel(Description description, int authLevel) {
        if (description == null) {
            return false;
        }
        int required = ThriftEnumBitFieldUtil.contains(description.getAccessLevel(), AccessLevel.LOCAL)
                ? AUTH_LEVEL_LOCAL : AUTH_LEVEL_NONE;
        return authLevel >= required;
    }

    /**
     * External connections to the service must be encrypted (covers AUTHENTICATED_EXTERNAL_ENCRYPTION).
     */
    public static boolean connectionRequiresEncryption(int security) {
        return ThriftEnumBitFieldUtil.contains(security, Security.EXTERNAL_ENCRYPTION);
    }

    public static boolean serviceRequiresInternalEncryption(int security) {
        return ThriftEnumBitFieldUtil.contains(security, Security.INTERNAL_ENCRYPTION);
    }

    public static boolean serviceRequiresAuthenticatedEncryption(Description description) {
        return description != null && ThriftEnumBitFieldUtil.contains(description.getSecurity(), Security.AUTHENTICATED);
    }

    /**
     * Only services flagged HIGH_BANDWIDTH accept direct application connections.
     */
    public static boolean serviceAllowsDirectConnection(int flags) {
        return ThriftEnumBitFieldUtil.contains(flags, Flags.HIGH_BANDWIDTH);
    }

    /**
     * Cuts app data longer than MAX_APP_DATA_LENGTH characters; null stays null.
     */
    public static String truncateAppData(String appData, String tag) {
        if (appData == null || appData.length() <= MAX_APP_DATA_LENGTH) {
            return appData;
        }
        Log.warning(tag, "App data of length " + appData.length() + " truncated to " + MAX_APP_DATA_LENGTH);
        return appData.substring(0, MAX_APP_DATA_LENGTH);
    }

    /**
     * The application part of a service id, for metric names. A callback id
     * "wlink_cb_&lt;n&gt;_&lt;appId&gt;[_prefix]" gives "&lt;appId&gt;[_prefix]"; any other sid is returned
     * as it is.
     */
    public static String extractPackageName(String serviceId) {
        if (!isCallback(serviceId)) {
            return serviceId;
        }
        String rest = serviceId.substring(CALLBACK_SID_PREFIX.length());
        int separator = rest.indexOf('_');
        return separator < 0 ? rest : rest.substring(separator + 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Protocols

    public static TProtocol getDefaultProtocol(TTransport transport) {
        return new TBinaryProtocol(transport);
    }

    /**
     * The protocol for the id from the connection header, or null when it is not supported.
     */
    public static TProtocol convertStringToProtocol(String protocolId, TTransport transport) {
        if (PROTOCOL_BINARY.equals(protocolId)) {
            return new TBinaryProtocol(transport);
        } else if (PROTOCOL_COMPACT.equals(protocolId)) {
            return new TCompactProtocol(transport);
        } else if (PROTOCOL_JSON.equals(protocolId)) {
            return new TJSONProtocol(transport);
        }
        return null;
    }

    public static boolean isProtocolSupported(String protocolId) {
        return PROTOCOL_BINARY.equals(protocolId) || PROTOCOL_COMPACT.equals(protocolId)
                || PROTOCOL_JSON.equals(protocolId);
    }

    /**
     * Reads and writes the connection request header.
     */
    public static TProtocol getWhisperLinkHeaderInputProtocol(TTransport transport) {
        return new TWhisperLinkHTTPRequestHeaderProtocol(transport);
    }

    /**
     * Reads and writes the connection response header.
     */
    public static TProtocol getWhisperLinkHeaderOutputProtocol(TTransport transport) {
        return new TWhisperLinkHTTPResponseHeaderProtocol(transport);
    }

    // ---------------------------------------------------------------------------------------------
    // Strings and hashing

    /**
     * SHA-256 of the UTF-8 bytes of s, as lower-case hex; null for null.
     */
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(getBytes(s));
            char[] hex = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
                hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            Log.error(TAG, "SHA-256 not available", e);
            return null;
        }
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(UTF8);
    }

    public static String newUTF8String(byte[] bytes) {
        return new String(bytes, UTF8);
    }

    // ---------------------------------------------------------------------------------------------
    // Log formatting

    public static String getFormattedDeviceUuid(Device device) {
        return device == null ? "null" : device.getUuid();
    }

    public static String printDeviceUuid(Device device) {
        return getFormattedDeviceUuid(device);
    }

    public static String getFormattedDeviceUuidAndRoutes(Device device) {
        if (device == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(device.getUuid()));
        sb.append(", routes=");
        Map<String, Route> routes = device.getRoutes();
        sb.append(routes == null ? "{}" : routes.toString());
        return sb.toString();
    }

    public static String getFormattedDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        Description service = callback.getCallbackService();
        return "callback=" + (service == null ? null : service.getSid())
                + ", device=" + getFormattedDeviceUuid(callback.getDevice())
                + ", channel=" + callback.getCommChannelId();
    }
}
