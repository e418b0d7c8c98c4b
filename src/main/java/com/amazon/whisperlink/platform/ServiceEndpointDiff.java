package com.amazon.whisperlink.platform;

import com.amazon.whisperplay.ServiceEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compares two snapshots of endpoints. An endpoint is identified by its device uuid and service
 * id; a null snapshot counts as empty.
 */
class ServiceEndpointDiff {

    private ServiceEndpointDiff() {
    }

    /**
     * @return the endpoints of newSnapshot whose identity is not in oldSnapshot.
     */
    static List<ServiceEndpoint> addedEndpoints(List<ServiceEndpoint> oldSnapshot,
            List<ServiceEndpoint> newSnapshot) {
        return missingFrom(newSnapshot, oldSnapshot);
    }

    /**
     * @return the endpoints of oldSnapshot whose identity is not in newSnapshot.
     */
    static List<ServiceEndpoint> removedEndpoints(List<ServiceEndpoint> oldSnapshot,
            List<ServiceEndpoint> newSnapshot) {
        return missingFrom(oldSnapshot, newSnapshot);
    }

    /**
     * @return the endpoints of newSnapshot whose identity is in oldSnapshot too and that differ
     * from it in the value of any of the given extended info keys, or, with no keys given, in
     * anything (equals).
     */
    static List<ServiceEndpoint> changedEndpoints(List<ServiceEndpoint> oldSnapshot,
            List<ServiceEndpoint> newSnapshot, String... extendedInfoKeys) {
        List<ServiceEndpoint> changed = new ArrayList<ServiceEndpoint>();
        for (ServiceEndpoint newEndpoint : nonNull(newSnapshot)) {
            ServiceEndpoint oldEndpoint = find(nonNull(oldSnapshot), newEndpoint);
            if (oldEndpoint != null && hasChanged(oldEndpoint, newEndpoint, extendedInfoKeys)) {
                changed.add(newEndpoint);
            }
        }
        return changed;
    }

    private static boolean hasChanged(ServiceEndpoint oldEndpoint, ServiceEndpoint newEndpoint,
            String[] extendedInfoKeys) {
        if (extendedInfoKeys == null || extendedInfoKeys.length == 0) {
            return !oldEndpoint.equals(newEndpoint);
        }
        for (String key : extendedInfoKeys) {
            if (!equal(oldEndpoint.getExtendedInfo().getValue(key),
                    newEndpoint.getExtendedInfo().getValue(key))) {
                return true;
            }
        }
        return false;
    }

    private static List<ServiceEndpoint> missingFrom(List<ServiceEndpoint> from,
            List<ServiceEndpoint> in) {
        List<ServiceEndpoint> result = new ArrayList<ServiceEndpoint>();
        for (ServiceEndpoint endpoint : nonNull(from)) {
            if (find(nonNull(in), endpoint) == null) {
                result.add(endpoint);
            }
        }
        return result;
    }

    private static ServiceEndpoint find(List<ServiceEndpoint> snapshot, ServiceEndpoint endpoint) {
        for (ServiceEndpoint candidate : snapshot) {
            if (equal(candidate.getUuid(), endpoint.getUuid())
                    && equal(candidate.getServiceId(), endpoint.getServiceId())) {
                return candidate;
            }
        }
        return null;
    }

    private static List<ServiceEndpoint> nonNull(List<ServiceEndpoint> snapshot) {
        return snapshot == null ? Collections.<ServiceEndpoint>emptyList() : snapshot;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
