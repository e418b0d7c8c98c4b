/*
 * Turns a discovered device record, and optionally its service descriptions, into the read-only
 * values a DeviceInfo exposes. All work happens in the constructors. The DeviceServices
 * constructor first runs the Device constructor, then converts each service Description into a
 * ServiceDescription. The Device constructor reads the route map keyed by "mdns", "tclocal" and
 * "cloud" to set discovery bits, the SSID and an IPv4 address, and it takes the serial and device
 * type from the extended-info capabilities. After construction, only setTCommDeviceSerial changes
 * state.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.RouteUtil;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperplay.discovery.DeviceInfo;
import com.amazon.whisperplay.hosting.ServiceDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal implementation of {@link DeviceInfo}.
 */
public class DeviceInfoImpl implements DeviceInfo {
    private static final String   TAG               = "DeviceInfoImpl";
    private String                uuid;
    /**
     * Bit set built with OR from the route keys present: "mdns" sets 1, "cloud" sets 2 and
     * "tclocal" sets 4, so a device seen on mdns and cloud holds 3.
     */
    private int                   discoveryState;
    private String                ssid;
    private String                tcommDeviceSerial;
    private String                deviceAmazonType;
    private String                deviceFriendlyName;
    private String                ipv4Address;
    /**
     * Starts as the immutable shared empty list, which stays in place when no service descriptions
     * are given; the DeviceServices constructor swaps in an ArrayList before it adds anything.
     */
    private List<ServiceDescription>   services = Collections.emptyList();

    /**
     * Creates a new instance of DeviceInfoImpl using DeviceServices
     *
     * @param deviceServices the discovered device with service descriptions
     */
    public DeviceInfoImpl(final DeviceServices deviceServices) {
        // The Device fields are filled first, so the services loop below only adds to the state
        // the other constructor built.
        this(deviceServices.getDevice());
        if(deviceServices.getServices() != null) {
            // Sized from the service count, since one ServiceDescription is made for each
            // Description.
            services = new ArrayList<>(deviceServices.getServicesSize());
            for(final Description desc : deviceServices.getServices()) {
                final ServiceDescription.Builder builder = new ServiceDescription.Builder();
                // Each converted service keeps the sid, version and app data of its Description
                // and is marked advertised.
                builder.setServiceIdentifier(desc.getSid())
                       .setVersion(desc.getVersion())
                       .setApplicationData(desc.getAppData())
                       .setIsAdvertised(true);
                // Security is copied only when the numeric value equals that of
                // AUTHENTICATED_EXTERNAL_ENCRYPTION; any other value leaves the builder's default.
                if(ServiceDescription.Security.AUTHENTICATED_EXTERNAL_ENCRYPTION.getValue() == desc.getSecurity()) {
                    builder.setSecurity(ServiceDescription.Security.AUTHENTICATED_EXTERNAL_ENCRYPTION);
                }
                services.add(builder.build());
            }
        }

    }
    /**
     * Creates a new instance of DeviceInfoImpl using Device
     *
     * @param device the device found during discovery
     */
    public DeviceInfoImpl(final Device device) {
        uuid = device.getUuid();
        if ( device.getRoutes().containsKey("mdns") ){
            // The route checks are independent, so several bits can be set; an empty route map
            // leaves the state at 0.
            discoveryState |= 1;
        }
        if ( device.getRoutes().containsKey("tclocal") ) {
            discoveryState |= 4;
            Route cloudInetRoute = device.getRoutes().get("tclocal");
            // The SSID comes only from the "tclocal" route's URI; without that route it stays
            // null.
            ssid = RouteUtil.getSsidFromUri(cloudInetRoute.getUri());
        }
        if ( device.getRoutes().containsKey("cloud") ) {
            discoveryState |= 2;
        }

        deviceFriendlyName = device.getFriendlyName();
        final ExtendedInfo info = device.getExInfo();
        if(info != null) {
            // Any null level of this capability lookup leaves both the serial and the device type
            // null.
            final Dictionary dict = device.getExInfo().getCapabilities();
            if(dict != null) {
                final Map<String, String> capabilities = dict.getEntries();
                if(capabilities != null) {
                    tcommDeviceSerial = capabilities.get("tcommDeviceSerial");
                    deviceAmazonType = capabilities.get("dev.amazon.device.type");
                }
            }
        }

        // IPv4 comes from "mdns" whenever that route exists, even if its address is empty;
        // "tclocal" is read only when there is no "mdns" route.
        if ( device.getRoutes().containsKey("mdns") ) {
            ipv4Address = device.getRoutes().get("mdns").getIpv4();
        } else if ( device.getRoutes().containsKey("tclocal") ) {
            ipv4Address = device.getRoutes().get("tclocal").getIpv4();
        }

        // When no IPv4 is set, the same route preference is used to look for an IPv6 address that
        // embeds one.
        if ( StringUtil.isEmpty(ipv4Address) ) {
            String ipv6Address = "";
            if (device.getRoutes().containsKey("mdns")) {
                ipv6Address = device.getRoutes().get("mdns").getIpv6();
            } else if (device.getRoutes().containsKey("tclocal")) {
                ipv6Address = device.getRoutes().get("tclocal").getIpv6();
            }

            if ( !StringUtil.isEmpty(ipv6Address)) {
                // Matches an IPv4-mapped IPv6 address: "::ffff:" in either letter case, followed
                // by four dot-separated groups of one to three digits, which are kept as the IPv4
                // address.
                final String expression = "^::[fF]{4}:((?:[0-9]{1,3}\\.){3}[0-9]{1,3})$";

                final Pattern pattern = Pattern.compile(expression);
                final Matcher matcher = pattern.matcher(ipv6Address);

                // The expression has a single capturing group holding the mapped IPv4 address
                boolean isIp4MappedToIp6 = matcher.matches();
                if ( isIp4MappedToIp6 && matcher.groupCount() == 1) {
                    ipv4Address = matcher.group(1).toString();
                    Log.debug(TAG, "IPv4 address was mapped to IPv6");
                } else {
                    // On a non-matching IPv6 address, ipv4Address keeps the empty or null value it
                    // already had.
                    Log.warning(TAG, "IPv6 address available, but not in mapped IPv4 format");
                }
            }else {
                Log.warning(TAG, "IPv4 address is not available");
            }
        }

    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public int getDiscoveryState() {
        return discoveryState;
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    /**
     * Returns TCommDeviceSerial for the device
     * @return TCommDeviceSerial
     */
    @Override
    public String getTCommDeviceSerial() {
        return tcommDeviceSerial;
    }

    /**
     * Replaces the serial that was read from the capabilities at construction.
     */
    public void setTCommDeviceSerial(final String dsn) {
        tcommDeviceSerial = dsn;
    }

    /**
     * Returns Amazon Device Type
     * @return Amazon Device Type
     */
    @Override
    public String getDeviceAmazonType() {
        return deviceAmazonType;
    }

    /**
     * Returns Device Friendly Name
     * @return Device Friendly Name
     */
    @Override
    public String getDeviceFriendlyName() {
        return deviceFriendlyName;
    }

    /**
     * Returns IPv4 address
     * @return IPv4 address
     */
    @Override
    public String getIPv4Address() {
        return ipv4Address;
    }

    /**
     * @return Collection of services that this device provides
     */
    @Override
    public List<ServiceDescription> getServices() {
        return services;
    }
}
