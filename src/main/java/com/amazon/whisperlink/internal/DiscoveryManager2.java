package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Manages DiscoveryRecords from all Explorers. Creates a data store of all the
 * services and exposes methods for querying. Notifies the
 * EndpointDiscoveryService of changes.
 *
 */
public class DiscoveryManager2 {
    private final static boolean DM_DEBUG = false;
    private static final String TAG = "DiscoveryManager2";
    private final EndpointDiscoveryService endpointDiscoveryService;
    private final Store store = new Store();
    /**
     * Guarded by networkLock; it holds transport ids such as "inet" and "cloud".
     */
    private List<String> disabledTransportIds = new ArrayList<String>();
    private final Object networkLock = new Object();
    private String accountHint = null;

    public DiscoveryManager2(final EndpointDiscoveryService ed) {
        endpointDiscoveryService = ed;
    }

    /**
     * Exposed so code in the same package and subclasses can synchronize with the discovery
     * updates.
     */
    protected Object getNetworkLock() {
        return networkLock;
    }

    public void onNetworkEvent(final NetworkStateSnapshot nss) {
        Log.debug(TAG, "onNetworkEvent: " + nss);
        // networkLock orders network events against the explorer callbacks, so enable/disable and
        // merges never interleave.
        synchronized (networkLock) {
            // The list is rebuilt from scratch on each event, so transports disabled by an earlier
            // event become enabled again. Re-enabling does not restore routes; explorers must
            // report them again.
            disabledTransportIds.clear();
            if (!nss.isWifiOrEthernetOrMobileConnected()) {
                // we have nothing
                disabledTransportIds.add("inet");
                disabledTransportIds.add("cloud");
            } else if (!nss.isWifiOrEthernetConnected()) {
                // we only have mobile
                // the short story here is we only allow access to cloud routes
                disabledTransportIds.add("inet");
            }
            disableTransports();
        }
    }

    public void stop() {
        Log.info(TAG, "stop");
        // After stop() every report is dropped until start() clears the list.
        synchronized (networkLock) {
            disabledTransportIds.clear();
            // Disable all transports
            // We have to assume failure until told otherwise
            disabledTransportIds.add("inet");
            disabledTransportIds.add("cloud");
            disableTransports();
        }
    }

    private void disableTransports() {
        if (!disabledTransportIds.isEmpty()) {
            // This returns one result per record that lost at least one of these routes. Records
            // stay in the store.
            List<MergeResult> results = store.removeRoutes(disabledTransportIds);
            if (!results.isEmpty()) {
                endpointDiscoveryService.onDiscoveryMerged(results);
            }
        }
    }

    public void start() {
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        endpointDiscoveryService.setLocalDevice(localDevice);
        // The hint kept here is what reAnnounceDiscoveryRecords compares against.
        accountHint = localDevice.getAccountHint();
        synchronized (networkLock) {
            // This accepts explorer reports again after stop().
            disabledTransportIds.clear();
        }
    }

    /**
     * Purges the account private data from the data store when the local
     * account hint has changed.
     */
    public void reAnnounceDiscoveryRecords() {
        String oldAccountHint = accountHint;

        // get our local device info
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        accountHint = localDevice.getAccountHint();

        if (!StringUtil.sameString(oldAccountHint, accountHint)) {
            // The account has changed let's wipe all records

            // The TcommExplorer caches DeviceRecords
            // Flush the Explorer's cache to force it to re-fetch records
            Explorer tcommExplorer = null;
            // Only the first explorer with this identifier is flushed.
            for (Explorer explorer : PlatformCoreManager.getPlatformManager().getExplorers()) {
                if ("tcomm".equals(explorer.getExplorerIdentifier())) {
                    tcommExplorer = explorer;
                    break;
                }
            }
            if (tcommExplorer != null) {
                // The cache is flushed so that the next tcomm report fetches records again after
                // the purge.
                tcommExplorer.clearCacheForDiscoveryManager2();
            }

            // Remove all the account private information from the data store
            synchronized (networkLock) {
                // Set the local device before we purge
                endpointDiscoveryService.setLocalDevice(localDevice);
                List<MergeResult> removeResults = store.purgeAccount();
                if (!removeResults.isEmpty()) {
                    endpointDiscoveryService.onDiscoveryMerged(removeResults);
                }
            }
        }
    }

    /**
     * Updates the data store, finds the changes since the last update and only
     * notifies of the change.
     *
     * @param explorer
     * @param deviceServices
     */
    public void devicesFound(final Explorer explorer, final DeviceServices deviceServices) {
        List<DeviceServices> deviceServicesList = new ArrayList<DeviceServices>();
        deviceServicesList.add(deviceServices);
        // A single record is wrapped in a one-element list so both paths share the same locking
        // and transport check.
        devicesFound(explorer, deviceServicesList);
    }

