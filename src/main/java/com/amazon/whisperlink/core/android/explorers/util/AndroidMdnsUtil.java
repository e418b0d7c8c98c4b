package com.amazon.whisperlink.core.android.explorers.util;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.net.Inet4Address;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.ServiceInfo;

/**
 * The mDNS (DNS-SD) form of a WhisperLink device, and its reading back into Device and
 * Description.
 * <p>
 * <b>Service type:</b> {@value #SERVICE_TYPE}.
 * <p>
 * <b>Instance name:</b> {@code <uuid>-<hash>-<sequence>-<sid>}, one DNS label of at most
 * {@value #MAX_LABEL_BYTES} bytes (UTF-8), e.g. {@code 0123456789ABCDEF0123456789ABCDEF-1a2b3c4d-0-amzn~dmgr}:
 * <ul>
 * <li>uuid: the device uuid;</li>
 * <li>hash: the device's services hash (DiscoveryStore.getLocalSnapshotHash(), lower-case hex);</li>
 * <li>sequence: a decimal counter the device raises when its own description changes while its
 * services do not;</li>
 * <li>sid: the advertised service id (the DeviceManager service). JmDNS splits names into labels
 * at '.', so '.' is written as '~', a literal '~' as "%7E" and '%' as "%25". The sid comes last and
 * may contain '-'.</li>
 * </ul>
 * A name JmDNS renamed after a conflict ("name (2)") is read without the " (n)" suffix.
 * <p>
 * <b>SRV/A:</b> the port of the device's unsecure "inet" channel and the IPv4 address mDNS is
 * bound to; together they are the device's "inet" route.
 * <p>
 * <b>TXT keys</b> (absent when unset): {@value #TXT_FRIENDLY_NAME} device friendly name,
 * {@value #TXT_DEVICE_TYPE} device type, {@value #TXT_PROTOCOL_VERSION} external protocol version,
 * {@value #TXT_ACCOUNT_HINT} account hint, {@value #TXT_SECURE_PORT} secure "inet" port,
 * {@value #TXT_ACCESS_LEVEL} / {@value #TXT_SECURITY} / {@value #TXT_FLAGS} /
 * {@value #TXT_VERSION} access level, security, flags and version of the advertised service.
 */
public class AndroidMdnsUtil {
    private static final String TAG = "AndroidMdnsUtil";

    public static final String SERVICE_TYPE = "_amzn-wplay._tcp.local.";
    public static final int MAX_LABEL_BYTES = 63;

    public static final String TXT_FRIENDLY_NAME = "n";
    public static final String TXT_DEVICE_TYPE = "t";
    public static final String TXT_PROTOCOL_VERSION = "v";
    public static final String TXT_ACCOUNT_HINT = "a";
    public static final String TXT_SECURE_PORT = "s";
    public static final String TXT_ACCESS_LEVEL = "al";
    public static final String TXT_SECURITY = "sc";
    public static final String TXT_FLAGS = "fl";
    public static final String TXT_VERSION = "sv";

    private static final String INET_CHANNEL = "inet";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern NAME_PATTERN = Pattern.compile("([0-9A-Za-z]+)-([0-9a-f]+)-([0-9]+)-(.+)");
    private static final Pattern CONFLICT_SUFFIX = Pattern.compile(" \\([0-9]+\\)$");

    private final ServiceInfo info;
    private final AndroidMdnsRecord record;

    /**
     * @param record the record of the resolved instance; may be null, populate* then give null.
     */
    public AndroidMdnsUtil(ServiceInfo info, AndroidMdnsRecord record) {
        this.info = info;
        this.record = record;
    }

    /**
     * @return the device the resolved instance describes, with its "inet" route; null when the
     *         record or an IPv4 address is missing.
     */
    public Device populateDevice() {
        if (record == null || info == null) {
            return null;
        }
        Inet4Address[] addresses = info.getInet4Addresses();
        if (addresses == null || addresses.length == 0) {
            Log.warning(TAG, "No IPv4 address for " + record.getServiceName());
            return null;
        }
        Device device = new Device();
        device.setUuid(record.getUuid());
        String friendlyName = info.getPropertyString(TXT_FRIENDLY_NAME);
        if (friendlyName != null) {
            device.setFriendlyName(friendlyName);
        }
        device.setDeviceType(getInt(TXT_DEVICE_TYPE, 0));
        int protocolVersion = getInt(TXT_PROTOCOL_VERSION, 0);
        if (protocolVersion != 0) {
            device.setExtProtocolVersion(protocolVersion);
        }
        String accountHint = info.getPropertyString(TXT_ACCOUNT_HINT);
        if (!StringUtil.isEmpty(accountHint)) {
            device.setAccountHint(accountHint);
        }

        Route route = new Route();
        route.setIpv4(addresses[0].getHostAddress());
        if (info.getPort() > 0) {
            route.setUnsecurePort(info.getPort());
        }
        int securePort = getInt(TXT_SECURE_PORT, 0);
        if (securePort > 0) {
            route.setSecurePort(securePort);
        }
        device.putToRoutes(INET_CHANNEL, route);
        return device;
    }

