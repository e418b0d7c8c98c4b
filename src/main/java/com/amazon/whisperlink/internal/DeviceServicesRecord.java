package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents a device and the services that device exports.
 * 
 */
public class DeviceServicesRecord {

    /**
     * Tag passed to Log for every debug message from this class.
     */
    private static final String TAG = "DeviceServicesRecord";

    /**
     * Services hosted on the device, keyed by service id; a later description with the same id
     * replaces the earlier one.
     */
    private final Map<String, Description> servicesMap;
    private Device device;
    /**
     * Explorer id to enabled flag. Disabling stores FALSE and never removes the entry, so the key
     * set holds every explorer that ever reported the device.
     */
    private final Map<String, Boolean> enabledExplorers;

    // Per-explorer devices holding the inet routes reported by each explorer.
    // The main device is stored without routes; the inet route of the
    // highest priority explorer is added when the device is fetched.
    private Map<String, Device> inetExplorerDevices;
    /**
     * Explorer ids in inet route priority order, highest first. Only ids placed here by
     * initializeInetExplorersPriority can ever supply the inet route.
     */
    private LinkedList<String> inetExplorersPriority;

    /**
     * Creates a new, empty services record with the specified device.
     */
    public DeviceServicesRecord(Device device) {
        this(device, null);
    }

    /**
     * Creates a new services record with the specified device and service.
     */
    public DeviceServicesRecord(Device device, Description service) {
        // A null device leaves the field null until setDevice is called.
        if (device != null) {
            // Storing without ANY routes to engage overall routing strategy
            // based on explorers
            this.device = new Device(device);
            this.device.routes = null;
        }
        servicesMap = new HashMap<String, Description>();
        if (service != null) {
            servicesMap.put(service.getSid(), service);
        }
        enabledExplorers = new HashMap<String, Boolean>();

        inetExplorerDevices = new HashMap<String, Device>();
        inetExplorersPriority = new LinkedList<String>();
        initializeInetExplorersPriority();
    }

    // Returns the device holding the routes of the given explorer, creating it
    // on first use
    private synchronized Device getInetExplorerDevice(final String explorerId) {
        Device d = inetExplorerDevices.get(explorerId);
        if (d == null) {
            d = new Device();
            inetExplorerDevices.put(explorerId, d);
        }
        return d;
    }

    public synchronized Device getDevice() {
        return getConsolidatedRouteDevice();
    }

    /**
     * After both addFirst calls the order is mdns, then tclocal.
     */
    private synchronized void initializeInetExplorersPriority() {
        inetExplorersPriority.clear();
        inetExplorersPriority.addFirst("tclocal");
        inetExplorersPriority.addFirst("mdns");
    }

    /**
     * Ids not already in the list are ignored, so an unknown explorer is never given priority.
     */
    private synchronized void assignInetExplorerHighestPriority(final String explorerId) {
        boolean idWasInList = inetExplorersPriority.remove(explorerId);
        if (idWasInList) {
            inetExplorersPriority.addFirst(explorerId);
        }
    }

    /**
     * Returns the first id in priority order that is also in explorerIds, or null if none is.
     */
    private synchronized String getHighestPriorityInetExplorerInSet(
            final Set<String> explorerIds) {
        for (String inetExplorerId : inetExplorersPriority) {
            if (explorerIds.contains(inetExplorerId)) {
                return inetExplorerId;
            }
        }

        return null;
    }

    // Copy of the device with the inet route of the highest priority explorer,
    // preferring enabled explorers over all explorers ever reported
    private synchronized Device getConsolidatedRouteDevice() {
        // Add the only route that we need to keep
        String transportId = "inet";
        // Works on a deep copy so the added route never lands in the stored device.
        Device sd = device.deepCopy();

        // Identify the most appropriate explorer with route to add to device
        Set<String> activeExplorers = getEnabledExplorerIds();

        String explorerId = getHighestPriorityInetExplorerInSet(activeExplorers);
        // No enabled explorer is in the priority list, so fall back to disabled ones. This keeps
        // the last known inet route on the device.
        if (explorerId == null) {
            Set<String> allExplorersEverReported = enabledExplorers.keySet();
            explorerId = getHighestPriorityInetExplorerInSet(allExplorersEverReported);
        }

        if (explorerId != null) {
            Route route = getDeviceRoute(getInetExplorerDevice(explorerId), transportId);
            sd.putToRoutes(transportId, route);
        }

        return sd;
    }

