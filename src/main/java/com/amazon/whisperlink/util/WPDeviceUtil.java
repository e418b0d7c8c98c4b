/*
 * Merges newly received device data into a stored Device in place, reporting whether anything
 * changed, and also finds devices in lists and reads or writes the capabilities dictionary under
 * ExtendedInfo. updateDeviceInfo copies top-level fields, then delegates to
 * updateDeviceExtendedInfo, which delegates to updateDeviceCapabilities; each level returns true
 * on any change, and the results are OR-ed upward. Routes are merged separately, one transport id
 * at a time, through updateDeviceRoutes and updateRoute. When the old side lacks ExInfo or
 * capabilities, the new object itself is stored, so both devices share it; newly added routes are
 * deep-copied instead.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Route;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WPDeviceUtil {
    private static final String TAG = "WPDeviceUtil";
    /**
     * Capabilities key whose value requireTokenExchange parses as a boolean.
     */
    public static final String REQUIRE_TOKEN_EXCHANGE = "requireTokenExchange";

    /**
     * Returns false without change if either device is null; otherwise only oldDevice is modified.
     */
    public static boolean updateDeviceInfo(Device oldDevice, Device newDevice) {
        if (oldDevice == null || newDevice == null) {
            return false;
        }
        boolean infoUpdated = false;

        if (!StringUtil.sameString(oldDevice.getFriendlyName(), newDevice.getFriendlyName())) {
            oldDevice.setFriendlyName(newDevice.getFriendlyName());
            infoUpdated = true;
        }

        if (!StringUtil.sameString(oldDevice.getAccountHint(), newDevice.getAccountHint())) {
            oldDevice.setAccountHint(newDevice.getAccountHint());
            infoUpdated = true;
        }

        if (!StringUtil.sameString(oldDevice.getFamilyHint(), newDevice.getFamilyHint())) {
            oldDevice.setFamilyHint(newDevice.getFamilyHint());
            infoUpdated = true;
        }

        if (oldDevice.getDeviceType() != newDevice.getDeviceType()) {
            oldDevice.setDeviceType(newDevice.getDeviceType());
            infoUpdated = true;
        }

        // Uses |= so that the extended-info merge always runs, even when a top-level field already
        // changed.
        infoUpdated |= updateDeviceExtendedInfo(oldDevice, newDevice);

        return infoUpdated;
    }

    /**
     * A null new ExInfo leaves the old one as is; a null old ExInfo takes the new object by
     * reference, not a copy.
     */
    private static boolean updateDeviceExtendedInfo(Device oldDevice, Device newDevice) {

        if (newDevice.getExInfo() == null) {
            Log.debug(TAG, "updateDeviceExtendedInfo: new ExInfo is null, keeping old.");
            return false;
        }

        if (oldDevice.getExInfo() == null) {
            Log.debug(TAG, "updateDeviceExtendedInfo: old ExInfo is null, replacing with new.");
            oldDevice.setExInfo(newDevice.getExInfo());
            return true;
        }

        boolean infoUpdated = false;

        ExtendedInfo oldExInfo = oldDevice.getExInfo();
        ExtendedInfo newExInfo = newDevice.getExInfo();

        if (!StringUtil.sameString(oldExInfo.getDeviceClassMajor(), newExInfo.getDeviceClassMajor())) {
            oldExInfo.setDeviceClassMajor(newExInfo.getDeviceClassMajor());
            infoUpdated = true;
        }

        if (!StringUtil.sameString(oldExInfo.getDeviceClassMinor(), newExInfo.getDeviceClassMinor())) {
            oldExInfo.setDeviceClassMinor(newExInfo.getDeviceClassMinor());
            infoUpdated = true;
        }

        if (!StringUtil.sameString(oldExInfo.getManufacturer(), newExInfo.getManufacturer())) {
            oldExInfo.setManufacturer(newExInfo.getManufacturer());
            infoUpdated = true;
        }

        if (!StringUtil.sameString(oldExInfo.getModel(), newExInfo.getModel())) {
            oldExInfo.setModel(newExInfo.getModel());
            infoUpdated = true;
        }

        if (!StringUtil.sameString(oldExInfo.getOSMajor(), newExInfo.getOSMajor())) {
            oldExInfo.setOSMajor(newExInfo.getOSMajor());
            infoUpdated = true;
        }

        if (!StringUtil.sameString(oldExInfo.getOSMinor(), newExInfo.getOSMinor())) {
            oldExInfo.setOSMinor(newExInfo.getOSMinor());
            infoUpdated = true;
        }

        infoUpdated |= updateDeviceCapabilities(oldExInfo, newExInfo);

        return infoUpdated;
    }

    /**
     * Capabilities are only added or overwritten, never removed: if the new dictionary is missing
     * or empty, nothing changes, and keys present only in the old map survive. For example, old
     * {a=1,b=2} merged with new {a=3} becomes {a=3,b=2} and returns true.
     */
    private static boolean updateDeviceCapabilities(ExtendedInfo oldExInfo, ExtendedInfo newExInfo) {
        Map<String, String> newEntries = null;
        Dictionary newDictionary = newExInfo.getCapabilities();
        if (newDictionary != null) {
            newEntries = newDictionary.getEntries();
        }

        if (newEntries == null || newEntries.isEmpty()) {
            Log.debug(TAG, "updateDeviceExtendedInfoCapabilities: new dictionary is empty, keeping old.");
            return false;
        }

        Map<String, String> oldEntries = null;
        Dictionary oldDictionary = oldExInfo.getCapabilities();
        if (oldDictionary != null) {
            oldEntries = oldDictionary.getEntries();
        }

        if (oldEntries == null || oldEntries.isEmpty()) {
            Log.debug(TAG, "updateDeviceExtendedInfoCapabilities: old dictionary is empty, replacing with new.");
            // The old ExInfo now holds the new device's Dictionary object itself.
            oldExInfo.setCapabilities(newDictionary);
            return true;
        }

        boolean infoUpdated = false;

        for (String key : newEntries.keySet()) {
            String newValue = newEntries.get(key);
            String oldValue = oldEntries.get(key);
            if (!StringUtil.sameString(oldValue, newValue)) {
                // oldDictionary is non-null here, because oldEntries was read from it and found
                // non-empty.
                oldDictionary.putToEntries(key, newValue);
                Log.debug(TAG, "updateDeviceExtendedInfoCapabilities: updating value for key=" + key + " from=" + oldValue + " to=" + newValue);
                infoUpdated = true;
            }
        }

        return infoUpdated;
    }

    /**
     * Updates, removes or adds the single route for transportId on oldDevice. When addRoute is
     * false and no old route exists, nothing happens and the method returns false.
     */
    public static boolean updateDeviceRoutes(Device oldDevice, Device newDevice, String transportId, boolean addRoute) {
        boolean updated = false;
        if (oldDevice.getRoutes() != null && oldDevice.getRoutes().containsKey(transportId)) {
            // Old route exists.
            if (addRoute) {
                // Both old and new should be present.
                Route oldRoute = oldDevice.routes.get(transportId);
                // If newDevice has no route for this id, updateRoute returns false and the old
                // route is kept.
                Route newRoute = newDevice.routes.get(transportId);
                updated = updateRoute(oldRoute, newRoute);
            } else {
                // Old route needs to be removed.
                oldDevice.routes.remove(transportId);
                // Removal always counts as a change.
                updated = true;
            }
        } else {
            // Old route does not exist, update received.
            if (addRoute) {
                // Store a copy of the new route rather than sharing it.
                Route newRoute = newDevice.routes.get(transportId);
                if (newRoute != null) {
                    // The deep copy keeps later edits to newDevice's route from reaching the
                    // stored device.
                    oldDevice.putToRoutes(transportId, newRoute.deepCopy());
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Null or empty ipv4, ipv6, hardwareAddr and uri on newRoute never clear the old values; for
     * example, old ipv4 "a" with new ipv4 null stays "a". The two ports, however, are copied
     * whenever they differ.
     */
    public static boolean updateRoute(Route oldRoute, Route newRoute) {
        boolean updated = false;
        if (newRoute == null || oldRoute == null) {
            Log.debug(TAG, "Routes are not complete.");
            return false;
        }

        if (newRoute.ipv4 != null && !newRoute.ipv4.equals(oldRoute.ipv4)) {
            oldRoute.ipv4 = newRoute.ipv4;
            updated = true;
        }
        if (newRoute.ipv6 != null && !newRoute.ipv6.equals(oldRoute.ipv6)) {
            oldRoute.ipv6 = newRoute.ipv6;
            updated = true;
        }
        if (newRoute.hardwareAddr != null && !newRoute.hardwareAddr.equals(oldRoute.hardwareAddr)) {
            oldRoute.hardwareAddr = newRoute.hardwareAddr;
            updated = true;
        }
        if (newRoute.getUnsecurePort() != oldRoute.getUnsecurePort()) {
            oldRoute.setUnsecurePort(newRoute.getUnsecurePort());
            updated = true;
        }
        if (newRoute.getSecurePort() != oldRoute.getSecurePort()) {
            oldRoute.setSecurePort(newRoute.getSecurePort());
            updated = true;
        }
        if (!StringUtil.isEmpty(newRoute.getUri()) && !newRoute.getUri().equals(oldRoute.getUri())) {
            oldRoute.setUri(newRoute.getUri());
            updated = true;
        }

        return updated;
    }

    /**
     * Returns the first device in list order that has a route whose hardwareAddr matches macAddr,
     * ignoring case; devList must be non-null.
     */
    public static Device findDeviceByMacAddr(List<Device> devList, String macAddr) {
        if (StringUtil.isEmpty(macAddr) || devList.size() == 0) {
            return null;
        }

        for (Device dev : devList) {
            if (dev.routes == null || dev.routes.isEmpty()) {
                continue;
            }

            for (Route route : dev.routes.values()) {
                if (route != null) {
                    if (macAddr.equalsIgnoreCase(route.hardwareAddr)) {
                        return dev;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first device whose cdsId equals cdsId ignoring case; devices with an empty cdsId
     * are skipped, and devList must be non-null.
     */
    public static Device findDeviceByCdsId(List<Device> devList, String cdsId) {
        if (StringUtil.isEmpty(cdsId) || devList.size() == 0) {
            return null;
        }

        for (Device dev : devList) {
            String devId = dev.getCdsId();
            if (!StringUtil.isEmpty(devId) && cdsId.equalsIgnoreCase(devId)) {
                Log.debug(TAG, "Found CdsId in list:" + WhisperLinkUtil.printDeviceUuid(dev));
                return dev;
            }
        }

        return null;
    }

    /**
     * Defaults to true when the capability or its map is missing or the value is empty. Otherwise
     * Boolean.valueOf yields true only for "true" in any case, so a value such as "yes" gives
     * false.
     */
    public static boolean requireTokenExchange(Device device) {
        if (device == null) {
            throw new IllegalArgumentException("Device object cannot be null.");
        }

        if (!device.isSetExInfo() || !device.getExInfo().isSetCapabilities() || device.getExInfo().getCapabilities().getEntries() == null) {
            Log.debug(TAG, "requireTokenExchange: no device capabilities, returning true for :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
            return true;
        }

        String bypassStr = device.getExInfo().getCapabilities().getEntries().get(REQUIRE_TOKEN_EXCHANGE);
        if (StringUtil.isEmpty(bypassStr)) {
            Log.debug(TAG, "requireTokenExchange: empty value for require token exchange capabilities, returning true for :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
            return true;
        } else {
            Log.debug(TAG, "requireTokenExchange returning:" + WhisperLinkUtil.getFormattedDeviceUuid(device) + ":" + bypassStr);
            return Boolean.valueOf(bypassStr);
        }
    }

    public static boolean diffByOneBit(String mac, String ifMac) {
        return compareP2pDeviceAndIfaceAddress(mac, ifMac);
    }

    /**
     * Compares character by character, so interfaceAddress must be at least as long as
     * deviceAddress. The method returns true only when exactly one position differs and the two
     * hex digits there differ in a single bit; for example, '2' (0010) against '6' (0110) gives
     * true.
     */
    public static boolean compareP2pDeviceAndIfaceAddress(String deviceAddress, String interfaceAddress) {
        if (StringUtil.isEmpty(deviceAddress) || StringUtil.isEmpty(interfaceAddress))
            return false;
        int mismatch = 0;
        int mismatchIdx = 0;
        for (int i = 0; i < deviceAddress.length(); ++i) {
            if (deviceAddress.charAt(i) != interfaceAddress.charAt(i)) {
                ++mismatch;
                mismatchIdx = i;
            }
            // Stops as soon as a second mismatch is seen, since the result can then only be false.
            if (mismatch > 1)
                return false;
        }
        if (mismatch == 1) {
            byte devAddrInt = Byte.parseByte(String.valueOf(deviceAddress.charAt(mismatchIdx)), 16);
            byte iAddrInt = (Byte.parseByte(String.valueOf(interfaceAddress.charAt(mismatchIdx)), 16));
            return diffByOneBit(devAddrInt, iAddrInt);
        }
        return false;
    }

    /**
     * XORs the bytes and counts the set bits; for example, 0x2 ^ 0x6 = 0x4 has one set bit, so the
     * result is true, while 0x1 ^ 0x2 = 0x3 gives false.
     */
    public static boolean diffByOneBit(byte b1, byte b2) {
        if (b1 == b2) {
            return false;
        }
        byte diff = (byte) (b1 ^ b2);
        int bitCount = 0;
        for (int i = 0; i < 8; ++i) {
            if ((diff & (1 << i)) != 0) {
                ++bitCount;
                if (bitCount > 1) {
                    return false;
                }
            }
        }
        return bitCount == 1;
    }

    /**
     * A non-null value creates any missing ExInfo, Dictionary or entries map and stores the value,
     * while a null value removes the key. Either way the method returns the previous value, or
     * null if there was none.
     */
    public static String putCapabilitiesValue(Device device, String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        String returnValue = null;

        if (value != null) {
            ExtendedInfo extendedInfo = device.getExInfo();
            if (extendedInfo == null) {
                extendedInfo = new ExtendedInfo();
                device.setExInfo(extendedInfo);
            }

            Dictionary dictionary = extendedInfo.getCapabilities();
            if (dictionary == null) {
                dictionary = new Dictionary();
                extendedInfo.setCapabilities(dictionary);
            }

            Map<String, String> entries = dictionary.getEntries();
            if (entries == null) {
                entries = new HashMap<String, String>();
                dictionary.setEntries(entries);
            }
            returnValue = entries.put(key, value);
        } else {
            // Removal never creates the missing levels; if any level is absent, the method returns
            // null.
            ExtendedInfo extendedInfo = device.getExInfo();
            if (extendedInfo != null) {
                Dictionary dictionary = extendedInfo.getCapabilities();
                if (dictionary != null) {
                    Map<String, String> entries = dictionary.getEntries();
                    if (entries != null) {
                        returnValue = entries.remove(key);
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Returns null when ExInfo, the dictionary, the entries map or the key is absent; nothing on
     * the device is created.
     */
    public static String getCapabilitiesValue(Device device, String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        String returnValue = null;

        ExtendedInfo extendedInfo = device.getExInfo();
        if (extendedInfo != null) {
            Dictionary dictionary = extendedInfo.getCapabilities();
            if (dictionary != null) {
                Map<String, String> entries = dictionary.getEntries();
                if (entries != null) {
                    returnValue = entries.get(key);
                }
            }
        }

        return returnValue;
    }
}
