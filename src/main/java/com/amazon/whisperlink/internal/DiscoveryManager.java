/*
 * Coordinates device and service discovery across the platform's explorers and a second discovery
 * manager, and records the results in a discovery store and the registrar. Explorers are fetched
 * again from the platform core manager on every call, so start, stop, search and discoverability
 * requests reach whichever explorers are registered at that moment. Explorer callbacks for found
 * or lost devices and services update the store first, and the registrar is told only when the
 * store reports a change. A device seen on an incoming connection starts a services exchange on a
 * worker thread, and a shared set of UUIDs allows at most one exchange per device at a time.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.internal.verifier.ConnectivityVerifier;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;

/**
 * Each explorer receives this manager in start, so its discovery callbacks come back through the
 * methods below.
 */
public class DiscoveryManager implements DescriptionProvider {
    private static final String TAG = "DiscoveryManager";
    private static final int SERVICES_EXCHANGE_NUM_THREADS = 3;
    private final RegistrarService registrar;
    private final DiscoveryStore discoveryStore;
    private final ConnectivityVerifier connectivityVerifier;
    /**
     * UUIDs of devices whose services exchange is running. The set is synchronized because worker
     * threads add and remove entries concurrently.
     */
    private final Set<String> servicesExchangeInProgress;
    private DiscoveryManager2 discoveryManager2;

    public DiscoveryManager(RegistrarService registrarService, EndpointDiscoveryService endpointDiscoveryService) {
        this.registrar = registrarService;
        // The store is fetched from the registrar once, here, and reused for every later call.
        this.discoveryStore = this.registrar.getDiscoveryStore();
        this.connectivityVerifier = new ConnectivityVerifier(this);
        this.servicesExchangeInProgress = Collections.synchronizedSet(new HashSet<>());
        this.discoveryManager2 = new DiscoveryManager2(endpointDiscoveryService);
    }

    /**
     * Nothing is cached: each call asks the platform manager again, so an explorer removed there
     * is no longer reached by any loop in this class.
     */
    protected Collection<Explorer> getExplorers() {
        return PlatformCoreManager.getPlatformManager().getExplorers();
    }

    @Deprecated
    public Explorer explorerGet(String explorerId) {
        return getExplorerById(explorerId);
    }

    /**
     * A null or empty id returns null without asking the platform manager. Callers treat a null
     * explorer as a failed or skipped id.
     */
    public Explorer getExplorerById(String explorerId) {
        if (StringUtil.isEmpty(explorerId)) {
            return null;
        }
        return PlatformCoreManager.getPlatformManager().getExplorer(explorerId);
    }

    /**
     * Starts the connectivity verifier and the second manager before any explorer, and stop shuts
     * them down in the opposite order. Only NotSupportedException is caught per explorer; any
     * other exception from an explorer's start leaves the loop and the method.
     */
    public void start() {
        Log.debug(TAG, "starting explorers");
        Log.perf(TAG, "DiscoveryManager_Start", "Perf Logging", Log.LogHandler.PerfIndicator.START);
        this.connectivityVerifier.start();
        getDiscoveryManager2().start();
        List<Explorer> explorersToRemove = new ArrayList<>();
        // One cached service snapshot is read up front and handed to every explorer, so all
        // explorers start from the same set of services.
        ServiceUpdate update = this.registrar.getCachedServiceUpdates().getCachedServices();
        Log.debug(TAG, "update=" + update);
        for (Explorer explorer : getExplorers()) {
            try {
                explorer.start(this, this.registrar, update);
            } catch (NotSupportedException e) {
                Log.error(TAG, "Failed to start an explorer: " + explorer.getExplorerIdentifier(), e);
                explorersToRemove.add(explorer);
            }
        }
        PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
        // Unsupported explorers are removed only after the loop has finished going through the
        // explorer collection.
        for (Explorer explorer : explorersToRemove) {
            platformManager.removeExplorer(explorer.getExplorerIdentifier());
        }
        Log.perf(TAG, "DiscoveryManager_Start", "Perf Logging", Log.LogHandler.PerfIndicator.END);
    }

    /**
     * stopExplorerSafely catches every Throwable, so one failing explorer does not prevent the
     * rest, the second manager or the verifier from being stopped.
     */
    public void stop(boolean internalRestart) {
        Log.debug(TAG, "Stopping explorers");
        for (Explorer explorer : getExplorers()) {
            stopExplorerSafely(explorer, internalRestart);
        }
        getDiscoveryManager2().stop();
        this.connectivityVerifier.stop();
    }