    /**
     * Returns null for a null device, a device without routes, or a missing transport.
     */
    private Route getDeviceRoute(Device device, String transportId) {
        if (device == null) {
            return null;
        }
        Map<String, Route> routes = device.routes;
        if (routes == null || routes.size() == 0) {
            return null;
        }
        return routes.get(transportId);
    }

    /**
     * Gets the description for the current device.
     */
    public synchronized Device getDevice(boolean enabledOnly) {
        // Add the only route that we need to keep
        Device sd = getConsolidatedRouteDevice();

        if (isEnabled() && enabledOnly) {
            return getDeviceWithEnabledRoutes(sd);
        }

        return (enabledOnly == false ? sd : null);
    }

    /**
     * A disabled device is returned whole. For an enabled device, only routes of transports that
     * no enabled explorer supports are kept.
     */
    public synchronized Device getDisabledDevice() {
        // Add the only route that we need to keep
        Device sd = getConsolidatedRouteDevice();

        if (!isEnabled()) {
            return sd;
        }
        return getDeviceWithDisabledRoutes(sd);
    }

    /**
     * Sets the description of the current device.
     * 
     * @param device
     *            The description for this device.
     */
    public synchronized void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Determines if this description includes the specified service.
     * 
     * @param sid
     *            The service identifier.
     * @return <code>true</code> if this record includes the specified service,
     *         <code>false</code> otherwise.
     */
    public synchronized boolean hasService(String sid) {
        if (StringUtil.isEmpty(sid))
            return false;
        return servicesMap.containsKey(sid);
    }

    public synchronized boolean hasService(boolean enabled, String sid) {
        if (StringUtil.isEmpty(sid))
            return false;
        // True only if the service is present and the device's enabled state equals enabled.
        return (servicesMap.containsKey(sid) && isEnabled() == enabled);
    }

    /**
     * Updates the service's description that is hosted on this device.
     * 
     * @param service
     *            The description for this service.
     * @return <code>true</code> if this service has changed from whats in the
     *         map, <code>false</code> otherwise.
     */
    public synchronized boolean updateService(Description service) {
        String sid = service.getSid();
        if (servicesMap.containsKey(sid)) {
            final Description oldService = servicesMap.get(sid);
            if (!oldService.equals(service)) {
                servicesMap.put(sid, service);
                return true;
            }
        } else {
            servicesMap.put(sid, service);
            return true;
        }
        return false;
    }

    /**
     * Removes a service.
     * 
     * @param sid
     *            the service uuid
     * @return true if the service was present and has been removed
     */
    public synchronized boolean removeService(String sid) {
        if (servicesMap.containsKey(sid)) {
            servicesMap.remove(sid);
            return true;
        }

        return false;
    }

    /**
     * Marks the explorer as enabled for this device and merges the device
     * information and routes it reported.
     * 
     * @return true if the explorer was newly enabled or the device changed
     */
    public synchronized boolean updateDevice(Explorer e, Device d) {
        boolean isDiscovered = setEnabledExplorer(e.getExplorerIdentifier(), Boolean.TRUE);

        // Passing this record sends inet routes into the explorer's own device instead of the main
        // device.
        DeviceChangedResult result = hasDeviceChangedInternal(e, this.device, d, this);

        // Assign priority to the explorer to add the route to device
        if (isDiscovered && result.inetRouteDiscovered && !isCloudLocalDiscovery(e, "inet"))
            assignInetExplorerHighestPriority(e.getExplorerIdentifier());
        return (isDiscovered || result.hasDeviceChanged);
    }