    /**
     * This is the main method used by the Explorers to advertise their records.
     *
     * @param explorer
     * @param deviceServicesList
     */
    public void devicesFound(final Explorer explorer, final List<DeviceServices> deviceServicesList) {
        synchronized (networkLock) {
            // Don't add any new records if the transport is disabled
            if (disabledTransportIds.contains(explorer.getTransportIdentifier())) {
                return;
            }

            List<MergeResult> mergeResults;
            mergeResults = store.merge(explorer, deviceServicesList);

            if (!mergeResults.isEmpty()) {
                endpointDiscoveryService.onDiscoveryMerged(mergeResults);
            }
        }
    }

    /**
     * Update the local data-store to indicate the removal of this record.
     *
     * @param explorer
     * @param deviceServices
     */
    public void devicesLost(final Explorer explorer, final DeviceServices deviceServices) {
        List<DeviceServices> deviceServicesList = new ArrayList<DeviceServices>();
        deviceServicesList.add(deviceServices);
        devicesLost(explorer, deviceServicesList);
    }

    public void devicesLost(final Explorer explorer, final List<DeviceServices> deviceServicesList) {
        synchronized (networkLock) {
            // Ignore removals while this transport is disabled
            if (disabledTransportIds.contains(explorer.getTransportIdentifier())) {
                return;
            }

            List<MergeResult> mergeResults;
            mergeResults = store.removeRoutes(explorer, deviceServicesList);

            if (!mergeResults.isEmpty()) {
                endpointDiscoveryService.onDiscoveryMerged(mergeResults);
            }
        }
    }

    /**
     * Remove the entire record of this uuid. This method is called when we hear
     * explicitly that of a bye-bye of a UUID.
     *
     * @param uuid
     */
    public void uuidLost(final String uuid) {
        synchronized (networkLock) {
            // This is not gated on disabled transports; the whole record is removed.
            MergeResult removeResult = store.removeUuid(uuid);
            if (removeResult != null) {
                List<MergeResult> mergeResults = new ArrayList<DiscoveryManager2.MergeResult>();
                mergeResults.add(removeResult);
                endpointDiscoveryService.onDiscoveryMerged(mergeResults);
            }
        }
    }

    /**
     * Returns a merged copy of this device's DeviceRecord.
     *
     * @param uuid
     * @return
     */
    public Device getDevice(final String uuid) {
        // Returns a deep copy, or null for an unknown uuid. It uses the store's readLock, not
        // networkLock.
        return store.getDevice(uuid);
    }

    /**
     * Returns all of the service records for a given sid.
     *
     * @param sid
     * @return
     */
    List<DeviceServices> getDeviceServices(String sid) {
        synchronized (networkLock) {
            return store.getDeviceServices(sid);
        }
    }

    // ----------------------------------------------------------------------
    // Begin internal DS stuff
    // ----------------------------------------------------------------------

    /**
     * Manages the DeviceRecord for an entire endpoint. Does synchronizations
     * among devices, device services and routes.
     *
     */
    private static class Store {
        /**
         * The map is keyed by device uuid, with one Record per remote device.
         */
        private Map<String, Record> records = new HashMap<String, Record>();
        /**
         * Lock for the read operations.
         */
        private final Object readLock = new Object();
        /**
         * Prevent re-entry into the update operations.
         */
        private final Object updateLock = new Object();

        public Store() {
        }

        // ----------------------------------------------------------------------
        // Begin merge methods
        // ----------------------------------------------------------------------

