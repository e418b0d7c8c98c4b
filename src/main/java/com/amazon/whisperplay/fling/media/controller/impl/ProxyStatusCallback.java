/*
 * Serves the player status callback interface inside the controller's callback server.
 * createProcessor wraps this object in the generated SimplePlayerStatusCb processor, so incoming
 * status calls run onStatusChanged, which logs them and forwards them to the adaptor's static
 * statusChange. The adaptor's getHandler reads the registered DeviceCallback through
 * getRegisteredCallback and hands it out, so that value is null until handleCallbackRegistered has
 * run.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.util.Log;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatusCb;
import com.amazon.whisperlink.services.DefaultProcessor;
import com.amazon.whisperlink.services.WPCallback;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Status callback of the controller: players report their status changes here, and each is
 * handed to WhisperplayControllerAdaptor, which routes it to the player by device UUID.
 */
class ProxyStatusCallback extends DefaultProcessor implements WPCallback, SimplePlayerStatusCb.Iface {
    private static final String TAG = "ProxyStatusCallback";

    /** Unencrypted, open to all until registration; then the registrar's callback service. */
    private Description mDescription;

    /**
     * Volatile, so a callback stored on one thread is seen by getHandler on another.
     */
    private volatile DeviceCallback mCallback;

    ProxyStatusCallback() {
        mDescription = new Description();
        mDescription.setAccessLevel(AccessLevel.ALL.getValue());
        mDescription.setSecurity(Security.NO_ENCRYPTION.getValue());
    }

    @Override
    public void onStatusChanged(String deviceUuid, SimplePlayerStatus status, long positionMs) throws TException {
        Log.d(TAG, "onStatusChanged: device=" + deviceUuid + " status=" + status + " position=" + positionMs);
        // Forwarded without checks; the adaptor ignores any UUID that has no entry in its player
        // map.
        WhisperplayControllerAdaptor.statusChange(deviceUuid, status, positionMs);
    }

    @Override
    public TProcessor createProcessor() {
        return new SimplePlayerStatusCb.Processor<ProxyStatusCallback>(this);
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
        // From here on, getDescription reports the service from the registered callback instead of
        // the one built in the constructor.
        mDescription = cb.getCallbackService();
    }

    @Override
    public DeviceCallback getRegisteredCallback() {
        return mCallback;
    }
}