    /**
     * With no record, routes for every transport, inet included, are compared against
     * cachedDevice.
     */
    public static boolean hasDeviceChanged(Explorer e, Device cachedDevice, Device updateDevice) {
        DeviceChangedResult r = hasDeviceChangedInternal(e, cachedDevice, updateDevice, null);
        return r.hasDeviceChanged;
    }
    /**
     * Carries two results out of hasDeviceChangedInternal: whether anything changed, and whether
     * the update came through an inet explorer.
     */
    private static class DeviceChangedResult {
        boolean hasDeviceChanged;
        boolean inetRouteDiscovered;

        public DeviceChangedResult(boolean hasDeviceChanged, boolean inetRouteDiscovered) {
            this.hasDeviceChanged = hasDeviceChanged;
            this.inetRouteDiscovered = inetRouteDiscovered;
        }

    }
 
    private static DeviceChangedResult hasDeviceChangedInternal(Explorer e, Device cachedDevice,
            Device updateDevice, DeviceServicesRecord r) {
        // If either device is null, no change is reported.
        if ((updateDevice != null) && (cachedDevice != null)) {
            boolean dInfoChanged = WPDeviceUtil.updateDeviceInfo(cachedDevice, updateDevice);

            String tid = e.getTransportIdentifier();
            boolean routesChanged = false;
            boolean inetRouteDiscovered = false;
            // inetRouteDiscovered marks that the update arrived over inet. It is set even when the
            // route did not change.
            if (r != null && "inet".equals(tid)) {
                inetRouteDiscovered = true;
                String explorerId = e.getExplorerIdentifier();
                Device d = r.getInetExplorerDevice(explorerId);
                routesChanged |= WPDeviceUtil.updateDeviceRoutes(d, updateDevice, tid, true);
            } else {
                routesChanged |= WPDeviceUtil.updateDeviceRoutes(cachedDevice, updateDevice, tid,
                        true);
            }

            boolean hasDeviceChanged = dInfoChanged || routesChanged;
            return new DeviceChangedResult(hasDeviceChanged, inetRouteDiscovered);
        }
        return new DeviceChangedResult(false, false);
    }

    /**
     * Marks the explorer as disabled for this device, together with any inet
     * explorers that reported the same route.
     * 
     * @param e
     *            The explorer.
     * @return <code>true</code> if the explorer was enabled for this device,
     *         <code>false</code> otherwise.
     */
    public synchronized boolean removeDevice(Explorer e) {
        String explorerId = e.getExplorerIdentifier();
        if (!enabledExplorers.containsKey(explorerId)) {
            return false;
        }
        boolean isEnabled = enabledExplorers.get(explorerId);
        if (!isEnabled) {
            return false;
        }
        enabledExplorers.put(explorerId, Boolean.FALSE);

        // Look for inetExplorers with matching routes
        if (inetExplorerDevices.containsKey(explorerId)) {
            Device associatedDevice = inetExplorerDevices.get(explorerId);
            removeInetExplorersWithMatchingRoute(associatedDevice);
        }

        return true;
    }

    // Disables every inet explorer whose inet route matches the one of
    // associatedDevice
    public synchronized void removeInetExplorersWithMatchingRoute(Device associatedDevice) {
        String transportId = "inet";
        // Returns without doing anything while the main device is null.
        if (device == null) {
            return;
        }

        Route dr = getDeviceRoute(associatedDevice, transportId);
        for (Map.Entry<String, Device> deviceEntry : inetExplorerDevices.entrySet()) {
            Route r = getDeviceRoute(deviceEntry.getValue(), transportId);
            if (!areRoutesDifferent(dr, r)) {
                enabledExplorers.put(deviceEntry.getKey(), Boolean.FALSE);
            }
        }
    }

