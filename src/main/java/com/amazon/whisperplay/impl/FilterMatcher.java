package com.amazon.whisperplay.impl;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperplay.discovery.FilterKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a discovery filter in its string form (key names and value strings of
 * {@link FilterKey}) and matches devices against it. Two matchers built from equal maps are
 * equal.
 */
public class FilterMatcher {
    private final Map<String, String> filter;

    public FilterMatcher(Map<String, String> filter) {
        this.filter = new HashMap<String, String>(filter);
    }

    /**
     * @return a map equal to the one this matcher was built from.
     */
    public Map<String, String> getFilter() {
        return new HashMap<String, String>(filter);
    }

    /**
     * @return the service id, or null when the filter has none.
     */
    public String getServiceId() {
        return filter.get(FilterKey.SERVICE_ID.getName());
    }

    public boolean isTimedSearch() {
        return getBoolean(FilterKey.TIMED_SEARCH);
    }

    public boolean isActiveSearchOnly() {
        return getBoolean(FilterKey.ACTIVE_SEARCH_ONLY);
    }

    public boolean requiresSameAccount() {
        return getBoolean(FilterKey.SAME_ACCOUNT);
    }

    public boolean requiresSameHousehold() {
        return getBoolean(FilterKey.SAME_HOUSEHOLD);
    }

    /**
     * @return the transport ids for active searches; empty when there are none.
     */
    public List<String> getActiveTransports() {
        return getList(FilterKey.ACTIVE_TRANSPORTS);
    }

    /**
     * @return a new list of the filter's channel ids, in order; empty means any channel.
     */
    public List<String> getChannelsAsList() {
        return getList(FilterKey.CHANNELS);
    }

    /**
     * True when the filter does not require the same account, or the device is the local device,
     * or both have the same account.
     */
    public boolean passesSameAccount(Device device, Device localDevice) {
        if (!requiresSameAccount()) {
            return true;
        }
        return isSameDevice(device, localDevice)
                || sameHint(device.getAccountHint(), localDevice == null ? null : localDevice.getAccountHint());
    }

    /**
     * True when the filter does not require the same household, or the device is the local
     * device, or both have the same account or the same household (family).
     */
    public boolean passesSameHousehold(Device device, Device localDevice) {
        if (!requiresSameHousehold()) {
            return true;
        }
        if (isSameDevice(device, localDevice)) {
            return true;
        }
        return localDevice != null
                && (sameHint(device.getAccountHint(), localDevice.getAccountHint())
                || sameHint(device.getFamilyHint(), localDevice.getFamilyHint()));
    }

    private static boolean isSameDevice(Device device, Device localDevice) {
        return localDevice != null && !StringUtil.isEmpty(device.getUuid())
                && device.getUuid().equals(localDevice.getUuid());
    }

    private static boolean sameHint(String hint, String localHint) {
        return !StringUtil.isEmpty(hint) && hint.equals(localHint);
    }

    private boolean getBoolean(FilterKey<Boolean> key) {
        return Boolean.parseBoolean(filter.get(key.getName()));
    }

    private List<String> getList(FilterKey<String> key) {
        List<String> list = new ArrayList<String>();
        String value = filter.get(key.getName());
        if (!StringUtil.isEmpty(value)) {
            for (String item : value.split(FilterKey.VALUE_SEPARATOR)) {
                String trimmed = item.trim();
                if (!trimmed.isEmpty()) {
                    list.add(trimmed);
                }
            }
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FilterMatcher)) {
            return false;
        }
        return filter.equals(((FilterMatcher) o).filter);
    }

    @Override
    public int hashCode() {
        return filter.hashCode();
    }

    @Override
    public String toString() {
        return "FilterMatcher" + filter;
    }
}
