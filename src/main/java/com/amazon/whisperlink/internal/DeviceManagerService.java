/*
 * Answers DeviceManager Thrift calls about the local device and passes remote service reports into
 * discovery. Queries about local services read the platform registrar's list of locally registered
 * services and pair it with the local device. Service lists pushed by remote devices are matched
 * to an explorer by id and handed to the DiscoveryManager as device-found, service-found and
 * service-lost events. exchangeDeviceServices replies with the local device and its services at
 * once, while the remote list is processed on a worker thread.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.UserInfo;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * The DeviceManagerService provides access to remote services over the network.
 */
public class DeviceManagerService extends DefaultSystemService implements DeviceManager.Iface {

    private static final String TAG = "DeviceManagerService";
    /**
     * Provides explorers by id and receives the found and lost events from remote service reports.
     */
    private final DiscoveryManager discoveryManager;

    public DeviceManagerService(final DiscoveryManager discoveryManager) {
        Log.info(TAG, "DeviceManagerService instantiating");
        this.discoveryManager = discoveryManager;
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    @Override
    public TProcessor createProcessor() {
        // The processor wraps this instance, so incoming Thrift requests are dispatched to the
        // Iface methods of this class.
        return new DeviceManager.Processor<>(this);
    }

    @Override
    public Device getFullDeviceInfo() throws TException {
        // Passes true where getDeviceServices and exchangeDeviceServices pass false to
        // getLocalDevice.
        return WhisperLinkUtil.getLocalDevice(true);
    }

    @Override
    public void registerUserListener(DeviceCallback listener, boolean returnUserInfo)
        throws TException {
        // TODO: implement method
    }

    @Override
    public void deregisterUserListener(DeviceCallback listener) throws TException {
        // TODO: implement method
    }

    @Override
    public UserInfo getCurrentUserInfo(boolean returnUserinfo) throws TException {
        // TODO: implement method
        return null;
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    private List<Description> getLocalServices() throws TException {
        RegistrarService registrar = PlatformCoreManager.getPlatformManager().getRegistrar();
        return registrar.getLocalRegisteredServices();
    }

    @Override
    public Description getLocalService(String sid) throws TException {
        // A null or empty sid returns null without asking the registrar.
        if (StringUtil.isEmpty(sid)) {
            return null;
        }
        List<Description> services = getLocalServices();
        // Linear scan of the registrar's list; the first description with an equal sid is
        // returned, and null if none matches.
        for (Iterator<Description> iter = services.iterator(); iter.hasNext(); ) {
            Description service = iter.next();
            if (sid.equals(service.getSid())) {
                return service;
            }
        }
        return null;
    }

    @Override
    public DeviceServices exchangeDeviceServices(final DeviceServices deviceServices,
                                                 final String explorerId) throws TException {
        // Device and service list are checked before anything is scheduled; if either is missing
        // the caller gets a TException and no worker runs.
        if (deviceServices != null && deviceServices.getDevice() != null &&  deviceServices.getServices() != null) {
            // The remote list is processed on a worker thread, so the reply does not wait for
            // discovery; a TException raised there is only logged and never reaches the caller.
            ThreadUtils.runInWorker("DeviceManagerService_SvcExchng", new Runnable() {//TODO: Ensure thread safety
                @Override
                public void run() {
                    try {
                        remoteServicesFound(deviceServices.getDevice(), deviceServices.getServices(), explorerId);
                    } catch (TException e) {
                        Log.error(TAG, "Exception when adding services from device :"+WhisperLinkUtil.printDeviceUuid(deviceServices.getDevice()), e);
                    }
                }
            });
        } else {
            throw new TException("Illegal Arguments. Device/Services cannot be null :" + deviceServices);
        }
        // This reply is built right away and may be returned before the worker has reported the
        // remote services.
        return new DeviceServices(WhisperLinkUtil.getLocalDevice(false), PlatformCoreManager.getPlatformManager().getRegistrar().getLocalRegisteredServices());
    }

    @Override
    public DeviceServices getDeviceServices() throws TException {
        return new DeviceServices(WhisperLinkUtil.getLocalDevice(false), getLocalServices());
    }

    @Override
    public DeviceServices getDeviceServicesBySid(String sid) throws TException {
        // The result holds zero or one description; for an unknown sid the device is still
        // returned, with an empty service list.
        List<Description> services = new ArrayList<Description>();
        Description description = getLocalService(sid);
        if (description != null) {
            services.add(description);
        }
        return new DeviceServices(getFullDeviceInfo(), services);
    }

    @Override
    public void remoteServicesFound(Device device, List<Description> sds, String explorerId)
            throws TException {

        if (sds != null && explorerId != null && device != null) {
            // An empty service list is allowed: it is only logged, and the device is still
            // reported as found.
            if (sds.isEmpty()) {
                Log.debug(TAG, "Number of services advertised device :"+WhisperLinkUtil.printDeviceUuid(device) + " is empty");
            }
            Explorer e = discoveryManager.getExplorerById(explorerId);
            if (e == null) {
                Log.error(TAG, "Explorer with Id :" + explorerId + ", could not be found");
                // An unknown explorer id ends the call without an exception, so none of the device
                // or services is reported.
                return;
            }
            // deviceFound is called before serviceFound, then serviceFound once per description in
            // list order, all with the same explorer.
            discoveryManager.deviceFound(e, device);
            for (Description sd : sds) {
                discoveryManager.serviceFound(e, sd, device);
            }
        } else {
            throw new TException("None of the arguments can be null");
        }
    }

    @Override
    public void remoteServicesLost(Device device, List<Description> sds, String explorerId)
            throws TException {

        if (sds != null && explorerId != null && device != null) {
            if (sds.isEmpty()) {
                Log.debug(TAG, "Number of services advertised device :"+WhisperLinkUtil.printDeviceUuid(device) + " is 0");
            }
            Explorer e = discoveryManager.getExplorerById(explorerId);
            if (e == null) {
                Log.error(TAG, "Explorer with Id :" + explorerId + ", could not be found");
                return;
            }
            // Unlike remoteServicesFound, no device-level event is sent; only each listed service
            // is reported lost.
            for (Description sd : sds) {
                discoveryManager.serviceLost(e, sd, device);
            }
        } else {
            throw new TException("None of the arguments can be null");
        }
    }

    @Override
    public DeviceCallback getDataExporterFor(String dataProvider) {
        // Pairs the local device with whatever the registrar store returns for dataProvider.
        return new DeviceCallback(WhisperLinkUtil.getLocalDevice(false), RegistrarStore.getRegistrarStore().getDataExporterFor(dataProvider));
    }

    @Override
    public Description getSystemServiceDescription() {
        return WhisperLinkUtil.getDeviceManagerServiceDescription();
    }
}