        /**
         * Merges a single device and its services into the data store.
         *
         * @param explorer
         * @param updatedDevice
         * @param updatedServices
         * @return the changes, or null if nothing changed
         */
        public MergeResult merge(final Explorer explorer, final Device updatedDevice, final List<Description> updatedServices) {
            MergeResult result = new MergeResult();

            // Convert to a map for easy look-up
            Map<String, Description> serviceMap;
            // Services outside the device's hinted access level never reach the store. If one was
            // stored before, the diff reports it as lost.
            serviceMap = Util.convert(updatedServices, WhisperLinkUtil.getHintedAuthLevel(updatedDevice));

            // A fresh Device is built for each merge, but existing Route objects are copied into
            // it by reference. mergeRoute then updates those Route objects in place rather than
            // replacing them.
            Device mergedDevice = new Device();
            Record record;

            // Java monitors are reentrant, so the list merge can already hold updateLock when it
            // calls this. Writers always take updateLock before readLock; keep that order or two
            // writers can deadlock.
            synchronized (updateLock) {
                record = records.get(updatedDevice.getUuid());

                if (record == null) {
                    // First device we ever heard of
                    Util.diffServices(null, serviceMap, result);
                    result.deviceChanged = true;

                    // Just in case the device record has additional stuff that we need to add
                    Util.copyDeviceInfo(updatedDevice, mergedDevice);
                    // A first sighting reports this transport's route as changed along with all of
                    // its services.
                    result.addChangedRoute(explorer.getTransportIdentifier());
                    // The update must carry a route for this explorer's transport. The route is
                    // deep-copied so the store does not share a Route object with the explorer.
                    Route newRoute = updatedDevice.getRoutes().get(explorer.getTransportIdentifier()).deepCopy();
                    Util.stripInetRoute(newRoute, explorer.getTransportIdentifier());
                    mergedDevice.putToRoutes(explorer.getTransportIdentifier(), newRoute);
                } else {
                    // We already know about this device
                    Util.diffServices(record.getServices(), serviceMap, result);

                    // This indicates that at least one of the device parameters has changed
                    result.deviceChanged = Util.mergeDeviceInfo(record.getDevice(), updatedDevice, mergedDevice);

                    // Copy all existing routes from the old record
                    for (Map.Entry<String, Route> route : record.getDevice().getRoutes().entrySet()) {
                        // mergeDeviceInfo copies the account hint whenever it differs, even to
                        // null, so a null hint here means the update cleared it. Any stored cloud
                        // route is then dropped and reported, because it may belong to the
                        // previous account. If this explorer is itself the cloud transport,
                        // mergeRoutes below adds its fresh cloud route back.
                        if ((mergedDevice.getAccountHint() == null) && route.getKey().equals("cloud")) {
                            // The account info has been purged
                            // Skip the Cloud routes, as we don't know what account it was for
                            result.addChangedRoute("cloud");
                            continue;
                        }
                        mergedDevice.putToRoutes(route.getKey(), route.getValue());
                    }

                    // Cannot assume that Explorer living in the same thread as DM
                    // Do not use object directly from one to the other
                    // Do not attach object in one data structure to another
                    if (Util.mergeRoutes(mergedDevice, updatedDevice, explorer.getTransportIdentifier())) {
                        result.addChangedRoute(explorer.getTransportIdentifier());
                    }
                }

                // If we had any changes then we'll add the MergeResult to the list
                if (result.hasChanges()) {
                    // The Record is replaced wholesale rather than edited, and the stored service
                    // map is the filtered map built above.
                    record = new Record(mergedDevice, serviceMap);
                    // The snapshot is taken before the commit so listeners get a deep copy of the
                    // device, not the stored instance.
                    result.deviceServices = createDeviceServices(record);

                    // Now commit the changes do the DS
                    synchronized (readLock) {
                        // readLock is held only around the map write so that getDevice, which
                        // takes only readLock, never sees the map mid-update.
                        records.put(mergedDevice.getUuid(), record);
                    }

                    Log.info(TAG, "merge() " + explorer.getExplorerIdentifier() + " " + result.toString());
                } else {
                    Log.info(TAG, "merge() " + explorer.getExplorerIdentifier() + " noChanges uuid=" + updatedDevice.getUuid());
                    // Null means "no change"; the list merge skips nulls, so listeners are told
                    // nothing.
                    result = null;
                }
            }
            return result;
        }

        /**
         * Merge the existing records with the new records. This performs all
         * the operations necessary to compute differences within the records
         * and merge them.
         *
         * @param explorer
         * @param updatedServices
         * @return
         */
        public List<MergeResult> merge(final Explorer explorer, final List<DeviceServices> updatedServices) {
            List<MergeResult> results = new ArrayList<MergeResult>();

            // Holding updateLock across the whole batch keeps other updates from interleaving with
            // it.
            synchronized (updateLock) {
                for (DeviceServices device : updatedServices) {
                    MergeResult result = merge(explorer, device.getDevice(), device.getServices());
                    if (result != null) {
                        results.add(result);
                    }
                }
            }
            return results;
        }

        // ----------------------------------------------------------------------
        // Begin removal methods
        // ----------------------------------------------------------------------

        /**
         * Iterates over all the records and removes the transport routes that are
         * listed in the transportIds list.
         *
         * @param transportIds
         * @return
         */
        public List<MergeResult> removeRoutes(final List<String> transportIds) {

            List<MergeResult> results = new ArrayList<MergeResult>();

            synchronized (updateLock) {
                synchronized (readLock) {
                    for (Record record : records.values()) {
                        MergeResult result = new MergeResult();

                        // Attempt to remove the route from the device record
                        for (String transportId : transportIds) {
                            // Routes are removed in place from the stored Device. The Record stays
                            // in the store even if no routes remain, and its services are not
                            // reported lost.
                            if (record.getDevice().getRoutes().remove(transportId) != null) {
                                result.addChangedRoute(transportId);
                            }
                        }

                        // Verify to see if this resulted in record change
                        if (result.routesChanged != null) {
                            // Prepare to display this result
                            result.deviceServices = createDeviceServices(record);
                            results.add(result);
                        }
                    }
                }
            }
            return results;
        }

