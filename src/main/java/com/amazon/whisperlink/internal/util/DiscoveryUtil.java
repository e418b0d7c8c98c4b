/*
 * Runs the service-exchange half of discovery and turns its results into callbacks on a
 * DescriptionProvider. It connects directly to a remote device's DeviceManager over one route and
 * sends the local device and its registered services. It receives the remote's in return and
 * reports serviceFound, serviceLost, deviceFound and deviceLost. The route-based overloads wrap a
 * bare Route in a stub Device first, exchangeDeviceServices adds retries and DiscoveryStore
 * bookkeeping, and servicesFoundWithHash avoids the network by resolving a service hash from the
 * store. Route checks decide which known devices a given explorer may declare lost.
 */
package com.amazon.whisperlink.internal.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import org.apache.thrift.TException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiscoveryUtil {
    private static final String TAG = "DiscoveryUtil";
    /**
     * Number of exchange attempts exchangeDeviceServices makes, back to back with no pause between
     * them, before it reports the device lost.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Returns true only when the exchange over the given route yields a non-null DeviceServices;
     * any failure, including a connection error, gives false.
     */
    public static boolean exchangeServices(String id, Route route, Explorer explorer) {
        return exchangeServices(id, createStubDevice(id, route), explorer);
    }

    /**
     * Returns the whole DeviceServices from the exchange, or null on failure; the stub device
     * carries only the one route keyed by id.
     */
    public static DeviceServices exchangeServicesAndGetUuid(String id, Route route, Explorer explorer) {
        return exchangeServicesAndGetDeviceServices(id, createStubDevice(id, route), explorer);
    }

    /**
     * The connection goes over the route stored under the explorer's transport identifier, so
     * remote needs a route under that key. Any exception yields null. The connection is closed and
     * the end perf marker logged on every path, including that early return from the catch block.
     */
    public static DeviceServices exchangeServicesAndGetDeviceServices(String id, Device remote, Explorer explorer) {
        Log.perf("DiscoveryUtil", "ExchangeServices_" + explorer.getExplorerIdentifier(), "Perf Logging", Log.LogHandler.PerfIndicator.START);
        Connection<DeviceManager.Iface, DeviceManager.Client> connection = null;
        DeviceServices deviceServices = null;
        try {
            connection = WhisperLinkUtil.getDeviceManagerServiceConnection(remote);
            DeviceManager.Iface deviceManager = connection.connect(new ConnectionOptions.Builder().communicationChannels("FILTERED_CHANNELS").directConnectionRoute(remote.getRoutes().get(explorer.getTransportIdentifier())).build());
            Device localDevice = WhisperLinkUtil.getLocalDevice(false);
            Map<String, Route> localRoutes = localDevice.getRoutes();
            // The cloud route is not shared with the remote device
            if (localRoutes.containsKey("cloud")) {
                Log.debug(TAG, "Stripping Tcomm Route");
                localRoutes.remove("cloud");
                localDevice.setRoutes(localRoutes);
            } else {
                Log.debug(TAG, "No Tcomm Route to Strip");
            }
            // The remote receives the local device, without its cloud route, plus every service
            // registered locally, and answers with its own device and services.
            deviceServices = deviceManager.exchangeDeviceServices(new DeviceServices(localDevice, PlatformCoreManager.getPlatformManager().getRegistrar().getLocalRegisteredServices()), explorer.getExplorerIdentifier());
            if (deviceServices != null) {
                // The routes the remote reported about itself are discarded and replaced by the
                // single route keyed by id that was used to reach it; if remote has no route under
                // id, the entry maps to null.
                deviceServices.getDevice().setRoutes(null);
                deviceServices.getDevice().putToRoutes(id, remote.getRoutes().get(id));
            }
        } catch (Exception e) {
            Log.error(TAG, "Failed to obtain device information for :" + remote.getUuid() + ". Adding to failed devices list", e);
            return null;
        } finally {
            if (connection != null) {
                connection.close();
            }
            Log.perf("DiscoveryUtil", "ExchangeServices_" + explorer.getExplorerIdentifier(), "Perf Logging", Log.LogHandler.PerfIndicator.END);
        }
        return deviceServices;
    }

    public static boolean exchangeServices(String id, Device remote, Explorer explorer) {
        return exchangeServicesAndGetDeviceServices(id, remote, explorer) != null;
    }

    /**
     * Reports serviceLost for each old service absent from newServices, then serviceFound for
     * every new service, including ones already known. Example: old {A, B} and new {B, C} give
     * lost A, then found B and C. Null or empty newServices means every old service is lost; null
     * or empty oldServices means nothing is lost.
     */
    public static void diffServices(DescriptionProvider listener, Explorer explorer, Device remoteDevice, List<Description> oldServices, List<Description> newServices) {
        // A set, so a description listed twice in oldServices is reported lost only once; matching
        // relies on Description equality.
        Set<Description> descriptionsToRemove = new HashSet<>();
        if (!(oldServices == null || oldServices.isEmpty())) {
            descriptionsToRemove.addAll(oldServices);
            if (!(newServices == null || newServices.isEmpty())) {
                descriptionsToRemove.removeAll(newServices);
            }
            Log.debug(TAG, "toRemove size=" + descriptionsToRemove.size());
            for (Description description : descriptionsToRemove) {
                listener.serviceLost(explorer, description, remoteDevice);
            }
        }
        if (newServices != null && !newServices.isEmpty()) {
            for (Description description : newServices) {
                listener.serviceFound(explorer, description, remoteDevice);
            }
        }
    }

    /**
     * Declares lost every known non-local device that has the route type this explorer handles. A
     * registrar failure is logged and treated like an empty list, so nothing is reported.
     */
    public static void disableDiscoveredDevices(Explorer explorer, DescriptionProvider descriptionProvider, Registrar.Iface registrar) {
        List<Device> knownDevices = null;
        try {
            knownDevices = registrar.getKnownDevices(null);
        } catch (Exception e) {
            Log.error(TAG, "Exception when getting known devices from registrar", e);
        }
        if (knownDevices == null || knownDevices.isEmpty()) {
            Log.debug(TAG, "No known devices present. Not handling devices lost.");
            return;
        }
        for (Device device : knownDevices) {
            if (!WhisperLinkUtil.isLocalDevice(device) && hasSpecificRoute(device, explorer.getExplorerIdentifier())) {
                descriptionProvider.deviceLost(explorer, device);
            }
        }
    }

    /**
     * Only the mdns and tcomm explorers map to a route type; any other explorer identifier returns
     * false, so disableDiscoveredDevices reports no device lost for it.
     */
    private static boolean hasSpecificRoute(Device device, String explorerIdentifier) {
        if ("mdns".equals(explorerIdentifier)) {
            return hasInetRoute(device);
        }
        if ("tcomm".equals(explorerIdentifier)) {
            return hasTCommRoute(device);
        }
        return false;
    }

    public static boolean hasInetRoute(Device device) {
        return !(device == null || device.getRoutes() == null || !device.getRoutes().containsKey("inet"));
    }

    public static boolean hasTCommRoute(Device device) {
        // A cloud route counts only when it also has a non-empty URI; a null device or null route
        // map gives false.
        return !(device == null || device.getRoutes() == null || !device.getRoutes().containsKey("cloud") || StringUtil.isEmpty(device.getRoutes().get("cloud").getUri()));
    }

    /**
     * communicationChannel is used as the route key for the exchange, and deviceFound is reported
     * before any attempt. Stored services are read once up front, so the diff after a successful
     * attempt compares against the state before this call. After three failed attempts the device
     * is reported lost and null is returned.
     */
    public static DeviceServices exchangeDeviceServices(Device remoteDevice, DescriptionProvider descriptionProvider, String communicationChannel, Explorer explorer, DiscoveryStore discoveryStore) {
        DeviceServices deviceServices;
        descriptionProvider.deviceFound(explorer, remoteDevice);
        List<Description> oldServices = discoveryStore.getServices(remoteDevice.getUuid());
        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            Log.debug(TAG, "Exchange services Attempt: " + retry);
            deviceServices = exchangeServicesAndGetDeviceServices(communicationChannel, remoteDevice, explorer);
            if (deviceServices != null) {
                // The store is updated under the uuid of remoteDevice, not under the uuid inside
                // the returned device.
                DiscoveryStore.addToHashServiceMap(remoteDevice.getUuid(), deviceServices.getServices());
                diffServices(descriptionProvider, explorer, remoteDevice, oldServices, deviceServices.getServices());
                deviceServices.getDevice().getUuid();
                Log.info(TAG, String.format("Succeed in exchanging services. Remote device: %s; Remote Service: %s", WhisperLinkUtil.getFormattedDeviceUuid(remoteDevice), deviceServices.getServices()));
                return deviceServices;
            }
        }
        Log.info(TAG, String.format("Failed in exchanging services. Remote device: %s", WhisperLinkUtil.getFormattedDeviceUuid(remoteDevice)));
        descriptionProvider.deviceLost(explorer, remoteDevice);
        return null;
    }

    /**
     * Resolves services from a hash already in the store instead of contacting the device, and an
     * unknown hash returns null with no callbacks. If the stored services equal the hashed list,
     * notifyDeviceUpdated decides whether to re-announce them. Otherwise deviceFound is reported,
     * stored services missing from the hashed list are lost, and every hashed service is found.
     * Either way the result pairs device with the hashed list.
     */
    public static DeviceServices servicesFoundWithHash(Device device, String sId, DiscoveryStore discoveryStore, DescriptionProvider descriptionProvider, Explorer explorer, boolean forceReverifyServicesFound) {
        List<Description> descriptions = discoveryStore.getServicesByHash(sId);
        if (descriptions.isEmpty()) {
            Log.warning(TAG, "Service hash not present in database for Device: " + WhisperLinkUtil.getFormattedDeviceUuid(device));
            return null;
        }
        List<Description> oldServices = discoveryStore.getServices(device.getUuid());
        // List.equals compares element by element in order, so the stored list is put into sort
        // order in place before being compared.
        DiscoveryStore.sortServices(oldServices);
        if (oldServices.equals(descriptions)) {
            notifyDeviceUpdated(device, discoveryStore, descriptionProvider, explorer, forceReverifyServicesFound);
        } else {
            descriptionProvider.deviceFound(explorer, device);
            Set<Description> servicesToRemove = new HashSet<>();
            // With no stored services nothing is reported lost, but every hashed service is still
            // reported found.
            if (!oldServices.isEmpty()) {
                servicesToRemove.addAll(oldServices);
                servicesToRemove.removeAll(descriptions);
                Log.debug(TAG, "Remove Service Size: " + servicesToRemove.size());
                for (Description description : servicesToRemove) {
                    descriptionProvider.serviceLost(explorer, description, device);
                }
            }
            for (Description description : descriptions) {
                descriptionProvider.serviceFound(explorer, description, device);
            }
        }
        return new DeviceServices(device, descriptions);
    }

    /**
     * The boolean from deviceFound decides whether stored services are announced again;
     * forceServiceRecheck re-announces them even when it is false. Returns the device's uuid in
     * every case.
     */
    public static String notifyDeviceUpdated(Device device, DiscoveryStore discoveryStore, DescriptionProvider descriptionProvider, Explorer explorer, boolean forceServiceRecheck) {
        boolean deviceUpdated = descriptionProvider.deviceFound(explorer, device);
        if (deviceUpdated || forceServiceRecheck) {
            List<Description> knownServices = discoveryStore.getServices(device.getUuid());
            Log.info(TAG, "Device found with known services. Services Count: " + knownServices.size());
            for (Description description : knownServices) {
                descriptionProvider.serviceFound(explorer, description, device);
            }
        } else {
            Log.info(TAG, "Device found did not have new information. Skipping service found update for :" + device.getUuid());
        }
        return device.getUuid();
    }

    /**
     * The stub has no uuid, only a display name and the single route keyed by id, which is what
     * the exchange uses to reach the remote.
     */
    private static Device createStubDevice(String id, Route route) {
        Device stub = new Device();
        stub.setFriendlyName("remoteDevice");
        stub.putToRoutes(id, route);
        return stub;
    }

    /**
     * Probes the remote DeviceManager over exactly one transport, using connectTimeout for
     * connecting and readTimeout for reads. Returns true if a client is obtained. A TException
     * gives false, while other runtime exceptions propagate. The connection is closed in every
     * case.
     */
    public static boolean canConnectDeviceManager(Device device, String transportIdentifier, int connectTimeout, int readTimeout) {
        Description description = WhisperLinkUtil.getDeviceManagerServiceDescription();
        List<String> communicationChannels = new ArrayList<>();
        communicationChannels.add(transportIdentifier);
        Connection<DeviceManager.Iface, DeviceManager.Client> dmConnection = new Connection<>(device, description, new DeviceManager.Client.Factory(), communicationChannels, false);
        ConnectionOptions options = new ConnectionOptions.Builder().communicationChannels("FILTERED_CHANNELS").directConnectionRoute(device.getRoutes().get(transportIdentifier)).readTimeout(readTimeout).build();
        try {
            DeviceManager.Iface processor = dmConnection.connect(options, connectTimeout);
            return processor != null;
        } catch (TException e) {
            return false;
        } finally {
            if (dmConnection != null) {
                dmConnection.close();
            }
        }
    }
}