    @Override
    public void searchComplete(Explorer explorer) {
        this.registrar.searchComplete(explorer);
    }

    @Override
    public void discoverableComplete(Explorer explorer) {
        this.registrar.discoverableComplete(explorer);
    }

    /**
     * Accepts only devices that pass isRemoteDeviceValid. The key of the device's single route is
     * used as the channel, meaning the transport id, for choosing an explorer.
     */
    public void deviceFoundFromConnection(Device remoteDevice, String hash) {
        if (isRemoteDeviceValid(remoteDevice)) {
            Explorer explorer;
            Map<String, Route> remoteDeviceRouteMap = remoteDevice.getRoutes();
            // This next() cannot fail, because validation has already required exactly one route.
            String channel = remoteDeviceRouteMap.keySet().iterator().next();
            Set<Explorer> explorers = getExplorersByTransport(channel);
            if (explorers.size() == 0) {
                Log.info(TAG, "Could not process device found from connection as channel :" + channel + " is not related to any explorer.");
                return;
            }
            // With a single matching explorer, or any channel other than "inet", the first element
            // of the set is taken; HashSet order is unspecified. For "inet" with several
            // explorers, "mdns" is preferred. Example: explorers A and mdns both on inet gives
            // mdns; A and B with no mdns gives whichever is iterated last.
            if (explorers.size() <= 1 || !"inet".equals(channel)) {
                explorer = explorers.iterator().next();
            } else {
                // Prefer the mdns explorer; fall back to the last one iterated.
                explorer = null;
                for (Explorer candidate : explorers) {
                    explorer = candidate;
                    if ("mdns".equals(candidate.getExplorerIdentifier())) {
                        break;
                    }
                }
            }
            // The exchange runs on a worker thread, so the caller reporting the connection does
            // not wait on network work.
            ThreadUtils.runInWorker("DiscoveryManager_SvcExchng", new ExchangeDeviceServicesRunnable(remoteDevice, explorer, hash, channel));
        }
    }

    /**
     * Exactly one route is accepted. A null device, a missing UUID, zero routes or more than one
     * route each log a warning, bump a counter metric, and return false.
     */
    private boolean isRemoteDeviceValid(Device remoteDevice) {
        if (remoteDevice == null) {
            Log.metric(null, "DEVICE_FROM_CONNECTION_NULL", Log.LogHandler.Metrics.COUNTER, 1.0d);
            Log.warning(TAG, "Remote device is null");
            return false;
        } else if (remoteDevice.getUuid() == null) {
            Log.metric(null, "DEVICE_FROM_CONNECTION_NO_UUID", Log.LogHandler.Metrics.COUNTER, 1.0d);
            Log.warning(TAG, "Remote device has no UUID");
            return false;
        } else if (remoteDevice.getRoutesSize() == 0) {
            Log.metric(null, "DEVICE_FROM_CONNECTION_NO_ROUTES", Log.LogHandler.Metrics.COUNTER, 1.0d);
            Log.warning(TAG, "Remote device has no routes :" + remoteDevice.getUuid());
            return false;
        } else if (remoteDevice.getRoutesSize() == 1) {
            return true;
        } else {
            Log.metric(null, "DEVICE_FROM_CONNECTION_MULTIPLE_ROUTES", Log.LogHandler.Metrics.COUNTER, 1.0d);
            Log.warning(TAG, "Remote device has multiple routes :" + WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(remoteDevice));
            return false;
        }
    }

    /**
     * Carries one device, its services hash, the chosen explorer and the channel into a worker
     * thread, then reports any services it obtains to the second manager.
     */
    private class ExchangeDeviceServicesRunnable implements Runnable {
        private final Explorer explorer;
        private final String servicesHash;
        private final Device remoteDevice;
        private final String channel;

        private ExchangeDeviceServicesRunnable(Device remoteDevice, Explorer explorer, String servicesHash, String channel) {
            this.explorer = explorer;
            this.remoteDevice = remoteDevice;
            this.servicesHash = servicesHash;
            this.channel = channel;
        }