        /**
         * Removes the routes from the devices list that are equal to the route
         * passed in from this particular Explorer. Only removes 1 route at a time
         *
         * @param uuid
         * @param explorer
         * @param route
         *            - passed in so we can check equality
         * @return MergeResult - returns null if no changes
         */
        public MergeResult removeRoute(final String uuid, final Explorer explorer, final Route route) {
            MergeResult result = new MergeResult();
            Record record = null;

            synchronized (updateLock) {
                synchronized (readLock) {
                    record = records.get(uuid);

                    // Is this a device we know about?
                    if (record != null) {
                        // Check to see if this explorer has a route
                        Route oldRoute = record.getDevice().getRoutes().remove(explorer.getTransportIdentifier());

                        if (oldRoute != null) {
                            // We have a route, let's see if they are the same

                            if (oldRoute.equals(route)) {
                                // We are removing the route
                                result.addChangedRoute(explorer.getTransportIdentifier());
                            } else {
                                // They are different, so put the old ref back in
                                record.getDevice().getRoutes().put(explorer.getTransportIdentifier(), oldRoute);
                            }
                        }
                    }
                }
            }

            if (result.routesChanged != null) {
                // Prepare to display this result
                result.deviceServices = createDeviceServices(record);
                Log.info(TAG, "removeRoute() " + explorer.getExplorerIdentifier() + " " + result.toString());

            } else {
                Log.info(TAG, "removeRoute() " + explorer.getExplorerIdentifier() + " noChanges uuid=" + uuid);
                result = null;
            }

            return result;
        }

        /**
         * Removes the routes of this Explorer's transport from the listed
         * devices.
         *
         * @param explorer
         * @param services
         * @return
         */
        public List<MergeResult> removeRoutes(final Explorer explorer, final List<DeviceServices> services) {
            List<MergeResult> results = new ArrayList<MergeResult>();

            synchronized (updateLock) {
                for (DeviceServices deviceServices : services) {
                    // The route passed is the one this explorer reported for its own transport and
                    // may be null.
                    MergeResult result = removeRoute(deviceServices.getDevice().getUuid(), explorer, deviceServices.getDevice().getRoutes().get(explorer.getTransportIdentifier()));
                    if (result != null) {
                        results.add(result);
                    }
                }
            }
            return results;
        }

        /**
         * Removes the uuid and any route associated with it
         *
         * @param uuid
         * @return
         */
        public MergeResult removeUuid(final String uuid) {
            MergeResult result = null;
            synchronized (updateLock) {
                Record record;
                synchronized (readLock) {
                    record = records.remove(uuid);
                }
                if (record != null) {
                    result = new MergeResult();
                    // The whole record goes, whatever transport it was heard on. Its routes stay
                    // in the copied device but are not listed as changed. Every service is
                    // reported lost, and the service list is left empty.
                    result.deviceServices = new DeviceServices();
                    result.deviceServices.setDevice(record.getDevice().deepCopy());
                    result.servicesLost = record.getServices();
                }
            }

            if (result != null) {
                result.deviceChanged = true;
                result.deviceServices.setServices(new ArrayList<Description>());

                Log.info(TAG, "removeUuid() " + result.toString());
            }

            return result;
        }

        public List<MergeResult> clear() {
            // Remove all records by marking each one lost and then replacing the
            // entire list at the end.
            List<MergeResult> results = new ArrayList<MergeResult>();
            Map<String, Record> oldList;
            synchronized (updateLock) {
                Log.info(TAG, "Clearing the discovery database.");
                synchronized (readLock) {
                    // The map is swapped under both locks, and the old records are reported
                    // outside the locks. They are no longer reachable from the store, so editing
                    // them in place is confined to this method.
                    oldList = records;
                    records = new HashMap<String, Store.Record>();
                }
            }
            for (Record record : oldList.values()) {
                MergeResult result = new MergeResult();
                for (String transportId : record.getDevice().getRoutes().keySet()) {
                    result.addChangedRoute(transportId);
                }
                record.getDevice().getRoutes().clear();
                result.deviceServices = new DeviceServices(record.getDevice(), Collections.<Description>emptyList());
                result.deviceChanged = true;
                result.servicesLost = record.getServices();
                results.add(result);
            }
            return results;
        }

        // ----------------------------------------------------------------------
        // Begin discovery methods
        // ----------------------------------------------------------------------

        /**
         * Queries the data store and returns a list of deviceServices, one for
         * each device that offers the service defined by the sid parameter.
         * <p>
         * This method :
         * <ul>
         * <li>Indexes through each record looking for the Service of interest</li>
         * <li>Creates a List of deep copies of the matching devices, each with only 1 service.</li>
         * </ul>
         * </p>
         *
         * @param sid
         * @return
         */
        public List<DeviceServices> getDeviceServices(final String sid) {
            List<DeviceServices> result = new ArrayList<DeviceServices>();

            // Make sure a merge is not currently underway
            synchronized (updateLock) {
                for (Record record : records.values()) {
                    if (record.getServices().containsKey(sid)) {
                        List<Description> services = new ArrayList<Description>(1);
                        services.add(record.getServices().get(sid));
                        result.add(new DeviceServices(record.getDevice().deepCopy(), services));
                    }
                }
            }
            return result;
        }

