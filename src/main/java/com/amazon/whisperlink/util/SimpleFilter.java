package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;

/**
 * Ready-made description filters.
 */
public class SimpleFilter {

    /**
     * Matches the services with the given sid on any device; a null sid matches every service.
     */
    public static class ServiceIdFilter extends DescriptionFilter {
        private static final long serialVersionUID = 1L;

        public ServiceIdFilter(String sid) {
            super(sid, null);
        }
    }

    /**
     * Matches the service with the given sid on the given device.
     */
    public static class ServiceIdDeviceFilter extends DescriptionFilter {
        private static final long serialVersionUID = 1L;

        public ServiceIdDeviceFilter(String sid, Device device) {
            super(sid, device);
        }
    }
}
