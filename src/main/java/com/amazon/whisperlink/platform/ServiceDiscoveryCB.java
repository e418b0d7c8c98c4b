package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.ServiceDiscoveryCb;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.services.DefaultProcessor;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.util.Log;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * The callback that DiscoveryManagerImpl hosts: the endpoint discovery service reports the
 * endpoints matching each filter and the completion of timed searches here, and they are handed
 * to the DiscoveryManagerImpl.
 */
class ServiceDiscoveryCB extends DefaultProcessor implements WPCallback, ServiceDiscoveryCb.Iface {
    private static final String TAG = "ServiceDiscoveryCB";

    private final DiscoveryManagerImpl manager;

    /**
     * Unencrypted, open to all until registration; then the registrar's callback service.
     */
    private volatile Description description;

    private volatile DeviceCallback callback;

    ServiceDiscoveryCB(DiscoveryManagerImpl manager) {
        this.manager = manager;
        description = new Description();
        description.setAccessLevel(AccessLevel.ALL.getValue());
        description.setSecurity(Security.NO_ENCRYPTION.getValue());
    }

    @Override
    public boolean servicesUpdate(Map<String, String> filter, List<ServiceEndpointData> serviceEndpointList)
            throws TException {
        Log.debug(TAG, "servicesUpdate: " + filter);
        manager.servicesUpdate(filter, serviceEndpointList);
        return true;
    }

    @Override
    public boolean refreshComplete(Map<String, String> filter) throws TException {
        Log.debug(TAG, "refreshComplete: " + filter);
        manager.refreshComplete(filter);
        return true;
    }

    /**
     * The callback server has started and the callback is registered: discovery is ready.
     */
    @Override
    public void onServerStart() {
        manager.onCBStart();
    }

    @Override
    public TProcessor createProcessor() {
        return new ServiceDiscoveryCb.Processor<ServiceDiscoveryCB>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public Description getDescription() {
        return description;
    }

    @Override
    public String getCallbackPrefix() {
        return null;
    }

    @Override
    public void handleCallbackRegistered(DeviceCallback cb) {
        callback = cb;
        description = cb.getCallbackService();
    }

    @Override
    public DeviceCallback getRegisteredCallback() {
        return callback;
    }
}