        /**
         * Returns a merged copy of this device's DeviceRecord.
         *
         * @param deviceUuid
         * @return
         */
        public Device getDevice(final String deviceUuid) {
            synchronized (readLock) {
                Record record = records.get(deviceUuid);
                if (record != null) {
                    return record.getDevice().deepCopy();
                } else {
                    return null;
                }
            }
        }

        /**
         * Remove the account private data for any records that have it (i.e.
         * CLOUD routes.)
         *
         * As a bonus return a DeviceServices list with deep copies of the updated
         * records.
         *
         * @return the modified records.
         */
        public List<MergeResult> purgeAccount() {

            List<MergeResult> rval = null;
            String accountTransport = "cloud";
            synchronized (updateLock) {
                synchronized (readLock) {
                    // The list is sized for one result per stored record.
                    rval = new ArrayList<MergeResult>(records.size());
                    for (Record record : records.values()) {
                        MergeResult mr = new MergeResult();

                        // Every record is reported with deviceChanged true, so the result list
                        // always has one entry per stored record.
                        mr.deviceChanged = true;
                        Route oldRoute = record.getDevice().getRoutes().remove(accountTransport);
                        if (oldRoute != null) {
                            mr.addChangedRoute(accountTransport);
                        }

                        // Every record is reported as changed, whether or not something was removed
                        Util.removeAccountPrivateData(record.getDevice());

                        mr.deviceServices = createDeviceServices(record);
                        rval.add(mr);
                    }
                }
            }
            return rval;
        }

        /**
         * Private class to represent a remote device and all of its services.
         *
         *
         */
        private static class Record {
            private Device device;
            private Map<String, Description> services;

            public Record(final Device device, final Map<String, Description> services) {
                this.device = device;
                this.services = services;
            }

            public Device getDevice() {
                return device;
            }

            public Map<String, Description> getServices() {
                return services;
            }
        }

        /**
         * Create a deep copy of the Record and returns it in a format that is
         * suitable for consumers of the EndpointDiscovery.
         *
         * @param record
         * @return
         */
        private DeviceServices createDeviceServices(final Record record) {
            // The device is deep-copied; the Description objects are added as stored.
            DeviceServices result = new DeviceServices();
            result.setDevice(record.getDevice().deepCopy());
            for (Description description : record.getServices().values()) {
                result.addToServices(description);
            }
            return result;
        }

        /**
         * Convert the data store to a string and log it.
         *
         * @param msg
         */
        private void logDB(final String msg) {
            synchronized (updateLock) {
                Log.debug(TAG, "logDB ===== " + msg + " Start =====");
                for (Record record : records.values()) {
                    StringBuffer sb = new StringBuffer("logDB ");
                    sb.append(record.getDevice().toString()).append(", ");
                    for (String sid : record.getServices().keySet()) {
                        sb.append(sid).append(", ");
                    }
                    Log.debug(TAG, sb.toString());
                }
                Log.debug(TAG, "logDB ===== " + msg + " End =====");
            }
        }
    }

    /**
     * Represents the changes to a single record
     */
    static class MergeResult {
        private boolean deviceChanged;
        private List<String> routesChanged = null;
        private DeviceServices deviceServices; // Complete detail
        private Map<String, Description> servicesFound = null; // Only updated records
        private Map<String, Description> servicesLost = null;
        private Map<String, Description> servicesChanged = null;

        MergeResult() {
        }

        boolean isDeviceChanged() {
            return deviceChanged;
        }

        /**
         * The list is created lazily. Callers test routesChanged != null to mean "some route
         * changed".
         */
        private void addChangedRoute(final String transportId) {
            if (routesChanged == null) {
                routesChanged = new ArrayList<String>();
            }
            routesChanged.add(transportId);
        }

        List<String> getRoutesChanged() {
            if (routesChanged == null) {
                return Collections.emptyList();
            } else {
                return routesChanged;
            }
        }

        DeviceServices getDeviceServices() {
            return deviceServices;
        }

        Map<String, Description> getServicesFound() {
            if (servicesFound == null) {
                return Collections.emptyMap();
            } else {
                return servicesFound;
            }
        }

        Map<String, Description> getServicesLost() {
            if (servicesLost == null) {
                return Collections.emptyMap();
            } else {
                return servicesLost;
            }
        }

        Map<String, Description> getServicesChanged() {
            if (servicesChanged == null) {
                return Collections.emptyMap();
            } else {
                return servicesChanged;
            }
        }

