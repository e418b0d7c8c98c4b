/*
 * Wraps a single ConnectionV2 built from a ServiceEndpoint and hands out the client proxy for it.
 * The constructor accepts only ServiceEndpointImpl and copies its UUID, its service description
 * and its discovered channel ids into the ConnectionV2. Both connect and updateConnectionOptions
 * turn a string-keyed options map into ConnectionOptions through getConnectionOptions, which
 * validates each key and fills in defaults. connect also uses CONNECT_TIMEOUT to choose between a
 * timed and an untimed connect. close releases the same connection that connect used.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.thrift.ClientFactory;
import com.amazon.whisperlink.thrift.ConnectionV2;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import org.apache.thrift.TException;

import java.util.List;
import java.util.Map;

/**
 * A class which is used to create a connected proxy objects for a given ServiceEndpoint. The proxy
 * object that is created refers to the target service and is used to communicate with that service.
 */
public class EndpointConnection<T> {
    private static final String TAG = "EndpointConnection";

    /**
     * Defaults that getConnectionOptions uses when READ_TIMEOUT or IDLE_TIMEOUT is absent or
     * empty: 15 * 1000 = 15000 and 60 * 1000 = 60000.
     */
    static final int DEFAULT_READ_TIMEOUT = 15 * 1000;
    static final int DEFAULT_IDLE_TIMEOUT = 60 * 1000;

    /**
     * Zero also marks that no explicit connect timeout was given: when the parsed value equals it,
     * connect calls the one-argument ConnectionV2.connect.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 0;

    /**
     * Created once in the constructor and shared by connect, close and updateConnectionOptions, so
     * every client that connect returns refers to it.
     */
    private ConnectionV2<T> connection;

    public EndpointConnection(
            final ServiceEndpoint endpoint, final Class<T> iface) {
        // Only this implementation carries the UUID, service fields and extended info that the
        // ConnectionV2 is built from.
        if (!(endpoint instanceof ServiceEndpointImpl)) {
            throw new IllegalArgumentException("Invalid endpoint object");
        }
        final ServiceEndpointImpl endpointImpl = (ServiceEndpointImpl) endpoint;
        connection =
                new ConnectionV2<T>(
                        getDevice(endpointImpl),
                        getDescription(endpointImpl),
                        iface,
                        getChannelIds(endpointImpl),
                        new ServiceEndpointImplSerializer());
    }

    /**
     * Uses the same parsing and validation as connect, so a bad entry throws
     * IllegalArgumentException before the connection is touched.
     */
    public void updateConnectionOptions(Map<String, String> connectionOptionsMap) {
        ConnectionOptions connectionOptions = getConnectionOptions(connectionOptionsMap);
        connection.updateConnectionOptions(connectionOptions);
    }

    /**
     * Synchronized with close, so a connect and a close on this object never overlap.
     */
    @Nullable
    public synchronized T connect(@Nullable Map<String, String> connectionOptionsMap)
            throws TException {
        T  clientToReturn = null;
        // A null map means no connect timeout was given; a missing or empty value keeps the
        // default of 0.
        String connectTimeOutStr = null ==  connectionOptionsMap ? null :
                connectionOptionsMap.get("CONNECT_TIMEOUT");

        int connectTimeOut = DEFAULT_CONNECT_TIMEOUT;

        if (!StringUtil.isEmpty(connectTimeOutStr)) {
            try {
                connectTimeOut = Integer.valueOf(connectTimeOutStr);
                if (connectTimeOut < 0) {
                    // Thrown inside the try but not caught by it, because the catch takes only
                    // NumberFormatException; a non-numeric value such as "abc" is reported with
                    // the same message.
                    throw new IllegalArgumentException(
                            String.format("Invalid connect timeout value: %s", connectTimeOutStr));
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        String.format("Invalid connect timeout value: %s", connectTimeOutStr));
            }
        }
        ConnectionOptions connectionOptions = getConnectionOptions(connectionOptionsMap);

        // For example, a CONNECT_TIMEOUT of "5000" takes the timed overload with 5000, while "0"
        // or no entry takes the untimed one.
        if (DEFAULT_CONNECT_TIMEOUT == connectTimeOut) {
            clientToReturn = connection.connect(connectionOptions);
        } else {
            clientToReturn = connection.connect(connectionOptions, connectTimeOut);
        }

        // When FAST_UNRELIABLE is true, the data-channel client replaces the client returned by
        // connect.
        if (null != connectionOptions && connectionOptions.isDataChannelRequested()) {
            clientToReturn = connection.getDataChannelClient();
        }

        // Clients that implement Connectable get a reference to the ConnectionV2 they were
        // produced from.
        if (clientToReturn instanceof ClientFactory.Connectable) {
            ClientFactory.Connectable clientIface = (ClientFactory.Connectable) clientToReturn;
            clientIface.setConnection(connection);
        }
        return clientToReturn;
    }

    public synchronized void close() {
        connection.close();
    }

    /**
     * Only the endpoint UUID is carried over; the other Device arguments are null and 0.
     */
    private static Device getDevice(ServiceEndpointImpl endpointImpl) {
        return new Device(null, endpointImpl.getUuid(), 0);
    }

    private static Description getDescription(ServiceEndpointImpl endpointImpl) {
        return new Description(
                endpointImpl.getServiceId(),
                endpointImpl.getServiceName(),
                endpointImpl.getAccessLevel(),
                endpointImpl.getSecurity(),
                endpointImpl.getFlags(),
                endpointImpl.getVersion());
    }