        @Override
        public void run() {
            // Only one services exchange per device at a time.
            if (!DiscoveryManager.this.servicesExchangeInProgress.add(this.remoteDevice.getUuid())) {
                Log.info(TAG, "Services already being exchanged for :" + this.remoteDevice.getUuid());
                return;
            }
            try {
                // Tries to resolve services from the supplied hash against the store first. A full
                // exchange over the channel happens only when that returns null.
                DeviceServices deviceServices = DiscoveryUtil.servicesFoundWithHash(this.remoteDevice, this.servicesHash, DiscoveryManager.this.discoveryStore, DiscoveryManager.this, this.explorer, false);
                if (deviceServices == null) {
                    deviceServices = DiscoveryUtil.exchangeDeviceServices(this.remoteDevice, DiscoveryManager.this, this.channel, this.explorer, DiscoveryManager.this.discoveryStore);
                }
                if (deviceServices != null) {
                    // The explorer handed to the second manager is looked up again by channel and
                    // can differ from the explorer used for the exchange; the lookup returns null
                    // if no matching explorer exists.
                    DiscoveryManager.this.getDiscoveryManager2().devicesFound(DiscoveryManager.this.getIncomingConnectionExplorer(this.channel), deviceServices);
                }
            } finally {
                // The finally block releases the UUID even if the exchange throws; otherwise later
                // exchanges for that device would always be refused.
                DiscoveryManager.this.servicesExchangeInProgress.remove(this.remoteDevice.getUuid());
            }
        }
    }

    @Override
    public boolean deviceFound(Explorer explorer, Device d) {
        if (WhisperLinkUtil.isLocalDevice(d)) {
            Log.error(TAG, "Local device re-discovered again! This should not happen");
            return false;
        }
        List<Description> bridgeServicesToTransfer = null;
        // Looks for an already known device with the same CDS id among the devices returned by
        // getDevices(true).
        Device dup = WPDeviceUtil.findDeviceByCdsId(this.discoveryStore.getDevices(true), d.getCdsId());
        if (dup != null) {
            // Only a WhisperCast display duplicate is replaced. Any other duplicate is only
            // logged, and both entries stay in the store.
            if (dup.getDeviceType() != DeviceType.WHISPERCAST_DISPLAY.getValue()) {
                Log.debug(TAG, "Found CDS Duplicate that is not a WhisperCastDisplay! New Device=" + WhisperLinkUtil.getFormattedDeviceUuid(d) + " duplicate=" + WhisperLinkUtil.getFormattedDeviceUuid(dup));
            } else {
                Log.info(TAG, "Found duplicate WhisperCast device - removing and transferring services");
                // The duplicate's services are read before deviceLost removes it, so they can be
                // re-attached to the new device afterwards.
                bridgeServicesToTransfer = this.discoveryStore.getServices(dup.getUuid());
                deviceLost(explorer, dup);
            }
        }
        boolean updated = this.discoveryStore.addOrUpdateDevice(explorer, d);
        Log.info(TAG, "deviceFound(): uuid=" + WhisperLinkUtil.getFormattedDeviceUuid(d) + " explorer=" + explorer.getExplorerIdentifier() + " updated=" + updated);
        if (updated) {
            this.registrar.deviceFound(explorer, d);
            // The transfer happens only when the store accepted the new device. Each service goes
            // through serviceFound, which writes it to the store under the new device and notifies
            // the registrar.
            if (bridgeServicesToTransfer != null) {
                for (Description sd : bridgeServicesToTransfer) {
                    Log.debug(TAG, "service transferred: device=" + WhisperLinkUtil.getFormattedDeviceUuid(d) + ", service=" + sd.getSid());
                    serviceFound(explorer, sd, d);
                }
            }
        }
        return updated;
    }

    @Override
    public void deviceLost(Explorer explorer, Device d) {
        // Services are read before the removal so they can still be reported once the device is
        // gone.
        List<Description> services = this.discoveryStore.getServices(d.getUuid());
        boolean success = this.discoveryStore.removeDevice(explorer, d);
        Log.debug(TAG, "deviceLost(): uuid=" + WhisperLinkUtil.getFormattedDeviceUuid(d) + " explorer=" + explorer.getExplorerIdentifier() + " updated=" + success);
        // On a successful removal, each service loss is reported to the registrar before the
        // device loss itself.
        if (success) {
            if (services != null) {
                for (Description service : services) {
                    this.registrar.serviceLost(explorer, service, d);
                }
            }
            this.registrar.deviceLost(explorer, d);
        }
    }

    @Deprecated
    public void cancelSearch(String[] explorerIds) {
        cancelSearch(getListFromArray(explorerIds));
    }