        boolean hasChanges() {
            // A null field means "nothing of this kind". The getters turn null into empty
            // collections for callers.
            return !((servicesFound == null) && (servicesLost == null) && !deviceChanged && (routesChanged == null) && (servicesChanged == null));
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer("MergeResult");
            // deviceServices must be set before this is called.
            buf.append(" uuid=").append(deviceServices.getDevice().getUuid());
            buf.append(" acct=").append(deviceServices.getDevice().getAccountHint());
            buf.append(" deviceChanged=").append(deviceChanged);
            buf.append(" routesChanged=").append(getRoutesChanged());
            buf.append(" svcFound=").append(getServicesFound().keySet());
            buf.append(" svcLost=").append(getServicesLost().keySet());

            // If every service was just found, don't list them a second time
            buf.append(" svcs=[");
            // Worked example: 3 found out of 3 services prints <same_as_found>. A removeUuid
            // result, with 0 found and 0 services, prints it too.
            if (getServicesFound().size() == deviceServices.getServices().size()) {
                buf.append("<same_as_found>]");
            } else {
                for (Description description : deviceServices.getServices()) {
                    buf.append(description.getSid()).append(" ");
                }
                buf.append("]");
            }
            buf.append(" svcChanged=").append(getServicesChanged().keySet());
            return buf.toString();
        }
    }

    private static class Util {
        /**
         * Attempts to merge the Device object. Update the oldDevice with the
         * information from the newDevice. Merge-out the conflicts. Based on the
         * matching uuid. Both should come with the same uuid, however what happens
         * if one of them don't.
         *
         * @param oldDevice
         * @param newDevice
         * @param mergeDevice
         * @return
         */
        public static boolean mergeDeviceInfo(final Device oldDevice, final Device newDevice, final Device mergeDevice) {
            // boolean is mapped to an index 0 or 1
            Device[] dr = {oldDevice, newDevice};

            // note: the object store checks routes for changes
            // it assign a boolean for the routes changes
            // we don't do it here
            mergeDevice.setUuid(newDevice.getUuid());
            boolean changed = false;

            boolean merge = shouldMerge(oldDevice.getFriendlyName(), newDevice.getFriendlyName());
            mergeDevice.setFriendlyName((dr[merge ? 1 : 0]).getFriendlyName());
            changed |= merge;

            // The account hint is taken whenever it differs, even when the new one is empty
            merge = !StringUtil.sameString(oldDevice.getAccountHint(), newDevice.getAccountHint());
            mergeDevice.setAccountHint((dr[merge ? 1 : 0]).getAccountHint());
            changed |= merge;

            merge = shouldMerge(oldDevice.getFamilyHint(), newDevice.getFamilyHint());
            mergeDevice.setFamilyHint((dr[merge ? 1 : 0]).getFamilyHint());
            changed |= merge;

            merge = shouldMerge(oldDevice.getCdsId(), newDevice.getCdsId());
            mergeDevice.setCdsId((dr[merge ? 1 : 0]).getCdsId());
            changed |= merge;

            merge = shouldMerge(oldDevice.getDeviceType(), newDevice.getDeviceType());
            mergeDevice.setDeviceType((dr[merge ? 1 : 0]).getDeviceType());
            changed |= merge;

            merge = shouldMerge(oldDevice.getExtProtocolVersion(), newDevice.getExtProtocolVersion());
            mergeDevice.setExtProtocolVersion((dr[merge ? 1 : 0]).getExtProtocolVersion());
            changed |= merge;

            // Merge the extended device info
            mergeDevice.setExInfo(oldDevice.getExInfo().deepCopy());
            changed |= mergeDeviceExtendedInfo(mergeDevice, newDevice);

            return changed;
        }

        /**
         * Routes are not copied here. After this call the target's ExInfo is never null.
         */
        public static void copyDeviceInfo(final Device from, final Device to) {
            to.setUuid(from.getUuid());
            to.setFriendlyName(from.getFriendlyName());
            to.setAccountHint(from.getAccountHint());
            to.setFamilyHint(from.getFamilyHint());
            to.setCdsId(from.getCdsId());
            to.setDeviceType(from.getDeviceType());
            to.setExtProtocolVersion(from.getExtProtocolVersion());
            if (from.getExInfo() != null) {
                to.setExInfo(from.getExInfo().deepCopy());
            } else {
                to.setExInfo(new ExtendedInfo());
            }
        }

        /**
         * Update the @oldDevice to reflect the changes from @newDevice's routes.
         *
         * @param oldDevice
         * @param newDevice
         * @param transportId
         * @return
         */
        public static boolean mergeRoutes(final Device oldDevice, final Device newDevice, final String transportId) {
            boolean updated = false;

            // This is called with the merged device as oldDevice. An existing route is updated in
            // place; a new one is deep-copied and stripped before it is stored.
            if ((oldDevice.getRoutes() != null) && oldDevice.getRoutes().containsKey(transportId)) {
                Route oldRoute = oldDevice.routes.get(transportId);
                Route newRoute = newDevice.routes.get(transportId);
                return mergeRoute(oldRoute, newRoute);
            } else {
                // This is a new route, so copy it over
                Route newRoute = newDevice.routes.get(transportId).deepCopy();
                stripInetRoute(newRoute, transportId);
                oldDevice.putToRoutes(transportId, newRoute);
                updated = true;
            }

            return updated;
        }

