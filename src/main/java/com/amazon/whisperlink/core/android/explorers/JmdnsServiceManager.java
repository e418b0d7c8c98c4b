package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord.ResolveState;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.Log.LogHandler;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;

public class JmdnsServiceManager {

    private static final String TAG = "JmdnsServiceManager";

    private ThreadSafeJmdnsManager jmdns;
    private Explorer explorer;
    private DescriptionProvider descriptionProvider;
    private DiscoveryStore discoveryStore;

    private AndroidMdnsStore mdnsStore;

    /**
     * For discovery manager 2 only. Last DeviceServices reported per device UUID.
     */
    private Map<String, DeviceServices> cachedDeviceServicesMap = new HashMap<String, DeviceServices>();

    public JmdnsServiceManager(Explorer explorer, ThreadSafeJmdnsManager jmdns, DescriptionProvider descriptionProvider) {
        this.explorer = explorer;
        this.jmdns = jmdns;
        this.descriptionProvider = descriptionProvider;
        this.discoveryStore = descriptionProvider.getDiscoveryStore();
        this.mdnsStore = new AndroidMdnsStore();
    }

    // Service was added. Determine if this is a new device, new hash, or new
    // sequence, and then
    // resolve the device. Also, add a mDNS record for this service.
    public void processServiceAdded(String regType, String name, String registeredDomain) {
        try {
            Device device = getDeviceForService(name);
            // A device returned here is reported as updated without a new mDNS resolve.
            if (device != null) {
                DiscoveryUtil.notifyDeviceUpdated(device, discoveryStore, descriptionProvider, explorer, true);
            } else {
                jmdns.resolve(regType, name, registeredDomain);
                // This START is paired with the END logged when processServiceResolved runs.
                Log.perf(TAG, "JmDNSResolveService", "Perf Logging", LogHandler.PerfIndicator.START);
            }
        } catch (IllegalArgumentException e) {
            Log.warning(TAG, "Invalid service", e);
        }
    }

    // Service was removed. If it belongs to the device manager service, drop
    // the cached device services of that device.
    public void processServiceRemoved(String name) {
        AndroidMdnsRecord record = mdnsStore.getRecord(name);
        if (record == null) {
            Log.warning(TAG, "Service already removed, no record found. ServiceName: " + name);
            return;
        }

        Device deviceToRemove = discoveryStore.getDevice(record.getUuid(), true);
        if (deviceToRemove == null) {
            Log.warning(TAG, "Device not found. Service Name: " + name);
            return;
        } else {
            // Only losing the device manager service clears the device's cached DeviceServices.
            // The next resolve for that device then reaches the listeners again, even if nothing
            // changed. Other service removals keep the cache.
            if (WhisperLinkUtil.isDeviceManagerService(record.getSid())) {
                Log.debug(TAG, "Not propagating loss of " + deviceToRemove.getUuid());
                cachedDeviceServicesMap.remove(deviceToRemove.getUuid());
            }
        }
    }

    // Process a mDNS resolved service. Create a mDNS record
    public boolean processNewResolvedService(String serviceName) {
        AndroidMdnsRecord newRecord = AndroidMdnsRecord.getInstance(serviceName);
        if (newRecord == null) {
            Log.error(TAG, String.format("Could not create a mdns record. Service Name: %s", serviceName));
            return false;
        }
        // A record created here always starts as NEED_CONNECT, so propagateChanges does a direct
        // exchange for it.
        newRecord.setResolveState(ResolveState.NEED_CONNECT);
        mdnsStore.addRecord(newRecord);
        Log.debug(TAG, String.format("Added new mdns record. Service Name: %s", serviceName));
        return true;
    }

    //Check if a service was resolved
    public boolean isServiceResolved(String serviceName) {
        AndroidMdnsRecord mdnsRecord = mdnsStore.getRecord(serviceName);
        if (mdnsRecord == null) {
            // A name with no record counts as resolved, so callers do not wait on services that
            // were never recorded or have been removed.
            return true;
        }
        if (mdnsRecord.isCompleted()) {
            return true;
        }
        return false;
    }

