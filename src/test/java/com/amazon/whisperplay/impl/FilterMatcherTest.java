/*
 * Builds FilterMatchers from string maps of FilterKey names to values. It checks how they read
 * typed values back and how they compare account and family hints. passesSameAccount and
 * passesSameHousehold take the remote device first and the local device second.
 */
package com.amazon.whisperplay.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperplay.discovery.FilterKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The rules discovery filters are matched by: list and flag values, same account / household.
 */
public class FilterMatcherTest {

    private static FilterMatcher matcher(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Takes alternating keys and values: ("a", "1", "b", "2") gives {a=1, b=2}, and an odd
        // count runs past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return new FilterMatcher(map);
    }

    private static Device device(String uuid, String account, String family) {
        Device device = new Device();
        device.setUuid(uuid);
        device.setAccountHint(account);
        device.setFamilyHint(family);
        return device;
    }

    @Test
    public void readsValuesInTheirStringForm() {
        FilterMatcher m = matcher(FilterKey.SERVICE_ID.getName(), "svc",
                FilterKey.CHANNELS.getName(), FilterKey.CHANNELS.valueToString(Arrays.asList("inet", "cloud")),
                FilterKey.TIMED_SEARCH.getName(), "true");
        assertEquals("svc", m.getServiceId());
        assertEquals(Arrays.asList("inet", "cloud"), m.getChannelsAsList());
        assertTrue(m.isTimedSearch());
        // Keys missing from the map read as false and as an empty list.
        assertFalse(m.isActiveSearchOnly());
        assertEquals(Collections.emptyList(), m.getActiveTransports());
        // Equal maps make equal matchers: the registry keys its filters by them.
        assertEquals(m, new FilterMatcher(m.getFilter()));
    }

    @Test
    public void sameAccountAndHousehold() {
        Device local = device("L", "acct", "fam");
        FilterMatcher account = matcher(FilterKey.SAME_ACCOUNT.getName(), "true");
        // A device with the local uuid passes even when it has no hints.
        assertTrue(account.passesSameAccount(device("L", null, null), local));
        assertTrue(account.passesSameAccount(device("R", "acct", null), local));
        // A differing account fails even when the family hint matches.
        assertFalse(account.passesSameAccount(device("R", "other", "fam"), local));
        assertFalse("no hint is no match", account.passesSameAccount(device("R", null, null), device("L", null, null)));
        // Without SAME_ACCOUNT in the map, any device passes.
        assertTrue(matcher().passesSameAccount(device("R", "other", null), local));

        FilterMatcher household = matcher(FilterKey.SAME_HOUSEHOLD.getName(), "true");
        // The household check goes by the family hint, so a differing account does not matter.
        assertTrue(household.passesSameHousehold(device("R", "other", "fam"), local));
        assertFalse(household.passesSameHousehold(device("R", "other", "x"), local));
    }
}
