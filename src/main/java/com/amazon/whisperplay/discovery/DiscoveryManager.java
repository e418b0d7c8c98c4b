package com.amazon.whisperplay.discovery;

import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.WPNotReadyException;

import java.util.List;

/**
 * Finds services: listeners registered with a {@link Filter} are told about the matching
 * endpoints, local and remote.
 */
public interface DiscoveryManager {

    /**
     * Receives the endpoints that match the filter it was added with.
     */
    interface DiscoveryListener {
        /**
         * @param endpoints the complete current list of matching endpoints (a new list each call).
         */
        void servicesAvailable(List<ServiceEndpoint> endpoints);

        /**
         * A timed search (or a refresh) has completed.
         */
        void refreshComplete();
    }

    /**
     * @return the devices known to the platform, with their services.
     */
    List<DeviceInfo> getDeviceInfos();

    /**
     * @throws IllegalArgumentException for a null listener or filter, or a listener already added.
     */
    void addListener(DiscoveryListener listener, Filter filter) throws WPNotReadyException;

    void removeListener(DiscoveryListener listener);

    /**
     * Repeats the timed search of the listener's filter, once the last one has completed.
     */
    void refresh(DiscoveryListener listener) throws WPNotReadyException;

    /**
     * @return the endpoints of newSnapshot that are not in oldSnapshot.
     */
    List<ServiceEndpoint> addedEndpoints(List<ServiceEndpoint> oldSnapshot, List<ServiceEndpoint> newSnapshot);

    /**
     * @return the endpoints of oldSnapshot that are not in newSnapshot.
     */
    List<ServiceEndpoint> removedEndpoints(List<ServiceEndpoint> oldSnapshot, List<ServiceEndpoint> newSnapshot);

    /**
     * @return the endpoints of newSnapshot that are in oldSnapshot too but have changed: in the
     * values of the given extended info keys, or, with no keys, in anything.
     */
    List<ServiceEndpoint> changedEndpoints(List<ServiceEndpoint> oldSnapshot, List<ServiceEndpoint> newSnapshot,
            String... extendedInfoKeys);
}