    @Deprecated
    public void cancelSearch(List<String> explorerIds) {
        stopSearch(explorerIds);
    }

    /**
     * A null list means all available explorers. Every id is attempted before any error is raised,
     * and the ids that failed are reported together in one IllegalStateException.
     */
    public void stopSearch(List<String> rawExplorerIdList) throws IllegalStateException {
        Set<String> failedExplorers = cancelSearchAndGetFailedExplorers(getExplorerIdList(rawExplorerIdList));
        throwIfActionFailed(failedExplorers, "Stop search");
    }

    public void searchForDevices(Description filterDescription, String explorerId, boolean filterByLocalAccount) {
        // Arrays.asList on a null id yields a one-element list containing null, not a null list.
        // That null id is not expanded to all explorers; it is looked up, found missing and
        // reported as failed.
        startSearch(filterDescription, Arrays.asList(explorerId), filterByLocalAccount);
    }

    @Deprecated
    public void makeDiscoverable(int timeoutSecs, List<String> explorerIds) {
        startDiscoverable(timeoutSecs, explorerIds);
    }

    /**
     * Failures follow the same pattern as stopSearch: every id is tried, and then one exception
     * lists those that failed.
     */
    public void startDiscoverable(int timeoutSecs, List<String> rawExplorerIdList) throws IllegalStateException {
        Set<String> failedExplorers = makeDiscoverableAndGetFailedExplorers(getExplorerIdList(rawExplorerIdList));
        throwIfActionFailed(failedExplorers, "Start discoverable");
    }

    @Deprecated
    public void makeNotDiscoverable(List<String> explorerIds) {
        stopDiscoverable(explorerIds);
    }

    public void stopDiscoverable(List<String> rawExplorerIdList) throws IllegalStateException {
        Set<String> failedExplorers = makeNotDiscoverableAndGetFailedExplorers(getExplorerIdList(rawExplorerIdList));
        throwIfActionFailed(failedExplorers, "Stop discoverable");
    }

    @Deprecated
    public void searchForDevices(Description filterDescription, String[] explorerIds, boolean filterByLocalAccount) {
        Log.debug(TAG, "searching for devices");
        startSearch(filterDescription, getListFromArray(explorerIds), filterByLocalAccount);
    }

    public void startSearch(Description filterDescription, List<String> rawExplorerIdList, boolean filterByLocalAccount) throws IllegalStateException {
        Set<String> failedExplorers = searchForDevicesAndGetFailedExplorers(getExplorerIdList(rawExplorerIdList), filterByLocalAccount);
        throwIfActionFailed(failedExplorers, "Start search");
    }

    /**
     * Clears external devices from the store first, then clears each explorer's own discovered
     * cache. Ids that no longer resolve to an explorer are skipped.
     */
    public void clearExternalDevices() {
        Log.debug(TAG, "clearExternalDevices()");
        this.discoveryStore.clearExternalDevices();
        for (String explorerId : getAvailableExplorers()) {
            Explorer e = getExplorerById(explorerId);
            if (e != null) {
                e.clearDiscoveredCache();
            }
        }
    }

    /**
     * The second manager re-announces first, and its exceptions are not caught here. Each
     * explorer's failure is logged and the loop continues with the next explorer.
     */
    public void reAnnounceDiscoveryRecords(boolean addRecords) {
        ServiceUpdate update = this.registrar.getCachedServiceUpdates().getCachedServices();
        Log.debug(TAG, "reAnnounceDiscoveryRecords() update=" + update);
        this.discoveryManager2.reAnnounceDiscoveryRecords();
        for (Explorer explorer : getExplorers()) {
            try {
                explorer.reAnnounceDiscoveryRecords(update, addRecords);
            } catch (Exception e) {
                Log.error(TAG, "Explorer " + (explorer != null ? explorer.getExplorerIdentifier() : "null") + " failed adding discovery record for " + (update != null ? update.addedServices : null), e);
            }
        }
    }

    public void registerDiscoveryRecord(Description description) {
        // A null description is ignored. Each explorer gets its own try block, so one failure does
        // not stop the records from reaching the others.
        if (description != null) {
            for (Explorer explorer : getExplorers()) {
                Log.debug(TAG, "adding discovery record=" + description.sid + ", explorer=" + explorer.getExplorerIdentifier());
                try {
                    explorer.addDiscoveryRecord(description);
                } catch (Exception e) {
                    Log.error(TAG, "Explorer " + (explorer != null ? explorer.getExplorerIdentifier() : "null") + " failed adding discovery record for " + description, e);
                }
            }
        }
    }

