package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.NetworkStateSnapshot;

import org.apache.thrift.TException;

/**
 * What explorers report to: devices and services found and lost, completion of searches, and the
 * stores they consult.
 */
public interface DescriptionProvider {

    void searchComplete(Explorer explorer);

    void discoverableComplete(Explorer explorer);

    /**
     * @return true if the store changed.
     */
    boolean deviceFound(Explorer explorer, Device device);

    void deviceLost(Explorer explorer, Device device);

    void serviceFound(Explorer explorer, Description description, Device device);

    void serviceLost(Explorer explorer, Description description, Device device);

    void onNetworkEvent(NetworkStateSnapshot snapshot);

    Device getDevice(String uuid) throws TException;

    DiscoveryStore getDiscoveryStore();

    DiscoveryManager2 getDiscoveryManager2();

    /**
     * A device with this uuid is gone from every channel.
     */
    void uuidLost(String uuid);

    CachedServiceUpdates getCachedServiceUpdates();
}
