/*
 * Receives registrar notifications inside the controller's callback server and passes on only
 * those whose service id equals the one fixed at construction, as device added or removed events
 * for the adaptor. discoveryComplete and searchComplete are only logged. The adaptor registers
 * this processor's DeviceCallback with the registrar in initRegistrarListener and deregisters it
 * in removeRegistrarListener. Both read it through getRegisteredCallback, which returns null until
 * handleCallbackRegistered has run.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.util.Log;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.DefaultProcessor;
import com.amazon.whisperlink.services.WPCallback;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Registrar callback of the controller: reports devices that gain or lose the player service
 * (the given service id) to WhisperplayControllerAdaptor. Other services are ignored.
 */
class RegistrarListener extends DefaultProcessor implements WPCallback, RegistrarCb.Iface {
    private static final String TAG = "RegistrarListener";

    /**
     * Set from the adaptor's mServiceId when the server is built; each event's sid is compared
     * against it by exact equals.
     */
    private final String mServiceId;

    /** Unencrypted, open to all until registration; then the registrar's callback service. */
    private Description mDescription;

    /**
     * Volatile, so a callback stored by handleCallbackRegistered is seen by the adaptor on other
     * threads.
     */
    private volatile DeviceCallback mCallback;

    RegistrarListener(String serviceId) {
        mServiceId = serviceId;
        mDescription = new Description();
        mDescription.setAccessLevel(AccessLevel.ALL.getValue());
        mDescription.setSecurity(Security.NO_ENCRYPTION.getValue());
    }

    @Override
    public void serviceAdded(Device device, Description service, String explorerId) throws TException {
        // A null service description is skipped before its sid is compared.
        if (service != null && mServiceId.equals(service.getSid())) {
            Log.d(TAG, "serviceAdded: " + service.getSid() + " on " + device.getUuid() + " by " + explorerId);
            WhisperplayControllerAdaptor.deviceAdded(device);
        }
    }

    @Override
    public void serviceRemoved(Device device, Description service, String explorerId) throws TException {
        if (service != null && mServiceId.equals(service.getSid())) {
            Log.d(TAG, "serviceRemoved: " + service.getSid() + " on " + device.getUuid() + " by " + explorerId);
            // The adaptor removes this UUID from its player map, so later status changes for it
            // are dropped.
            WhisperplayControllerAdaptor.deviceRemoved(device);
        }
    }

    @Override
    public void discoveryComplete(String explorerId) throws TException {
        Log.d(TAG, "discoveryComplete: " + explorerId);
    }

    @Override
    public void searchComplete(String explorerId) throws TException {
        Log.d(TAG, "searchComplete: " + explorerId);
    }

    @Override
    public TProcessor createProcessor() {
        // Wraps this object in the generated RegistrarCb processor so that incoming registrar
        // calls reach the methods above.
        return new RegistrarCb.Processor<RegistrarListener>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public Description getDescription() {
        return mDescription;
    }

    @Override
    public String getCallbackPrefix() {
        return null;
    }

    @Override
    public void handleCallbackRegistered(DeviceCallback cb) {
        mCallback = cb;
        // From here on, getDescription returns the service from the registered callback instead of
        // the open one built in the constructor.
        mDescription = cb.getCallbackService();
    }

    @Override
    public DeviceCallback getRegisteredCallback() {
        return mCallback;
    }
}