    public boolean hasRecord(String serviceName) {
        AndroidMdnsRecord mdnsRecord = mdnsStore.getRecord(serviceName);
        return mdnsRecord != null;
    }

    /**
     * This method handles the mDNS's resolved event notify the service
     * descriptions to be pulled from the device. Calls Discovery Manager at the
     * end to notify of any changes.
     */
    public void processServiceResolved(ServiceEvent event) {
        Log.perf(TAG, "JmDNSResolveService", "Perf Logging", LogHandler.PerfIndicator.END);
        String serviceName = event.getName();
        ServiceInfo info = event.getInfo();
        AndroidMdnsUtil mdnsUtil = new AndroidMdnsUtil(info, mdnsStore.getRecord(serviceName));
        Device outDevice = mdnsUtil.populateDevice();
        Description outDescription = mdnsUtil.populateService();
        // Nothing is propagated, and the record keeps its current state and completed flag.
        if (outDevice == null || outDescription == null) {
            Log.error(TAG, "Failed to populate device or description");
            return;
        }

        // Call discovery manager to notify to handle findings.
        propagateChanges(outDevice, outDescription, serviceName);
    }

    public synchronized void clearDiscoveredCache() {
        mdnsStore.clear();
    }

    /**
     * Clears the cached DeviceServices set found from
     * {@link #propagateChanges(Device, Description, String)} method. Only
     * cleans for discovery manager 2.
     */
    public synchronized void clearCacheForDiscoveryManager2() {
        Log.info(TAG, "clearCacheForDiscoveryManager2()");
        cachedDeviceServicesMap.clear();
    }

    /**
     * Updates the discovery providers with the Device and its services. It
     * calls the discovery manager.
     *
     * @param outDevice: The new device.
     * @param outDescription:
     *            The new services. This should include only one service.
     * @param serviceName
     *            Name of the service.
     */
    private void propagateChanges(Device outDevice, Description outDescription, String serviceName) {
        AndroidMdnsRecord record = mdnsStore.getRecord(serviceName);
        // A record cleared, for example by clearDiscoveredCache, between resolve and this call
        // ends propagation here.
        if (record == null) {
            Log.warning(TAG, "Cannot find the record. Service Name: " + serviceName);
            return;
        }

        DeviceServices deviceServices = null;
        // Only NEED_CONNECT forces a direct exchange. Any other state, such as NEED_RESOLVE, first
        // tries to reuse services already stored under the record's hash.
        if (record.getResolveState() == ResolveState.NEED_CONNECT) {
            // Device only or hash is unknown.
            Log.info(TAG, "Device info only or hash unknown, exchange services");
            deviceServices = DiscoveryUtil.exchangeDeviceServices(outDevice, descriptionProvider, "inet", explorer,
                    discoveryStore);
        } else {
            // Hash is known. Proxy could be in the discovery store.
            Log.info(TAG, "Services found with known hash");
            deviceServices = DiscoveryUtil.servicesFoundWithHash(outDevice, record.getHash(), discoveryStore,
                    descriptionProvider, explorer, true);
            if (deviceServices == null) {
                // If we cannot find a cloud proxy with the same hash,
                // we need to do direct connection
                deviceServices = DiscoveryUtil.exchangeDeviceServices(outDevice, descriptionProvider, "inet", explorer,
                        discoveryStore);
            }
        }

        if (deviceServices != null) {
            // Discovered the services. Set the record as completed.
            record.setCompleted(true);
            // sort the services
            DiscoveryStore.sortServices(deviceServices.getServices());
            // put hands back the entry it replaces, so a single call both refreshes the cache and
            // yields the previous DeviceServices to compare against.
            DeviceServices previousDeviceServices = cachedDeviceServicesMap.put(deviceServices.getDevice().getUuid(), deviceServices);
            // Listeners hear only about a device seen for the first time, or one whose device or
            // services differ from the cached copy. A repeated identical announcement stays
            // silent.
            if (previousDeviceServices == null || !previousDeviceServices.getDevice().equals(deviceServices.getDevice())
                    || !previousDeviceServices.getServices().equals(deviceServices.getServices())) {
                // the new DeviceServices is not identical to the cached one, trigger the listeners
                descriptionProvider.getDiscoveryManager2().devicesFound(explorer, deviceServices);
            }
        }

        // The state becomes COMPLETED even when no services were found. The completed flag, which
        // isServiceResolved and getDeviceForService read, is set only on success above.
        record.setResolveState(ResolveState.COMPLETED);
        Log.perf(TAG, "End2EndDiscovery_" + explorer.getExplorerIdentifier(), "Perf Logging", LogHandler.PerfIndicator.END);
    }