    /**
     * @return the service named by the record; null when the record is missing.
     */
    public Description populateService() {
        if (record == null || info == null) {
            return null;
        }
        Description description = new Description();
        description.setSid(record.getSid());
        description.setAccessLevel(getInt(TXT_ACCESS_LEVEL, 0));
        description.setSecurity(getInt(TXT_SECURITY, 0));
        description.setFlags(getInt(TXT_FLAGS, 0));
        description.setVersion((short) getInt(TXT_VERSION, 0));
        return description;
    }

    private int getInt(String key, int defaultValue) {
        String value = info.getPropertyString(key);
        if (StringUtil.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.warning(TAG, "Bad TXT value " + key + "=" + value);
            return defaultValue;
        }
    }

    /**
     * @return the instance name, or null if it would not fit in one DNS label.
     */
    public static String getServiceName(String uuid, String hash, int sequence, String sid) {
        String name = uuid + "-" + hash + "-" + sequence + "-" + encodeSid(sid);
        if (name.getBytes(UTF8).length > MAX_LABEL_BYTES) {
            Log.error(TAG, "mDNS instance name longer than " + MAX_LABEL_BYTES + " bytes: " + name);
            return null;
        }
        return name;
    }

    /**
     * @return {uuid, hash, sequence, sid} of an instance name, or null if it is not of this form.
     */
    public static String[] parseServiceName(String serviceName) {
        if (serviceName == null) {
            return null;
        }
        String name = CONFLICT_SUFFIX.matcher(serviceName).replaceFirst("");
        Matcher m = NAME_PATTERN.matcher(name);
        if (!m.matches()) {
            return null;
        }
        String sid = decodeSid(m.group(4));
        if (sid == null) {
            return null;
        }
        return new String[] { m.group(1), m.group(2), m.group(3), sid };
    }

    /**
     * @return the TXT properties describing the local device and the advertised service.
     */
    public static Map<String, String> createTxtRecord(Device device, Description service) {
        Map<String, String> txt = new HashMap<String, String>();
        if (device.getFriendlyName() != null) {
            txt.put(TXT_FRIENDLY_NAME, device.getFriendlyName());
        }
        txt.put(TXT_DEVICE_TYPE, Integer.toString(device.getDeviceType()));
        if (device.getExtProtocolVersion() != 0) {
            txt.put(TXT_PROTOCOL_VERSION, Integer.toString(device.getExtProtocolVersion()));
        }
        if (!StringUtil.isEmpty(device.getAccountHint())) {
            txt.put(TXT_ACCOUNT_HINT, device.getAccountHint());
        }
        Route route = device.getRoutes() == null ? null : device.getRoutes().get(INET_CHANNEL);
        if (route != null && route.isSetSecurePort() && route.getSecurePort() > 0) {
            txt.put(TXT_SECURE_PORT, Integer.toString(route.getSecurePort()));
        }
        txt.put(TXT_ACCESS_LEVEL, Integer.toString(service.getAccessLevel()));
        txt.put(TXT_SECURITY, Integer.toString(service.getSecurity()));
        txt.put(TXT_FLAGS, Integer.toString(service.getFlags()));
        txt.put(TXT_VERSION, Short.toString(service.getVersion()));
        return txt;
    }

    static String encodeSid(String sid) {
        StringBuilder sb = new StringBuilder(sid.length() + 4);
        for (int i = 0; i < sid.length(); i++) {
            char c = sid.charAt(i);
            if (c == '.') {
                sb.append('~');
            } else if (c == '~') {
                sb.append("%7E");
            } else if (c == '%') {
                sb.append("%25");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String decodeSid(String encoded) {
        StringBuilder sb = new StringBuilder(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '~') {
                sb.append('.');
            } else if (c == '%') {
                if (encoded.startsWith("%7E", i) || encoded.startsWith("%7e", i)) {
                    sb.append('~');
                } else if (encoded.startsWith("%25", i)) {
                    sb.append('%');
                } else {
                    return null;
                }
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
