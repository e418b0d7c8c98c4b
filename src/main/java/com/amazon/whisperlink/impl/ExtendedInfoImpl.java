package com.amazon.whisperlink.impl;

import com.amazon.whisperplay.ServiceEndpoint;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal implementation of
 * {@link com.amazon.whisperplay.ServiceEndpoint.ExtendedInfo}.
 */
public class ExtendedInfoImpl implements ServiceEndpoint.ExtendedInfo {
    /**
     * The Account info tags
     */
    public static class Account {

        /**
         * Both the devices are registered to the same account on the cloud.
         */
        public static final String SAME_ACCOUNT = "ACCOUNT";

        /**
         * The two users belong to the same household defined by an owner on device.
         */
        public static final String HOUSEHOLD = "HOUSEHOLD";

        /**
         * One user is a Guest user of another on the device.
         */
        public static final String GUEST = "GUEST";

        /**
         * The two devices belong to two different account users on the cloud.
         */
        public static final String OTHER_ACCOUNT = "OTHER";
    }

    /**
     * The tag for account info value.
     */
    public static final String ACCOUNT_INFO = "ACCOUNT_INFO";

    /**
     * The tag for discovered channel Ids value.
     */
    public static final String DISCOVERED_CHANNEL_IDS = "DISCOVERED_CHANNEL_IDS";

    /**
     * Keys map to values as given to putAll, and a later put with the same key overwrites the
     * earlier value.
     */
    private Map<String, String> extendedInfo = new HashMap<String, String>();

    /**
     * Returns the string value for the given key stored in extended info object.
     *
     * @param key for which the value is requested.
     * @return String value for the given key.
     */
    @Override
    public String getValue(String key) {

        // Returns null for a key that was never put.
        return extendedInfo.get(key);
    }

    /**
     * Gets extended info data passed as key-values to the builder.
     *
     * @param builderInfo key-value pairs passed to the builder to add additional capabilities of the service endpoint.
     */
    public void putAll(Map<String, String> builderInfo) {
        // Entries are copied, so later changes to builderInfo are not seen here. A null map throws
        // NullPointerException.
        extendedInfo.putAll(builderInfo);
    }

    /**
     * Returns the string representation of the object.
     * The tag string does not contain values, they are hidden to developers.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        // Only keys are printed, so values do not appear in logs.
        return "ExtendedInfoImpl(Keys Supported: " + extendedInfo.keySet() + ")";
    }

    /**
     * Returns a deep copy of the ExtendedInfo.
     *
     * @return the deep copy of the ExtendedInfo.
     */
    public ExtendedInfoImpl deepCopy() {
        // The copy gets its own map. Keys and values are immutable Strings, so changes to either
        // instance do not affect the other.
        ExtendedInfoImpl extendedInfoDeepCopy = new ExtendedInfoImpl();
        extendedInfoDeepCopy.putAll(extendedInfo);
        return extendedInfoDeepCopy;
    }
}
