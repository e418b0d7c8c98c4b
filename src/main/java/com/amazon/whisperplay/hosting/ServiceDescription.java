package com.amazon.whisperplay.hosting;

/**
 * Describes a service to host (or a service a device offers): made with {@link Builder}.
 */
public class ServiceDescription {

    /**
     * Security of a service. The values are those of the platform's service security.
     */
    public enum Security {
        /**
         * No encryption (the default).
         */
        NO_ENCRYPTION(0),
        /**
         * Authenticated peers over an encrypted external channel.
         */
        AUTHENTICATED_EXTERNAL_ENCRYPTION(9);

        private final int value;

        Security(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final String serviceIdentifier;
    private final Short version;
    private final String applicationData;
    private final boolean advertised;
    private final Security security;

    private ServiceDescription(Builder builder) {
        serviceIdentifier = builder.serviceIdentifier;
        version = builder.version;
        applicationData = builder.applicationData;
        advertised = builder.advertised;
        security = builder.security;
    }

    /**
     * @return the service id; null describes a callback, which gets an id when it is hosted.
     */
    public String getServiceIdentifier() {
        return serviceIdentifier;
    }

    /**
     * @return the version, or null when none was set.
     */
    public Short getVersion() {
        return version;
    }

    /**
     * @return the application data, or null when none was set.
     */
    public String getApplicationData() {
        return applicationData;
    }

    /**
     * @return true when other devices can discover the service.
     */
    public boolean isAdvertised() {
        return advertised;
    }

    /**
     * @return the security, never null.
     */
    public Security getSecurity() {
        return security;
    }

    @Override
    public String toString() {
        return "ServiceDescription(id=" + serviceIdentifier + ", version=" + version
                + ", appData=" + applicationData + ", advertised=" + advertised
                + ", security=" + security + ")";
    }

    /**
     * Builds a ServiceDescription. Defaults: no id, version or application data; advertised;
     * {@link Security#NO_ENCRYPTION}.
     */
    public static class Builder {
        private String serviceIdentifier;
        private Short version;
        private String applicationData;
        private boolean advertised = true;
        private Security security = Security.NO_ENCRYPTION;

        public Builder() {
        }

        public Builder setServiceIdentifier(String serviceIdentifier) {
            this.serviceIdentifier = serviceIdentifier;
            return this;
        }

        public Builder setVersion(short version) {
            this.version = version;
            return this;
        }

        public Builder setApplicationData(String applicationData) {
            this.applicationData = applicationData;
            return this;
        }

        public Builder setIsAdvertised(boolean advertised) {
            this.advertised = advertised;
            return this;
        }

        /**
         * @throws IllegalArgumentException for a null security.
         */
        public Builder setSecurity(Security security) {
            if (security == null) {
                throw new IllegalArgumentException("security cannot be null");
            }
            this.security = security;
            return this;
        }

        public ServiceDescription build() {
            return new ServiceDescription(this);
        }
    }
}