    /**
     * Determines if the current device is enabled (reachable).
     * 
     * @return <code>true</code> if the device is enabled, <code>false</code>
     *         otherwise.
     */
    public synchronized boolean isEnabled() {
        // The local device always counts as enabled, whatever its explorers report.
        if (WhisperLinkUtil.isLocalDevice(device)) {
            return true;
        }
        for (String explorerId : enabledExplorers.keySet()) {
            Boolean isExplorerEnabled = enabledExplorers.get(explorerId);
            if (isExplorerEnabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the services for the current device.
     * 
     * @return A collection of services for the current device.
     */
    public synchronized List<Description> getServices() {
        // Returns a new list, so later changes to the map do not affect it. The descriptions
        // themselves are shared.
        List<Description> ret = new ArrayList<Description>();
        ret.addAll(servicesMap.values());
        return ret;
    }

    /**
     * Gets the description for the specified service.
     * 
     * @param sid
     *            The unique identifier of the service.
     * @return The description for the specified service, or <code>null</code>
     *         if the service is not found.
     */
    public synchronized Description getService(String sid) {
        return servicesMap.get(sid);
    }

    /**
     * Gets the description for the specified service if the device's enabled
     * state matches the given one, <code>null</code> otherwise.
     */
    public synchronized Description getService(boolean enabled, String sid) {
        return (isEnabled() == enabled ? servicesMap.get(sid) : null);
    }

    /**
     * Gets all the services for the current device that are made public.
     * 
     * @param enabled
     *            services should only be returned if enabled device.
     * @return A collection of public services.
     */
    public synchronized List<Description> getPublicServices(boolean enabled) {
        List<Description> ret = new ArrayList<Description>();
        // An enabled state different from enabled yields an empty list.
        if (isEnabled() != enabled) {
            return ret;
        }
        // On the local device only public services are listed. For any other device every stored
        // description is returned.
        if (WhisperLinkUtil.isLocalDevice(device)) {
            for (Description service : servicesMap.values()) {
                if (WhisperLinkUtil.isService(service)
                        && WhisperLinkUtil.isServicePublic(service.getAccessLevel())) {
                    ret.add(service);
                }
            }
        } else {
            ret.addAll(servicesMap.values());
        }
        return ret;
    }

    /**
     * Acts only when the flag actually changes, and returns true only then. enabled must not be null.
     */
    private synchronized boolean setEnabledExplorer(String explorerId, Boolean enabled) {
        if (isExplorerEnabled(explorerId) != enabled) {
            // One put changes at most one member of the set, so comparing sizes before and after
            // detects a change.
            SortedSet<String> localRouteExplorersBefore = getEnabledExplorersDiscoveringRoute("inet");
            enabledExplorers.put(explorerId, enabled);
            // A metric failure is only logged. The flag stays updated and the method still returns
            // true.
            try {
                if (enabled && getSupportedTransports(explorerId).contains("inet")) {
                    writeLocalDiscoveryMetric(explorerId);
                }
                SortedSet<String> localRouteExplorersAfter = getEnabledExplorersDiscoveringRoute("inet");
                if (localRouteExplorersBefore.size() != localRouteExplorersAfter.size()) {
                    writeLocalExplorerSetMetric(localRouteExplorersAfter);
                }
            } catch (Exception e) {
                Log.debug(TAG, "Caught error when generating ", e);
            }
            return true;
        }
        return false;
    }

    private void writeLocalDiscoveryMetric(String explorerId) {
        String localDiscoveryMetricName = getLocalDiscoveryMetricName(explorerId);
        Log.metric(null, localDiscoveryMetricName, Log.LogHandler.Metrics.COUNTER, 1.0);
    }

    String getLocalDiscoveryMetricName(String explorerId) {
        // For example, "mdns" gives "INET_DISCOVERY_mdns".
        return String.format("%s%s", "INET_DISCOVERY_", explorerId);
    }

    private void writeLocalExplorerSetMetric(SortedSet<String> enabledLocalExplorerIds) {
        String localExplorerSetMetricName = getLocalExplorerSetMetricName(enabledLocalExplorerIds);
        Log.metric(null, localExplorerSetMetricName, Log.LogHandler.Metrics.COUNTER, 1.0);
    }

    /**
     * The metric should contain what explorers are active and also if we expect
     * them to find the same route.
     * 
     * @param enabledLocalExplorerIds
     *            the enabled explorers discovering the inet route
     * @return the correctly formatted event name for this set based on the
     *         current explorers
     */
    String getLocalExplorerSetMetricName(SortedSet<String> enabledLocalExplorerIds) {
        StringBuilder setSb = new StringBuilder();
        if (enabledLocalExplorerIds.size() == 0) {
            setSb.append("NONE");
        } else {
            for (String enabledExplorerId : enabledLocalExplorerIds) {
                setSb.append(enabledExplorerId);
                setSb.append("_");
            }
        }
        StringBuilder uniquenessSb = new StringBuilder();
        if (enabledLocalExplorerIds.size() == 0) {
            uniquenessSb.append("NONE");
        } else {
            Route[] localRoutesArray = new Route[enabledLocalExplorerIds.size()];
            int i = 0;
            for (String enabledExplorerId : enabledLocalExplorerIds) {
                // getInetExplorerDevice creates an empty per-explorer device for an id that has
                // none yet.
                localRoutesArray[i] = getDeviceRoute(getInetExplorerDevice(enabledExplorerId), "inet");
                i++;
            }
            int[] firstAppearanceOfRoute = new int[enabledLocalExplorerIds.size()];
            for (int explorerIndex = 0; explorerIndex < firstAppearanceOfRoute.length; explorerIndex++) {
                firstAppearanceOfRoute[explorerIndex] = explorerIndex;
                boolean foundMatchingRoute = false;
                // The scan stops at the lowest earlier index with an equal route. For example,
                // routes A, B, A give "0.1.0".
                for (int previousExplorerIndex = 0; previousExplorerIndex < explorerIndex
                        && !foundMatchingRoute; previousExplorerIndex++) {
                    if (!areRoutesDifferent(localRoutesArray[explorerIndex],
                            localRoutesArray[previousExplorerIndex])) {
                        foundMatchingRoute = true;
                        firstAppearanceOfRoute[explorerIndex] = previousExplorerIndex;
                    }
                }
                if (explorerIndex != 0) {
                    uniquenessSb.append(".");
                }
                uniquenessSb.append(firstAppearanceOfRoute[explorerIndex]);
            }
        }
        return String.format("%s%s%s", "INET_EXPLORERS_", setSb.toString(),
                uniquenessSb.toString());
    }

    public synchronized boolean isExplorerEnabled(String explorerId) {
        // An explorer that has never been seen counts as disabled.
        Boolean active = Boolean.FALSE;
        if (enabledExplorers.containsKey(explorerId)) {
            active = enabledExplorers.get(explorerId);
        }
        return active.booleanValue();
    }

    /**
     * Gives the explorer's single transport id, or an empty list if the platform does not know the
     * explorer.
     */
    private List<String> getSupportedTransports(String explorerId) {
        Explorer explorer = getPlatformCoreManager().getExplorer(explorerId);
        if (explorer == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>();
        result.add(explorer.getTransportIdentifier());
        return result;
    }

    private Device getDeviceWithDisabledRoutes(Device sd) {
        Set<String> enabledTransports = getEnabledTransports();
        for (String enabledTransport : enabledTransports) {
            sd.getRoutes().remove(enabledTransport);
        }
        return sd;
    }

    private Device getDeviceWithEnabledRoutes(Device sd) {
        if (sd.getRoutesSize() == 0) {
            Log.debug(TAG, WhisperLinkUtil.getFormattedDeviceUuid(device)
                    + " is enabled but it does not have any routes.");
            return sd;
        }
        Map<String, Route> routes = sd.getRoutes();
        // iterate routes and remove the ones of disabled transports
        Set<String> enabledTransports = getEnabledTransports();
        // Removal goes through the iterator so that iterating the map does not fail while entries
        // are removed.
        for (Iterator<Map.Entry<String, Route>> iterator = routes.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry<String, Route> routeEntry = iterator.next();
            // only send routes from active discoverers.
            if (!enabledTransports.contains(routeEntry.getKey())) {
                iterator.remove();
            }
        }
        return sd;
    }

    private Set<String> getEnabledTransports() {
        Set<String> enabledTransports = new HashSet<String>();
        for (String enabledExplorerId : enabledExplorers.keySet()) {
            if (enabledExplorers.get(enabledExplorerId)) {
                enabledTransports.addAll(getSupportedTransports(enabledExplorerId));
            }
        }
        return enabledTransports;
    }

    private Set<String> getEnabledExplorerIds() {
        Set<String> enabledExplorerIds = new HashSet<String>(enabledExplorers.keySet().size());
        for (String explorerId : enabledExplorers.keySet()) {
            if (enabledExplorers.get(explorerId)) {
                enabledExplorerIds.add(explorerId);
            }
        }
        return enabledExplorerIds;
    }

    /**
     * @param transportId
     *            the id of the transport
     * @return a collection of enabled explorerIds in alphabetical order who
     *         directly discover this route
     */
    private SortedSet<String> getEnabledExplorersDiscoveringRoute(String transportId) {
        Set<String> enabledExplorerIds = getEnabledExplorerIds();
        SortedSet<String> enabledExplorersFindingRoute = new TreeSet<String>();
        for (String explorerId : enabledExplorerIds) {
            List<String> supportedTransports = getSupportedTransports(explorerId);
            if (supportedTransports.contains(transportId)) {
                enabledExplorersFindingRoute.add(explorerId);
            }
        }
        return enabledExplorersFindingRoute;
    }

    /**
     * Package-private and non-final, so a subclass in this package can supply a different
     * platform.
     */
    PlatformCoreManager getPlatformCoreManager() {
        return PlatformCoreManager.getPlatform();
    }

    /**
     * True only for the tclocal explorer reporting the inet transport.
     */
    private static boolean isCloudLocalDiscovery(Explorer e, String transportId) {
        return "tclocal".equals(e.getExplorerIdentifier())
                && "inet".equals(transportId);
    }

    /**
     * A change reported by WPDeviceUtil.updateRoute counts as a difference. r1 is copied so it
     * stays untouched. Two null routes are equal.
     */
    private static boolean areRoutesDifferent(Route r1, Route r2) {
        if (r1 == null) {
            return (r2 != null && WPDeviceUtil.updateRoute(new Route(), r2));
        }
        return WPDeviceUtil.updateRoute(r1.deepCopy(), r2);
    }

    public synchronized Device getDeviceAndAllExplorerRoutes() {
        Device sd = device.deepCopy();
        Map<String, Route> routes = new HashMap<String, Route>();

        // Each explorer's routes go under the explorer id, not the transport id, so only one route
        // per explorer survives.
        for (Map.Entry<String, Device> inetExplorerEntry : inetExplorerDevices.entrySet()) {
            Device inetDevice = inetExplorerEntry.getValue();
            Map<String, Route> inetDeviceRoutes = inetDevice.getRoutes();
            if (inetDeviceRoutes != null) {
                for (Map.Entry<String, Route> inetRouteEntry : inetDeviceRoutes.entrySet()) {
                    routes.put(inetExplorerEntry.getKey(), inetRouteEntry.getValue());
                }
            }
        }
        // The main device's routes are added last, keyed by transport id, and win on any key
        // clash.
        Map<String, Route> deviceRoutes = device.getRoutes();
        if (deviceRoutes != null) {
            for (Map.Entry<String, Route> deviceRouteEntry : deviceRoutes.entrySet()) {
                routes.put(deviceRouteEntry.getKey(), deviceRouteEntry.getValue());
            }
        }
        sd.setRoutes(routes);
        return sd;
    }

}