        /**
         * Simple utility to convert the list into a map of sid->Description,
         * keeping only the services within the given access level.
         *
         * @param updatedServices
         * @return
         */
        public static Map<String, Description> convert(final List<Description> updatedServices, int authLevel) {
            Map<String, Description> result = new HashMap<String, Description>();
            // If two services share a sid, the later one in the list wins.
            for (Description service : updatedServices) {
                if (WhisperLinkUtil.isServiceWithinAccessLevel(service, authLevel)) {
                    result.put(service.getSid(), service);
                }
            }
            return result;
        }

        /**
         * Utility method to compute the Description difference between two
         * service maps. The first map is considered the old map and the second
         * one the new map. The result is stored in the given MergeResult.
         *
         * @param oldServices
         * @param newServices
         * @param result
         */
        public static void diffServices(Map<String, Description> oldServices, Map<String, Description> newServices, MergeResult result) {
            // We iterate through the oldMap and remove all the serviceIDs from the
            // newMap. In the end, the remaining records in the newMap are not
            // located in the oldMap, therefore these are our new records and we
            // will just return them as the found map.
            Map<String, Description> old = new HashMap<String, Description>();
            Map<String, Description> newMap = new HashMap<String, Description>();
            Map<String, Description> changed = new HashMap<String, Description>();

            // Empty maps
            if (oldServices != null) {
                old.putAll(oldServices);
            }
            if (newServices != null) {
                newMap.putAll(newServices);
            }

            // Remove the old ones
            if (oldServices != null) {
                Set<String> oldSids = oldServices.keySet();
                for (String oldSid : oldSids) {
                    newMap.remove(oldSid);
                }
            }

            // Indicate what we lost and what changed
            if (newServices != null) {
                for (Entry<String, Description> entry : newServices.entrySet()) {
                    String sid = entry.getKey();
                    Description oldDesc = old.remove(sid);
                    if (oldDesc != null) {
                        Description newDesc = entry.getValue();
                        // A service counts as changed only when version, security or appData
                        // differ. Other Description fields are not compared.
                        if ((newDesc.getVersion() != oldDesc.getVersion()) ||
                                (newDesc.getSecurity() != oldDesc.getSecurity()) || !StringUtil.sameString(newDesc.getAppData(), oldDesc.getAppData())) {
                            Log.info(TAG, "service changed; old=" + oldDesc + " new=" + newDesc);
                            changed.put(sid, newDesc);
                        }
                    }
                }
            }

            // Only non-empty maps are assigned, because MergeResult.hasChanges treats a non-null
            // map as a change.
            if (!newMap.isEmpty()) {
                result.servicesFound = newMap;
            }
            if (!old.isEmpty()) {
                result.servicesLost = old;
            }
            if (!changed.isEmpty()) {
                result.servicesChanged = changed;
            }
        }

        /**
         * Drivers are forced to supply all the INet route information. While we
         * can use this information internally for our own transport, we should not
         * propagate this information to third party.
         *
         * @param route
         * @param transportId
         */
        public static void stripInetRoute(final Route route, final String transportId) {
            // This modifies the route it is given, so callers pass a deep copy rather than the
            // explorer's object.
            if (transportId.equals("inet")) {
                route.setUri("");
                route.unsetHardwareAddr();
            }
        }

        /**
         * An empty or null new value never overwrites a stored one. For example, old "A", new ""
         * keeps "A" and reports no change.
         */
        private static boolean shouldMerge(final String oldStr, final String newStr) {
            return !StringUtil.isEmpty(newStr) && !StringUtil.sameString(oldStr, newStr);
        }

        private static boolean shouldMerge(final int oldNum, final int newNum) {
            // 0 is treated as an unset value
            return (newNum != 0) && (oldNum != newNum);
        }

        private static boolean mergeDeviceExtendedInfo(final Device oldDevice, final Device newDevice) {
            // After this block the old device always has an ExtendedInfo. It returns true only
            // when the update supplied one.
            if (oldDevice.getExInfo() == null) {
                if (newDevice.getExInfo() != null) {
                    // The oldDevice is missing the ExInfo, so we'll just add
                    // the newDevice's.
                    oldDevice.setExInfo(newDevice.getExInfo().deepCopy());
                    return true;
                } else {
                    // Neither has one, just put in an empty record.
                    oldDevice.setExInfo(new ExtendedInfo());
                }
            }

            // Don't bother to merge unless there is newDevice info to add
            if (newDevice.getExInfo() == null) {
                return false;
            }

            boolean changed = false;
            // We have to do some iteration for the extended device information
            ExtendedInfo oldExInfo = oldDevice.getExInfo();
            ExtendedInfo newExInfo = newDevice.getExInfo();
            if (shouldMerge(oldExInfo.getDeviceClassMajor(), newExInfo.getDeviceClassMajor())) {
                oldExInfo.setDeviceClassMajor(newExInfo.getDeviceClassMajor());
                changed = true;
            }
            if (shouldMerge(oldExInfo.getDeviceClassMinor(), newExInfo.getDeviceClassMinor())) {
                oldExInfo.setDeviceClassMinor(newExInfo.getDeviceClassMinor());
                changed = true;
            }
            if (shouldMerge(oldExInfo.getManufacturer(), newExInfo.getManufacturer())) {
                oldExInfo.setManufacturer(newExInfo.getManufacturer());
                changed = true;
            }
            if (shouldMerge(oldExInfo.getModel(), newExInfo.getModel())) {
                oldExInfo.setModel(newExInfo.getModel());
                changed = true;
            }
            if (shouldMerge(oldExInfo.getOSMajor(), newExInfo.getOSMajor())) {
                oldExInfo.setOSMajor(newExInfo.getOSMajor());
                changed = true;
            }
            if (shouldMerge(oldExInfo.getOSMinor(), newExInfo.getOSMinor())) {
                oldExInfo.setOSMinor(newExInfo.getOSMinor());
                changed = true;
            }

            changed |= mergeDeviceCapabilities(oldExInfo, newExInfo);
            return changed;
        }

