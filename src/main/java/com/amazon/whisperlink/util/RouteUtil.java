package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Route;

/**
 * Class used to convert Route to uri string and vice versa
 */

public class RouteUtil {
    private static final String TAG = "RouteUtil";

    // inet uri format: uri:urn:inet-endpoint:ssid:SSID:mac:MAC:ipv4:IPV4:unsec:PORT:sec:PORT
    private static final String INET_ROUTE_URI_PREFIX = "uri:urn:inet-endpoint";
    private static final char URI_DELIMITER = ':';
    private static final String URI_FIELD_SSID = "ssid";
    private static final String URI_FIELD_MAC = "mac";
    private static final String URI_FIELD_IPV4 = "ipv4";
    private static final String URI_FIELD_UNSEC_PORT = "unsec";
    private static final String URI_FIELD_SEC_PORT = "sec";

    /**
     * Returns the unescaped SSID, or null when the uri is null, lacks the inet prefix, has no
     * ssid field, or reaches a field name with no value before it. Fields are read as name/value
     * pairs in order, so the first ssid pair wins.
     */
    public static String getSsidFromUri(String inetUri) {
        if (inetUri == null || !inetUri.startsWith(INET_ROUTE_URI_PREFIX)) {
            Log.debug(TAG, "Inet uri is null or has invalid prefix");
            return null;
        }

        // Parse uri string
        int currIndex = INET_ROUTE_URI_PREFIX.length() + 1;
        while (currIndex < inetUri.length()) {
            String name = getNextField(inetUri, currIndex);
            currIndex += name.length() + 1;
            String value = getNextField(inetUri, currIndex);
            if (value == null) {
                // A field name with no value after it
                return null;
            }
            currIndex += value.length() + 1;
            if (name.equals(URI_FIELD_SSID)) {
                return unescape(value);
            }
        }
        return null;
    }

    /**
     * Needs an IPv4 address, a hardware address (the parser requires one) and at least one port
     * that is set and non-negative. An SSID that is null or empty after escaping also gives null.
     * Fields are written in the order of the format comment, though the parser accepts them in any
     * order.
     */
    public static String buildInetUri(Route route, String ssid) {
        if (route == null || !route.isSetIpv4() || !(route.isSetUnsecurePort()
                && route.getUnsecurePort() >= 0 || route.isSetSecurePort() && route.getSecurePort
                () >= 0) || !route.isSetHardwareAddr()) {
            Log.info(TAG, "Incomplete or null inet route");
            return null;
        }

        ssid = escape(ssid);
        if (StringUtil.isEmpty(ssid)) {
            Log.info(TAG, "Invalid local SSID");
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(INET_ROUTE_URI_PREFIX).append(URI_DELIMITER);
        sb.append(URI_FIELD_SSID).append(URI_DELIMITER).append(ssid).append(URI_DELIMITER);
        // SSID and MAC are escaped because either may contain ':'. The IPv4 address and ports are
        // written as they are.
        String macAddress = escape(route.getHardwareAddr());
        sb.append(URI_FIELD_MAC).append(URI_DELIMITER).append(macAddress).append(URI_DELIMITER);
        sb.append(URI_FIELD_IPV4).append(URI_DELIMITER).append(route.getIpv4()).append(URI_DELIMITER);
        sb.append(URI_FIELD_UNSEC_PORT).append(URI_DELIMITER).append(route.getUnsecurePort())
                .append(URI_DELIMITER);
        sb.append(URI_FIELD_SEC_PORT).append(URI_DELIMITER).append(route.getSecurePort());

        Log.debug(TAG, "Created uri for local inet route");
        return sb.toString();
    }

    /**
     * The returned route keeps the full uri. Returns null unless ssid, mac, ipv4 and at least one
     * positive port are all present, or when a field name has no value. For ssid only its presence
     * is checked.
     */
    public static Route convertUriToInetRoute(String inetUri) {
        if (inetUri == null || !inetUri.startsWith(INET_ROUTE_URI_PREFIX)) {
            Log.debug(TAG, "Inet uri is null or has invalid prefix");
            return null;
        }

        Route route = new Route();
        route.setUri(inetUri);
        int currIndex = INET_ROUTE_URI_PREFIX.length() + 1;

        boolean ssidSet = false;
        while (currIndex < inetUri.length()) {
            String name = getNextField(inetUri, currIndex);
            currIndex += name.length() + 1;
            String value = getNextField(inetUri, currIndex);
            if (value == null) {
                // A field name with no value after it
                return null;
            }
            currIndex += value.length() + 1;
            if (name.equals(URI_FIELD_SSID)) {
                // value not needed
                ssidSet = true;
            } else if (name.equals(URI_FIELD_MAC)) {
                String macAddress = unescape(value);
                route.setHardwareAddr(macAddress);
            } else if (name.equals(URI_FIELD_IPV4)) {
                route.setIpv4(value);
            } else if (name.equals(URI_FIELD_UNSEC_PORT)) {
                // Port 0 is parsed but not set, so "unsec:0" counts as a missing port. A
                // non-numeric value throws NumberFormatException to the caller.
                int port = Integer.valueOf(value);
                if (port > 0) {
                    route.setUnsecurePort(port);
                }
            } else if (name.equals(URI_FIELD_SEC_PORT)) {
                int port = Integer.valueOf(value);
                if (port > 0) {
                    route.setSecurePort(port);
                }
            } else {
                Log.debug(TAG, "Unknown field");
            }
        }

        if (!route.isSetHardwareAddr() || !route.isSetIpv4() || !ssidSet || !(route
                .isSetUnsecurePort() || route.isSetSecurePort())) {
            Log.debug(TAG, "Incomplete inet route");
            return null;
        }

        return route;
    }

    private static String escape(String str) {
        if (str == null) {
            return null;
        }
        String res = str;
        // Backslashes are doubled before colons are escaped, so the backslash added for ':' is not
        // doubled again. Example: a:b\c becomes a\:b\\c.
        res = res.replaceAll("\\\\", "\\\\\\\\");
        res = res.replaceAll(":", "\\\\:");
        return res;
    }

    private static String unescape(String str) {
        if (str == null) {
            return null;
        }
        String res = str;
        // Undoes escape in the reverse order. Example: a\:b\\c becomes a:b\c.
        res = res.replaceAll("\\\\\\\\", "\\\\");
        res = res.replaceAll("\\\\:", ":");
        return res;
    }

    /**
     * Returns the raw text from startIndex up to the next unescaped ':' or the end, with escapes
     * kept. Returns null when startIndex is at or past the end. A backslash skips the character
     * after it, so \: stays inside the field; a backslash at the very end ends the field.
     */
    private static String getNextField(String str, int startIndex) {
        if (str == null || startIndex >= str.length()) {
            return null;
        }
        int currIndex = startIndex;

        // Field is terminated by a non-escaped delimiter; a back slash escapes the next character
        while (currIndex < str.length()) {
            char ch = str.charAt(currIndex);
            if (ch == URI_DELIMITER) {
                // found separator
                break;
            } else if (ch == '\\') {
                currIndex += 2;
            } else {
                currIndex++;
            }
        }

        return str.substring(startIndex, Math.min(currIndex, str.length()));
    }

}