    /**
     * Unlike registration, exceptions are not caught here, so one that propagates leaves the
     * remaining explorers unvisited.
     */
    public void unregisterDiscoveryRecord(Description description) {
        if (description != null) {
            for (Explorer explorer : getExplorers()) {
                Log.info(TAG, "removing discovery record=" + description.sid + ", explorer=" + explorer.getExplorerIdentifier());
                explorer.removeDiscoveryRecord(description);
            }
        }
    }

    /**
     * An empty or null sid returns the input list object itself rather than a filtered copy.
     * Otherwise, only devices whose registrar services contain the sid are kept, in their original
     * order.
     */
    public List<Device> getDevicesWithService(List<Device> devices, String serviceSid) {
        if (StringUtil.isEmpty(serviceSid)) {
            return devices;
        }
        List<Device> response = new ArrayList<>(devices.size());
        for (Device d : devices) {
            if (WhisperLinkUtil.containsService(this.registrar.getServicesByDevice(d), serviceSid)) {
                response.add(d);
            }
        }
        return response;
    }

    public List<String> getAvailableExplorers() {
        Collection<Explorer> all = getExplorers();
        List<String> explorerIds = new ArrayList<>(all.size());
        for (Explorer e : all) {
            explorerIds.add(e.getExplorerIdentifier());
        }
        return explorerIds;
    }

    @Override
    public void serviceFound(Explorer explorer, Description sd, Device d) {
        this.discoveryStore.addOrUpdateService(sd, d);
        this.registrar.serviceFound(explorer, sd, d);
    }

    @Override
    public void serviceLost(Explorer explorer, Description sd, Device d) {
        Log.debug(TAG, "serviceLost: device=" + d.getUuid() + ", service=" + sd.getSid() + ", explorer=" + explorer.getExplorerIdentifier());
        boolean success = this.discoveryStore.removeService(d.getUuid(), sd.getSid());
        if (success) {
            this.registrar.serviceLost(explorer, sd, d);
        }
    }

    @Override
    public void onNetworkEvent(NetworkStateSnapshot args) {
        Log.debug(TAG, "onNetworkEvent " + args.toString());
        Set<String> transportIds = new HashSet<>();
        Collection<Explorer> explorers = getExplorers();
        this.discoveryManager2.onNetworkEvent(args);
        for (Explorer explorer : explorers) {
            explorer.onNetworkEvent(args);
            if (!args.isNetworkConnected(explorer.getTransportIdentifier())) {
                transportIds.add(explorer.getTransportIdentifier());
            }
        }
        for (String transportId : transportIds) {
            this.connectivityVerifier.clear(transportId);
        }
    }

    @Override
    public Device getDevice(String uuid) throws TException {
        return this.discoveryStore.getDevice(uuid, true);
    }

    public Device getDisabledDevice(String uuid) {
        return this.discoveryStore.getDisabledDevice(uuid);
    }

    @Override
    public DiscoveryStore getDiscoveryStore() {
        return this.discoveryStore;
    }

    @Override
    public DiscoveryManager2 getDiscoveryManager2() {
        return this.discoveryManager2;
    }

    @Override
    public void uuidLost(String uuid) {
        this.discoveryManager2.uuidLost(uuid);
        for (Explorer explorer : getExplorers()) {
            explorer.uuidLost(uuid);
        }
    }

    @Override
    public CachedServiceUpdates getCachedServiceUpdates() {
        return this.registrar.getCachedServiceUpdates();
    }

    public void verifyConnectivity(List<Device> devices) {
        this.connectivityVerifier.checkConnectivity(devices);
    }

    /**
     * The channel must not be null, since equals is called on it. Explorers are matched by exact
     * transport identifier.
     */
    public Set<Explorer> getExplorersByTransport(String channel) {
        Collection<Explorer> explorers = getExplorers();
        Set<Explorer> explorersWithChannel = new HashSet<>(explorers.size() * 2);
        for (Explorer explorer : explorers) {
            if (channel.equals(explorer.getTransportIdentifier())) {
                explorersWithChannel.add(explorer);
            }
        }
        return explorersWithChannel;
    }