        /**
         * Compares the capabilities in two ExtendedInfo objects. The records
         * should contain the entries from both devices. We should merge the entries
         * in the oldExInfo with any changes from the newExInfo object.
         *
         * @param oldExInfo
         * @param newExInfo
         * @return true if the oldExInfo was updated with changes from the newExInfo
         */
        private static boolean mergeDeviceCapabilities(final ExtendedInfo oldExInfo, final ExtendedInfo newExInfo) {
            Map<String, String> newEntries = null;
            Dictionary newCapabilities = newExInfo.getCapabilities();
            if (newCapabilities != null) {
                newEntries = newCapabilities.getEntries();
            } else {
                return false;
            }
            if ((newEntries == null) || (newEntries.isEmpty())) {
                // New entries has no values, nothing to do.
                return false;
            }

            Map<String, String> oldEntries = null;
            Dictionary oldCapabilities = oldExInfo.getCapabilities();
            if (oldCapabilities != null) {
                oldEntries = oldCapabilities.getEntries();
            }
            // With no old entries, the new Dictionary is used as is. Otherwise entries are merged
            // key by key.
            if ((oldEntries == null) || (oldEntries.isEmpty())) {
                // No entries in the old, let's just update them all.
                oldExInfo.setCapabilities(newCapabilities);
                return true;
            }

            boolean rval = false;
            // iterate through the new and compare to the old
            for (String key : newEntries.keySet()) {
                String newVal = newEntries.get(key);
                String oldVal = oldEntries.get(key);
                // Keys are only added or overwritten, never removed, and an empty new value leaves
                // the old one.
                if (shouldMerge(oldVal, newVal)) {
                    oldCapabilities.putToEntries(key, newVal);
                    rval = true;
                }
            }
            return rval;
        }

        /**
         * Performs the merge algorithm for the address and port fields of a
         * route.
         *
         * @param oldRoute
         * @param newRoute
         * @return
         */
        private static boolean mergeRoute(final Route oldRoute, final Route newRoute) {
            boolean updated = false;

            // Only addresses and ports are copied into an existing route. An inet route stored
            // after stripInetRoute therefore keeps its blank uri and unset hardware address on
            // later merges.
            if ((newRoute.ipv4 != null) && !newRoute.ipv4.equals(oldRoute.ipv4)) {
                oldRoute.ipv4 = newRoute.ipv4;
                updated = true;
            }
            if ((newRoute.ipv6 != null) && !newRoute.ipv6.equals(oldRoute.ipv6)) {
                oldRoute.ipv6 = newRoute.ipv6;
                updated = true;
            }
            // Ports are copied on any difference, including 0, unlike shouldMerge(int), which
            // treats 0 as unset. For example, stored port 4000 and reported 0 leave 0 in the
            // store.
            if (newRoute.getUnsecurePort() != oldRoute.getUnsecurePort()) {
                oldRoute.setUnsecurePort(newRoute.getUnsecurePort());
                updated = true;
            }
            if (newRoute.getSecurePort() != oldRoute.getSecurePort()) {
                oldRoute.setSecurePort(newRoute.getSecurePort());
                updated = true;
            }

            return updated;
        }

        /**
         * Removes the authentication values from a device.
         *
         * @Param Device
         * @Return true if an item was removed
         */
        private static boolean removeAccountPrivateData(final Device device) {

            ExtendedInfo exInfo = device.getExInfo();
            if (exInfo == null) {
                return false;
            }
            Dictionary dic = exInfo.getCapabilities();
            if (dic == null) {
                return false;
            }

            Map<String, String> capabilities = dic.getEntries();
            if (capabilities == null) {
                return false;
            }
            // Only this capability is removed. Returns true only when a non-empty value was there.
            String oldVal = capabilities.remove("tcommDeviceSerial");
            return !StringUtil.isEmpty(oldVal);
        }
    }
}