    /**
     * Compares the mDNS record associated with the specified service name with
     * the stored devices and mDNS records. {@link DiscoveryStore} and
     * {@link #mdnsStore} are updated accordingly.
     *
     * @param serviceName
     *            mDNS service name of the service that has been added.
     * @return The device from {@link DiscoveryStore} if the record is already
     *         known, completed, has the same hash and sequence and the device
     *         is still in the store. Otherwise null.
     */
    private Device getDeviceForService(String serviceName) {
        String logPrefix = "processServiceAdded " + serviceName;

        // Create mdns record.
        AndroidMdnsRecord newRecord = AndroidMdnsRecord.getInstance(serviceName);
        if (newRecord == null) {
            // processServiceAdded catches this and only logs it, so a name that cannot be parsed
            // is dropped without resolving.
            throw new IllegalArgumentException(String.format("Could not create a mdns record. Service Name: %s", serviceName));
        }

        // Compare mdns record with the older records.
        Device device = null;
        // With no matching record, the service is new. It is stored as NEED_CONNECT and null is
        // returned, so the caller resolves it.
        AndroidMdnsRecord oldRecord = mdnsStore.getMatchingRecord(newRecord);
        if (oldRecord != null) {
            boolean isComplete = oldRecord.isCompleted();
            boolean sameHash = oldRecord.getHash().equals(newRecord.getHash());
            boolean sameSequence = newRecord.getSequence() == oldRecord.getSequence();
            boolean knownHash = discoveryStore.hasHash(newRecord.getHash());
            // Sequence matters only for a completed record with an unchanged hash. An incomplete
            // record or a new hash always triggers a new exchange.
            if (isComplete && sameHash) {
                // Previously seen. Resolved.
                if (!sameSequence) {
                    Log.debug(TAG, logPrefix + " Known record, different sequence.");
                    mdnsStore.updateMatchingRecord(oldRecord, newRecord);
                    // check the response for new sequence
                    newRecord.setResolveState(ResolveState.NEED_CONNECT);
                } else {
                    // Possible proxy.
                    device = discoveryStore.getDevice(newRecord.getUuid(), false);
                    if (device != null) {
                        Log.debug(TAG, logPrefix + " Known record, in DiscoveryStore.");
                        // Discovery manager has this proxy and it is still
                        // active.
                        return device;
                    } else {
                        Log.debug(TAG, logPrefix + " Known record, not in DiscoveryStore.");
                        // Cannot find the proxy in the store, it may have been
                        // removed.
                        mdnsStore.updateMatchingRecord(oldRecord, newRecord);
                        newRecord.setResolveState(ResolveState.NEED_CONNECT);
                    }
                }
            } else {
                Log.debug(TAG, logPrefix + " Known record, complete=" + isComplete + " sameHash=" + sameHash);
                // Either did not finish resolving the hash or has a different
                // hash. Try to exchange.
                mdnsStore.updateMatchingRecord(oldRecord, newRecord);
                // A hash the discovery store already knows can be served from the store
                // (NEED_RESOLVE). An unknown hash needs a direct connection.
                newRecord.setResolveState(knownHash ? ResolveState.NEED_RESOLVE : ResolveState.NEED_CONNECT);
            }
        } else {
            Log.debug(TAG, logPrefix + " Unknown record.");
            newRecord.setResolveState(ResolveState.NEED_CONNECT);
            mdnsStore.addRecord(newRecord);
        }

        return device;
    }

}