    /**
     * Returns the first explorer that is both an IncomingConnectionExplorer and on the given
     * transport, or null when none matches.
     */
    private IncomingConnectionExplorer getIncomingConnectionExplorer(String channel) {
        for (Explorer explorer : getExplorers()) {
            if ((explorer instanceof IncomingConnectionExplorer) && explorer.getTransportIdentifier().equals(channel)) {
                return (IncomingConnectionExplorer) explorer;
            }
        }
        return null;
    }

    /**
     * Every Throwable, Errors included, is caught and logged at debug level, so stop() continues
     * with the other explorers.
     */
    private void stopExplorerSafely(Explorer explorer, boolean internalRestart) {
        if (explorer != null) {
            try {
                explorer.stop(internalRestart);
            } catch (Throwable e) {
                Log.debug(TAG, "Fail to stop the explorer", e);
            }
        }
    }

    /**
     * Unknown ids and explorers whose search throws are both recorded. For a throwing explorer the
     * id recorded is the explorer's own identifier, not the requested string.
     */
    private Set<String> searchForDevicesAndGetFailedExplorers(List<String> explorerIdList, boolean filterByLocalAccount) {
        Set<String> failedExplorers = new HashSet<>();
        for (String explorerId : explorerIdList) {
            Explorer explorer = getExplorerById(explorerId);
            if (explorer != null) {
                try {
                    explorer.search(filterByLocalAccount);
                } catch (Throwable e) {
                    Log.debug(TAG, "Fail to search on explorer, explorer id=" + explorer.getExplorerIdentifier());
                    failedExplorers.add(explorer.getExplorerIdentifier());
                }
            } else {
                failedExplorers.add(explorerId);
            }
        }
        return failedExplorers;
    }

    /**
     * Like the search helper, it records unknown ids and explorers that throw, but it records the
     * requested id string in both cases.
     */
    private Set<String> cancelSearchAndGetFailedExplorers(List<String> explorerIdList) {
        Set<String> failedExplorers = new HashSet<>();
        for (String explorerId : explorerIdList) {
            Explorer explorer = getExplorerById(explorerId);
            if (explorer != null) {
                try {
                    explorer.stopSearch();
                } catch (Throwable e) {
                    Log.debug(TAG, "Failed to mark discoverable for explorer, explore id=" + explorerId, e);
                    failedExplorers.add(explorerId);
                }
            } else {
                failedExplorers.add(explorerId);
            }
        }
        return failedExplorers;
    }

    private Set<String> makeDiscoverableAndGetFailedExplorers(List<String> explorerIdList) {
        return changeDiscoverabilityByExplorerIds(explorerIdList, true);
    }

    private Set<String> makeNotDiscoverableAndGetFailedExplorers(List<String> explorerIdList) {
        return changeDiscoverabilityByExplorerIds(explorerIdList, false);
    }

    /**
     * One loop serves both directions; the flag picks makeDiscoverable or stopDiscoverable, and
     * unknown ids or throwing explorers are added to the failure set.
     */
    private Set<String> changeDiscoverabilityByExplorerIds(List<String> explorerIdList, boolean toDiscoverable) {
        Set<String> failedExplorers = new HashSet<>();
        for (String explorerId : explorerIdList) {
            Explorer explorer = getExplorerById(explorerId);
            if (explorer != null) {
                try {
                    if (toDiscoverable) {
                        explorer.makeDiscoverable();
                    } else {
                        explorer.stopDiscoverable();
                    }
                } catch (Throwable e) {
                    Log.debug(TAG, "Failed to mark discoverable for explorer, explore id=" + explorerId, e);
                    failedExplorers.add(explorerId);
                }
            } else {
                failedExplorers.add(explorerId);
            }
        }
        return failedExplorers;
    }

    /**
     * Only null is expanded to all available explorers. An empty list is passed through, so the
     * action touches no explorer and raises no exception.
     */
    private List<String> getExplorerIdList(List<String> rawExplorerIdList) {
        if (rawExplorerIdList == null) {
            return getAvailableExplorers();
        }
        return rawExplorerIdList;
    }

    /**
     * A null array stays null, which getExplorerIdList later treats as all explorers.
     */
    private List<String> getListFromArray(String[] explorerIds) {
        return explorerIds == null ? null : Arrays.asList(explorerIds);
    }

    /**
     * Throws only for a non-empty set. The message names the operation and lists the failed ids.
     */
    private void throwIfActionFailed(Set<String> failedExplorers, String operation) {
        if (!failedExplorers.isEmpty()) {
            throw new IllegalStateException(operation + " failed on explorers, explorers ids=" + failedExplorers);
        }
    }
}
