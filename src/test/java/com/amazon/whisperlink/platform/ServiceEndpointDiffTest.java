/*
 * Builds endpoints from a uuid, a service id and an IPv4Address extended-info entry, and checks
 * the added, removed and changed lists that ServiceEndpointDiff computes between an old report and
 * a new one.
 */
package com.amazon.whisperlink.platform;

import static org.junit.Assert.assertEquals;

import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperplay.ServiceEndpoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * How DiscoveryManager compares two reports: an endpoint is its device and service id.
 */
public class ServiceEndpointDiffTest {

    /**
     * Only uuid, sid and the IPv4Address entry are set; every other field stays at the value its
     * builder gives it.
     */
    private static ServiceEndpoint endpoint(String uuid, String sid, String ip) {
        Device device = new Device();
        device.setUuid(uuid);
        Description description = new Description();
        description.setSid(sid);
        return new ServiceEndpointImpl.Builder().fromDevice(device).fromDescription(description)
                .extendedInfo("IPv4Address", ip).build();
    }

    @Test
    public void addedRemovedAndChanged() {
        // a and aMoved share device and service but differ in address; bSame is new because its
        // device is new; aOther is on device A but has another service, so it is a separate
        // endpoint.
        ServiceEndpoint a = endpoint("A", "s", "1");
        ServiceEndpoint aMoved = endpoint("A", "s", "2");
        ServiceEndpoint bSame = endpoint("B", "s", "1");
        ServiceEndpoint aOther = endpoint("A", "t", "1");
        List<ServiceEndpoint> old = Arrays.asList(a, aOther);
        List<ServiceEndpoint> now = Arrays.asList(aMoved, bSame);

        // Trace: old = {A/s@1, A/t@1} and now = {A/s@2, B/s@1}. B/s is only in now, so it is
        // added; A/t is only in old, so it is removed; A/s is in both with a different address, so
        // it is changed and reported in its new form.
        assertEquals(Collections.singletonList(bSame), ServiceEndpointDiff.addedEndpoints(old, now));
        assertEquals(Collections.singletonList(aOther), ServiceEndpointDiff.removedEndpoints(old, now));
        assertEquals(Collections.singletonList(aMoved), ServiceEndpointDiff.changedEndpoints(old, now));
        // With a key named, only that extended-info entry is compared: IPv4Address differs, while
        // "other" is set on neither side, so the last check finds nothing changed.
        assertEquals(Collections.singletonList(aMoved), ServiceEndpointDiff.changedEndpoints(old, now, "IPv4Address"));
        assertEquals(Collections.emptyList(), ServiceEndpointDiff.changedEndpoints(old, now, "other"));
        // A first report (no old snapshot) adds everything.
        assertEquals(now, ServiceEndpointDiff.addedEndpoints(null, now));
    }
}
