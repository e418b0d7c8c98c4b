package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.NotSupportedException;

/**
 * One discovery mechanism bound to one transport (channel). It advertises the local device on
 * that transport, finds other devices and reports them to its {@link DescriptionProvider}.
 */
public interface Explorer {

    /**
     * @return the unique id of this explorer, e.g. "mdns".
     */
    String getExplorerIdentifier();

    /**
     * @return the id of the channel the routes of this explorer belong to, e.g. "inet"; never
     *         null.
     */
    String getTransportIdentifier();

    /**
     * Starts advertising the given services and listening for other devices.
     *
     * @throws NotSupportedException when the explorer cannot run on this platform.
     */
    void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate update) throws NotSupportedException;

    /**
     * @param internalRestart true when the platform only goes to sleep and starts again later.
     */
    void stop(boolean internalRestart);

    /**
     * Looks for devices now; ends with {@link DescriptionProvider#searchComplete(Explorer)}.
     */
    void search(boolean filterByLocalAccount);

    void stopSearch();

    /**
     * Advertises the local device; ends with
     * {@link DescriptionProvider#discoverableComplete(Explorer)}.
     */
    void makeDiscoverable();

    void stopDiscoverable();

    /**
     * Forgets what was found so far, so the next sighting of a device is processed in full.
     */
    void clearDiscoveredCache();

    /**
     * Advertises the local services again.
     *
     * @param addRecords true to advertise even when nothing changed.
     */
    void reAnnounceDiscoveryRecords(ServiceUpdate update, boolean addRecords);

    void addDiscoveryRecord(Description description);

    void removeDiscoveryRecord(Description description);

    void onNetworkEvent(NetworkStateSnapshot snapshot);

    /**
     * A device with this uuid is gone from every channel.
     */
    void uuidLost(String uuid);

    /**
     * Drops what was last reported to DiscoveryManager2, so the next sighting is reported again.
     */
    void clearCacheForDiscoveryManager2();
}
