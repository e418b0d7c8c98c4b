/*
 * Immutable holder for a route plus connect and read timeouts, created through its Builder.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

/**
 * To encapsulate the details of channel and transport to be used.
 */
public class TransportOptions {

    private final Route connInfo;

    private final int connectTimeout;

    private final int readTimeout;

    /**
     * Each build() copies the builder's current values into a new instance, so one builder can
     * produce several instances. Timeouts that were never set are 0, and an unset route is null.
     */
    public static class Builder {
        private Route connInfo;
        private int connectTimeout;
        private int readTimeout;

        public TransportOptions build() {
            return new TransportOptions(this);
        }

        public Builder connInfo(Route connInfo) {
            this.connInfo = connInfo;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }
    }

    private TransportOptions(Builder builder) {
        this.connInfo = builder.connInfo;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public Route getConnInfo() {
        return connInfo;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

}
