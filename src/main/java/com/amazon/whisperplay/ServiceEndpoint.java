package com.amazon.whisperplay;

/**
 * A service found through discovery or started through hosting: a service id on a device.
 */
public interface ServiceEndpoint {

    /**
     * Additional key-value information about an endpoint, e.g. the channels it was discovered on.
     */
    interface ExtendedInfo {
        /**
         * @return the value for key, or null if the endpoint has none.
         */
        String getValue(String key);
    }

    /**
     * @return the uuid of the device that hosts the service.
     */
    String getUuid();

    /**
     * @return the service id.
     */
    String getServiceId();

    /**
     * @return the extended information of the endpoint, never null.
     */
    ExtendedInfo getExtendedInfo();
}
