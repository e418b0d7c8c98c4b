/*
 * Holds the options of one connection attempt in final fields that a Builder fills in. The
 * constructor copies the builder's values once, so an instance never changes after build().
 * Callers read the timeouts, the channel choice and the direct route through getters. The two
 * data-channel flags are turned into a TransportFeaturesFilter only on request.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TransportFeatures;

/**
 * Options of one connection attempt, built with {@link Builder}. Unset timeouts are 0 (none),
 * except the server read timeout, which is -1 when not set.
 */
public class ConnectionOptions {

    private final String communicationChannels;
    private final Route directConnectionRoute;
    private final int readTimeout;
    private final int idleTimeout;
    private final int connectTimeout;
    private final int serverReadTimeout;
    /**
     * Whether a data channel is wanted at all; while false, dataChannelReliability has no effect
     * anywhere in this class.
     */
    private final boolean dataChannel;
    private final boolean dataChannelReliability;
    private final boolean directAppConnection;

    /**
     * Each value is read from the builder once, so later builder calls do not change this
     * instance; the Route is the same object the builder held, not a copy.
     */
    private ConnectionOptions(Builder builder) {
        this.communicationChannels = builder.communicationChannels;
        this.directConnectionRoute = builder.directConnectionRoute;
        this.readTimeout = builder.readTimeout;
        this.idleTimeout = builder.idleTimeout;
        this.connectTimeout = builder.connectTimeout;
        this.serverReadTimeout = builder.serverReadTimeout;
        this.dataChannel = builder.dataChannel;
        this.dataChannelReliability = builder.dataChannelReliability;
        this.directAppConnection = builder.directAppConnection;
    }

    /**
     * "ANY_CHANNEL", "FILTERED_CHANNELS", "LOCAL_NETWORK", a channel id such as "cloud", or null.
     */
    public String getCommunicationChannels() {
        return communicationChannels;
    }

    public Route getDirectConnectionRoute() {
        return directConnectionRoute;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * -1 means no idle timeout.
     */
    public int getIdleTimeout() {
        // The builder leaves this at 0 when it is never set, so -1 reaches here only when a caller
        // sets it explicitly.
        return idleTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * -1 when not set.
     */
    public int getServerReadTimeout() {
        return serverReadTimeout;
    }

    public boolean isDataChannelRequested() {
        return dataChannel;
    }

    public boolean isDirectAppConnectionRequested() {
        return directAppConnection;
    }

    /**
     * What the associated data channel must offer, or null when no data channel is requested.
     */
    public TransportFeatures.TransportFeaturesFilter getDataChannelFilter() {
        // A null result is also what TransportFeatures.satisfiesFilter accepts as matching any
        // channel.
        if (!dataChannel) {
            return null;
        }
        // Example: dataChannel(true) with reliability left unset gives a filter with
        // reliable=false. The udp channel's TransportFeatures(false) satisfies it, and a reliable
        // channel does not. A new filter is made on each call.
        return new TransportFeatures.TransportFeaturesFilter(dataChannelReliability);
    }

    @Override
    public String toString() {
        // The Route is printed through its own toString, and a null route prints as "null".
        return "ConnectionOptions [communicationChannels=" + communicationChannels
                + ", directConnectionRoute=" + directConnectionRoute
                + ", readTimeout=" + readTimeout + ", idleTimeout=" + idleTimeout
                + ", connectTimeout=" + connectTimeout + ", serverReadTimeout=" + serverReadTimeout
                + ", dataChannel=" + dataChannel + ", dataChannelReliability=" + dataChannelReliability
                + ", directAppConnection=" + directAppConnection + "]";
    }

    /**
     * Builds ConnectionOptions; every setter returns the builder. A requested data channel is
     * unreliable (best-effort) unless dataChannelReliability(true) is set.
     */
    public static class Builder {
        private String communicationChannels;
        private Route directConnectionRoute;
        private int readTimeout;
        private int idleTimeout;
        private int connectTimeout;
        /**
         * Starting at -1 lets getServerReadTimeout tell an unset value apart from an explicit 0,
         * which the other timeouts cannot do.
         */
        private int serverReadTimeout = -1;
        private boolean dataChannel;
        private boolean dataChannelReliability;
        private boolean directAppConnection;

        public Builder() {
        }

        public Builder communicationChannels(String communicationChannels) {
            this.communicationChannels = communicationChannels;
            return this;
        }

        public Builder directConnectionRoute(Route directConnectionRoute) {
            this.directConnectionRoute = directConnectionRoute;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder idleTimeout(int idleTimeout) {
            this.idleTimeout = idleTimeout;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder serverReadTimeout(int serverReadTimeout) {
            this.serverReadTimeout = serverReadTimeout;
            return this;
        }

        public Builder dataChannel(boolean dataChannel) {
            this.dataChannel = dataChannel;
            return this;
        }

        public Builder dataChannelReliability(boolean dataChannelReliability) {
            this.dataChannelReliability = dataChannelReliability;
            return this;
        }

        public Builder directAppConnection(boolean directAppConnection) {
            this.directAppConnection = directAppConnection;
            return this;
        }

        /**
         * build() can be called more than once. Each call gives a separate instance holding the
         * builder's values at that moment, so changing the builder between calls does not affect
         * instances already built.
         */
        public ConnectionOptions build() {
            return new ConnectionOptions(this);
        }
    }
}