    /**
     * Converts the DISCOVERED_CHANNEL_IDS string from the endpoint's extended info into a list
     * through ServiceEndpointImpl.stringAsList.
     */
    private static List<String> getChannelIds(ServiceEndpointImpl endpointImpl) {
        return ServiceEndpointImpl.stringAsList(
                endpointImpl
                        .getExtendedInfo()
                        .getValue(ExtendedInfoImpl.DISCOVERED_CHANNEL_IDS));
    }

    /**
     * Builds ConnectionOptions from optional string entries; each value is validated here and any
     * bad one throws IllegalArgumentException before build is reached.
     */
    static ConnectionOptions getConnectionOptions(@Nullable final Map<String, String> connectionOptionsMap) {
        String isDataChannelStr  = null;
        String isHighBandwidthConnRequiredStr  = null;
        String communicationChannels  = null;
        String readTimeoutStr  = null;
        String connectTimeoutStr  = null;
        String idleTimeoutStr  = null;
        String serverReadTimeout = null;

        // A null or empty map leaves every entry null, so only the defaults below apply.
        if (connectionOptionsMap != null && !connectionOptionsMap.isEmpty()) {
            isDataChannelStr = connectionOptionsMap.get("FAST_UNRELIABLE");
            isHighBandwidthConnRequiredStr = connectionOptionsMap.get("HIGH_BANDWIDTH");
            communicationChannels = connectionOptionsMap.get("COMMUNICATION_CHANNELS");
            readTimeoutStr = connectionOptionsMap.get("READ_TIMEOUT");
            connectTimeoutStr = connectionOptionsMap.get("CONNECT_TIMEOUT");
            idleTimeoutStr = connectionOptionsMap.get("IDLE_TIMEOUT");
            serverReadTimeout = connectionOptionsMap.get("SERVER_READ_TIMEOUT");
        }

        ConnectionOptions.Builder builder = new ConnectionOptions.Builder();

        // Boolean.valueOf accepts "true" in any letter case; anything else, such as "yes", leaves
        // the data channel off. When it is on, the data channel is requested as unreliable.
        if (!StringUtil.isEmpty(isDataChannelStr) && Boolean.valueOf(isDataChannelStr)) {
            builder.dataChannel(true);
            builder.dataChannelReliability(false);
        }

        // Uses the same true test as above, and a true value requests a direct app connection.
        if (!StringUtil.isEmpty(isHighBandwidthConnRequiredStr)
                && Boolean.valueOf(isHighBandwidthConnRequiredStr)) {
            builder.directAppConnection(true);
        }

        // A missing value defaults to FILTERED_CHANNELS. The check below compares exact,
        // case-sensitive strings, so "local_network" is rejected.
        if (StringUtil.isEmpty(communicationChannels)) {
            communicationChannels = "FILTERED_CHANNELS";
        }
        if (!"ANY_CHANNEL".equals(communicationChannels)
                && !"FILTERED_CHANNELS".equals(communicationChannels)
                && !"LOCAL_NETWORK".equals(communicationChannels)
                && !"cloud".equals(communicationChannels)) {
            throw new IllegalArgumentException("Invalid communication channels: " + communicationChannels);
        }

        builder.communicationChannels(communicationChannels);

        // An absent or empty value uses DEFAULT_READ_TIMEOUT; negative or non-numeric values
        // throw, and "0" is accepted.
        if (!StringUtil.isEmpty(readTimeoutStr)) {
            try {
                int readTimeout = Integer.parseInt(readTimeoutStr);
                if (readTimeout < 0) {
                    throw new IllegalArgumentException("Read timeout cannot be negative: " + readTimeoutStr);
                }
                builder.readTimeout(readTimeout);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid read timeout: " + readTimeoutStr);
            }
        } else {
            builder.readTimeout(DEFAULT_READ_TIMEOUT);
        }

        // Parsed here as well as in connect, because updateConnectionOptions reaches this method
        // without going through connect.
        if (!StringUtil.isEmpty(connectTimeoutStr)) {
            try {
                int connectTimeout = Integer.parseInt(connectTimeoutStr);
                if (connectTimeout < 0) {
                    throw new IllegalArgumentException("Connect timeout cannot be negative: " + connectTimeoutStr);
                }
                builder.connectTimeout(connectTimeout);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid connect timeout: " + connectTimeoutStr);
            }
        } else {
            builder.connectTimeout(DEFAULT_CONNECT_TIMEOUT);
        }

        if (!StringUtil.isEmpty(idleTimeoutStr)) {
            try {
                int idleTimeout = Integer.parseInt(idleTimeoutStr);
                // -1 is the only negative value allowed: "-1" passes and "-2" throws.
                if (idleTimeout < 0 && idleTimeout != -1) {
                    throw new IllegalArgumentException("Invalid idle timeout: " + idleTimeoutStr);
                }
                builder.idleTimeout(idleTimeout);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid idle timeout: " + idleTimeoutStr);
            }
        } else {
            builder.idleTimeout(DEFAULT_IDLE_TIMEOUT);
        }

        // Unlike the other timeouts this one has no default, so without an entry the builder is
        // given no server read timeout.
        if (!StringUtil.isEmpty(serverReadTimeout)) {
            try {
                int serverReadTimeoutInt = Integer.parseInt(serverReadTimeout);
                if (serverReadTimeoutInt < 0) {
                    throw new IllegalArgumentException("Server read timeout cannot be negative:" + serverReadTimeoutInt);
                }
                builder.serverReadTimeout(serverReadTimeoutInt);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid server read timeout: " + serverReadTimeout);
            }
        }
        return builder.build();
    }
}
