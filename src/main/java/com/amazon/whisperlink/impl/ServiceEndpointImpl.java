package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperplay.ServiceEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal implementation of {@link ServiceEndpoint}: the uuid of the hosting device, the
 * fields of the service description and extended info. Made with {@link Builder}; immutable.
 */
public class ServiceEndpointImpl implements ServiceEndpoint {
    /**
     * Separates the items of a list value in extended info.
     */
    private static final String LIST_SEPARATOR = ",";

    private final String uuid;
    private final String serviceId;
    private final String serviceName;
    private final int accessLevel;
    private final int security;
    private final int flags;
    private final short version;
    private final Map<String, String> extendedInfoMap;
    private final ExtendedInfoImpl extendedInfo;

    private ServiceEndpointImpl(Builder builder) {
        uuid = builder.uuid;
        serviceId = builder.serviceId;
        serviceName = builder.serviceName;
        accessLevel = builder.accessLevel;
        security = builder.security;
        flags = builder.flags;
        version = builder.version;
        extendedInfoMap = Collections.unmodifiableMap(new HashMap<String, String>(builder.extendedInfo));
        extendedInfo = new ExtendedInfoImpl();
        extendedInfo.putAll(extendedInfoMap);
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    /**
     * @return the friendly name of the service description.
     */
    public String getServiceName() {
        return serviceName;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public int getSecurity() {
        return security;
    }

    public int getFlags() {
        return flags;
    }

    public short getVersion() {
        return version;
    }

    @Override
    public ExtendedInfo getExtendedInfo() {
        return extendedInfo;
    }

    /**
     * The extended info entries, read only (for the serializer).
     */
    Map<String, String> getExtendedInfoMap() {
        return extendedInfoMap;
    }

    /**
     * Decodes a list value of extended info (see {@link Builder#extendedInfo(String, List)}).
     *
     * @return the items; an empty list for null or an empty string.
     */
    public static List<String> stringAsList(String value) {
        List<String> list = new ArrayList<String>();
        if (!StringUtil.isEmpty(value)) {
            for (String item : value.split(LIST_SEPARATOR)) {
                if (!item.isEmpty()) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    static String listAsString(List<String> values) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (builder.length() > 0) {
                    builder.append(LIST_SEPARATOR);
                }
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Endpoints are equal when all their fields and extended info are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceEndpointImpl)) {
            return false;
        }
        ServiceEndpointImpl other = (ServiceEndpointImpl) o;
        return equal(uuid, other.uuid) && equal(serviceId, other.serviceId)
                && equal(serviceName, other.serviceName) && accessLevel == other.accessLevel
                && security == other.security && flags == other.flags && version == other.version
                && extendedInfoMap.equals(other.extendedInfoMap);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = uuid == null ? 0 : uuid.hashCode();
        result = 31 * result + (serviceId == null ? 0 : serviceId.hashCode());
        result = 31 * result + version;
        return result;
    }

    @Override
    public String toString() {
        return "ServiceEndpointImpl(uuid=" + uuid + ", serviceId=" + serviceId + ", version=" + version
                + ", " + extendedInfo + ")";
    }

    /**
     * Builds a ServiceEndpointImpl from a device, a service description and extended info.
     */
    public static class Builder {
        private String uuid;
        private String serviceId;
        private String serviceName;
        private int accessLevel;
        private int security;
        private int flags;
        private short version;
        private final Map<String, String> extendedInfo = new HashMap<String, String>();

        public Builder() {
        }

        /**
         * Takes the uuid of the device.
         */
        public Builder fromDevice(Device device) {
            uuid = device.getUuid();
            return this;
        }

        /**
         * Takes sid, friendly name, access level, security, flags and version of the description.
         */
        public Builder fromDescription(Description description) {
            serviceId = description.getSid();
            serviceName = description.getFriendlyName();
            accessLevel = description.getAccessLevel();
            security = description.getSecurity();
            flags = description.getFlags();
            version = description.getVersion();
            return this;
        }

        Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        Builder accessLevel(int accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        Builder security(int security) {
            this.security = security;
            return this;
        }

        Builder flags(int flags) {
            this.flags = flags;
            return this;
        }

        Builder version(short version) {
            this.version = version;
            return this;
        }

        /**
         * A null value leaves the key out, as getValue gives null for it anyway.
         */
        public Builder extendedInfo(String key, String value) {
            if (value == null) {
                extendedInfo.remove(key);
            } else {
                extendedInfo.put(key, value);
            }
            return this;
        }

        /**
         * Stores the list as one value, which {@link ServiceEndpointImpl#stringAsList(String)}
         * decodes.
         */
        public Builder extendedInfo(String key, List<String> values) {
            extendedInfo.put(key, listAsString(values));
            return this;
        }

        public ServiceEndpointImpl build() {
            return new ServiceEndpointImpl(this);
        }
    }
}
