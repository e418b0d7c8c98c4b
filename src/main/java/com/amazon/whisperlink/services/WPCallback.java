package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;

/**
 * A processor that is registered with the registrar as a callback; the registrar names its
 * service id.
 */
public interface WPCallback extends WPProcessor {
    /**
     * Returns the prefix appended to the application id in the callback's service id; may be
     * null or empty.
     */
    String getCallbackPrefix();

    void handleCallbackRegistered(DeviceCallback cb);

    /**
     * Returns the callback the registrar gave, or null before registration.
     */
    DeviceCallback getRegisteredCallback();
}
