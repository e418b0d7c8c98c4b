package com.amazon.whisperplay.discovery;

import com.amazon.whisperplay.hosting.ServiceDescription;

import java.util.List;

/**
 * A discovered device and the services it offers.
 */
public interface DeviceInfo {
    String getUuid();

    /**
     * @return a bit mask of how the device was discovered: 1 mDNS, 2 cloud, 4 tclocal.
     */
    int getDiscoveryState();

    String getSsid();

    String getTCommDeviceSerial();

    String getDeviceAmazonType();

    String getDeviceFriendlyName();

    String getIPv4Address();

    List<ServiceDescription> getServices();
}
