/*
 * Selects and builds Thrift client and server transports for reaching a service, using internal
 * channel factories when the destination is the local device and external channel factories when
 * it is remote; every factory comes from the PlatformManager. A client request enters
 * getTransportWithChannel, which first resolves a ConnectionInfo: from the Registrar for a remote
 * device, or as a local source/destination pair otherwise. It then takes either the bridge-service
 * path or the standard path. The standard path picks a factory, builds a raw transport from a
 * route, and wraps it in a TWhisperLinkTransport or a secure variant unless the transport is
 * already layered. The server-side methods wrap a channel's server transport in the same way. The
 * manager keeps no mutable state, and one shared instance is handed out through a holder class.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.ConnectionInfo;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Some methods use the package-private getPlatformManager() and others call
 * PlatformManager.getPlatformManager() directly. Overriding the former therefore only affects
 * getTransportForStandardService and the channel-selection helpers, not the public lookups or the
 * secure-feature checks.
 */
public class TTransportManager {
    private static final String TAG = "TTransportManager";

    // Internal Transports
    public static final String INTERNAL_TRANSPORT_BINDER = "binder";
    public static final String INTERNAL_TRANSPORT_MEMORY = "memory";
    public static final String INTERNAL_TRANSPORT_HTTP = "http";

    // External Transports
    public static final String EXTERNAL_TRANSPORT_SOCKET = "inet";
    /**
     * Several external transport ids share their string with an explorer id below ("bt", "dial",
     * "ssdp"), so a bare id string does not show which group it belongs to.
     */
    public static final String EXTERNAL_TRANSPORT_BT = "bt";
    public static final String EXTERNAL_TRANSPORT_PROXY = "prox";
    public static final String EXTERNAL_TRANSPORT_CLOUD = "cloud";
    public static final String EXTERNAL_TRANSPORT_WFD = "wfd";
    public static final String EXTERNAL_TRANSPORT_UDP = "udp";
    public static final String EXTERNAL_TRANSPORT_DIAL = "dial";

    //SSDP transport
    public static final String EXTERNAL_TRANSPORT_SSDP = "ssdp";

    //Device discovery providers
    public static final String EXPLORER_MDNS = "mdns";
    public static final String EXPLORER_BT = "bt";
    public static final String EXPLORER_TCOMM = "tcomm";
    public static final String EXPLORER_TCOMM_LOCAL = "tclocal";
    public static final String EXPLORER_DIAL = "dial";
    public static final String EXPLORER_INCOMING_CONNECTION_INET = "icinet";
    public static final String EXPLORER_INCOMING_CONNECTION_TCOMM = "ictcomm";
    public static final String EXPLORER_SSDP = "ssdp";

    /**
     * Chooses which Registrar call getTransportWithChannel uses to fetch ConnectionInfo:
     * API_LEVEL1 calls getConnectionInfo and API_LEVEL2 calls getConnectionInfo2.
     */
    public enum ApiLevel {
        API_LEVEL1,
        API_LEVEL2
    }

    /**
     * INSTANCE is created when this holder class is first initialised, which happens on the first
     * getTransportManager call. JVM class initialisation guarantees it is built exactly once, even
     * if several threads make that first call at the same time.
     */
    private static class SingletonHolder {
        private static final TTransportManager INSTANCE = new TTransportManager();

        public static TTransportManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Gets the singleton transport manager
     *
     * @return The singleton instance of the transport manager
     */
    public static TTransportManager getTransportManager() {
        return SingletonHolder.getInstance();
    }

    /**
     * Return an array of communication channel representing the communication channels used to
     * communicate with local devices(not main registrar)
     *
     * @return an array of communication channels
     */
    public TInternalCommunicationChannelFactory[] getInternalChannels() {
        // doGetChannels keeps only discoverable factories. It returns null when the platform
        // reports no internal channels at all, and that null is passed straight through. If
        // channels exist but none is discoverable, the caller gets an empty array instead.
        ArrayList<TCommunicationChannelFactory> ret = doGetChannels(PlatformManager.getPlatformManager().getAllInternalChannels());
        if (ret == null) {
            return null;
        }

        TInternalCommunicationChannelFactory[] result = new TInternalCommunicationChannelFactory[ret.size()];
        // Storing into the typed array needs every element to really be an internal factory, which
        // holds because the list was filtered from getAllInternalChannels; an element of another
        // type would raise ArrayStoreException.
        ret.toArray(result);
        return result;
    }

    /**
     * Return an array of communication channel representing the communication channels used to
     * communicate with remote devices (not main device)
     *
     * @return an array of communication channels
     */
    public TExternalCommunicationChannelFactory[] getExternalChannels() {
        // Same rules as getInternalChannels: null when the platform has no external channels, and
        // an empty array when none of them is discoverable.
        ArrayList<TCommunicationChannelFactory> ret = doGetChannels(PlatformManager.getPlatformManager().getAllExternalChannels());
        if (ret == null) {
            return null;
        }
        TExternalCommunicationChannelFactory[] result = new TExternalCommunicationChannelFactory[ret.size()];
        ret.toArray(result);
        return result;
    }

    /**
     * Get a specific communication channel (not main registrar)
     *
     * @param id - the id of a internal communication channel
     * @return the channel if found, or null if not
     */
    public TInternalCommunicationChannelFactory getInternalChannel(String id) {
        // Passes a null Description, so the lookup uses the id alone;
        // getInternalChannelFactoryWithChannel passes the service description instead.
        return PlatformManager.getPlatformManager().getInternalChannel(null, id);
    }

    /**
     * Get a specific communication channel (not main registrar)
     *
     * @param id - the id of a external communication channel
     * @return the channel if found, or null if not
     */
    public TExternalCommunicationChannelFactory getExternalChannel(String id) {
        return PlatformManager.getPlatformManager().getExternalChannel(id);
    }

    /**
     * Get the transport with the given remote device as destination
     *
     * @param device             the remote device
     * @param serviceDescription the service to connect to
     * @return the transport together with the id of the channel it uses
     */
    public TTransportExtended getTransportWithChannel(@Nullable Device device, @NotNull Description serviceDescription,
                                                      @Nullable String channel, @Nullable String protocolString, int timeout,
                                                      @Nullable ConnectionOptions options, @Nullable Set<String> excludeTransports) throws TTransportException {

        // Fetches ConnectionInfo through Registrar.getConnectionInfo (API_LEVEL1).
        return getTransportWithChannel(device, serviceDescription, channel, protocolString, timeout,
                options, excludeTransports, ApiLevel.API_LEVEL1);
    }

    /**
     * For a remote device it fetches ConnectionInfo from the Registrar, chooses between the
     * Registrar's device and the caller's device, and applies any direct route from the options. A
     * null or local device instead gets a ConnectionInfo whose source and destination are both the
     * local device. Bridge services then leave by their own path; all other services go to
     * getTransportForStandardService.
     */
    public TTransportExtended getTransportWithChannel(@Nullable Device device, @NotNull Description serviceDescription,
                                                      @Nullable String channel, @Nullable String protocolString, int timeout,
                                                      @Nullable ConnectionOptions options, @Nullable Set<String> excludeTransports,
                                                      ApiLevel apiLevel) throws TTransportException {

        ConnectionInfo connectionInfo = null;

        // A null device is handled like the local device and takes the else branch below.
        if (device != null && !WhisperLinkUtil.isLocalDevice(device)) {
            Connection<Registrar.Iface, Registrar.Client> conn = null;
            try {
                // A Registrar connection is opened on each call and closed in the finally block,
                // whether the query succeeded or threw.
                conn = WhisperLinkUtil.getRegistrarConnection();
                Registrar.Iface registrar = conn.getClient();

                // Get connectionInfo
                if (apiLevel == ApiLevel.API_LEVEL1) {
                    connectionInfo = registrar.getConnectionInfo(device.getUuid());
                } else if (apiLevel == ApiLevel.API_LEVEL2) {
                    connectionInfo = registrar.getConnectionInfo2(device.getUuid());
                }
            } catch (TException e) {
                // On any Thrift failure, a ConnectionInfo is built from the local device as source
                // and the caller's device as destination, so the connection can still be tried
                // with the routes the caller supplied.
                Log.error(TAG, "Exception when trying to get ConnectionInfo from Registrar. " +
                        "Using the default device passed in. Exception :" + e.getMessage());
                connectionInfo = new ConnectionInfo();
                connectionInfo.setSource(WhisperLinkUtil.getLocalDevice(true));
                connectionInfo.setDestination(device);

            } finally {
                if (conn != null) {
                    conn.close();
                }
            }

            // use the device from Registrar if it has routes, including one for the requested channel;
            // otherwise keep the device passed in
            Device remoteDeviceInRegistrar = connectionInfo.getDestination();
            // Example: channel "inet" while the Registrar's device has routes only for "bt". The
            // containsKey test fails, so the caller's device stays the destination. With an empty
            // channel, any Registrar device that has at least one route replaces device, and the
            // bridge path also receives that replacement.
            if (remoteDeviceInRegistrar == null || remoteDeviceInRegistrar.getRoutesSize() == 0 ||
                    (!StringUtil.isEmpty(channel) && !remoteDeviceInRegistrar.getRoutes().containsKey(channel))) {
                connectionInfo.setDestination(device);
            } else {
                device = remoteDeviceInRegistrar;
            }

            // A direct-connection route from the options is written into the destination's route
            // map under the requested channel key, replacing any route already stored there for
            // that channel.
            if (options != null && options.getDirectConnectionRoute() != null) {
                Device remoteDevice = connectionInfo.getDestination();
                Route directConnection = options.getDirectConnectionRoute();
                remoteDevice.getRoutes().put(channel, directConnection);
            }
        } else {
            // On this path the source and the destination are the same local Device object.
            connectionInfo = new ConnectionInfo();
            connectionInfo.setSource(WhisperLinkUtil.getLocalDevice(true));
            connectionInfo.setDestination(connectionInfo.getSource());
        }

        // The bridge check ignores the ConnectionInfo built above. It passes only the device,
        // which may have been replaced by the Registrar's copy, and no channel.
        if (isBridgeService(serviceDescription)) {
            Log.debug(TAG, String.format("Get transport for bridge service %s", serviceDescription.getSid()));
            return getTransportForBridgeService(device, serviceDescription, timeout, excludeTransports);
        }

        // When options are present, their read timeout is used; otherwise the connect timeout
        // doubles as the read timeout. Example: timeout 5000 with no options gives 5000 for both.
        // The internal path uses only timeout.
        int readTimeout = (options == null) ? timeout : options.getReadTimeout();
        return getTransportForStandardService(connectionInfo, serviceDescription, channel, protocolString, timeout, readTimeout, options, excludeTransports);
    }

    /**
     * Gets the delegated external server transport.
     *
     * @param channelId
     * @param secure
     * @return
     * @throws TTransportException
     */
    private TServerTransport getDelegateExternalServerTransport(String channelId, boolean secure)
            throws TTransportException {
        // Looks up the factory by id and fails if none is registered. The server transport it
        // returns may still be null; getExternalServerTransport turns that into an exception.
        TExternalCommunicationChannelFactory extChannel = getExternalChannel(channelId);
        if (extChannel == null) {
            throw new TTransportException("Failed to get external communication factory for channel: " + channelId);
        }

        TServerTransport delegateServerTransport;
        if (secure) {
            delegateServerTransport = extChannel.getSecureServerTransport();
        } else {
            delegateServerTransport = extChannel.getServerTransport();
        }
        return delegateServerTransport;
    }

    /**
     * Gets the external server transport.
     *
     * @param channelId
     * @param secure
     * @return
     * @throws TTransportException
     */
    public final TServerTransport getExternalServerTransport(String channelId,
                                                             boolean secure) throws TTransportException {
        TServerTransport delegateServerTransport = getDelegateExternalServerTransport(channelId, secure);
        if (delegateServerTransport == null) {
            throw new TTransportException("Failed to get delegate external server transport for channel: " + channelId);
        }

        // A secure request needs SecureTransportFeature; without it the call throws instead of
        // falling back to an unencrypted server transport. The two false flags differ from the
        // true, true passed on the internal server path.
        if (secure) {
            boolean secureTransportSupported = PlatformManager.getPlatformManager()
                    .isFeatureSupported(SecureTransportFeature.class);
            if (secureTransportSupported) {
                SecureTransportFeature secureTransportFeature = PlatformManager.getPlatformManager().getFeature(
                        SecureTransportFeature.class);
                return secureTransportFeature.getSecureWhisperLinkServerTransport(delegateServerTransport, null,
                        channelId, false, false);
            } else {
                throw new TTransportException("Failed to get the external server transport");
            }
        } else {
            // Non-secure external servers use the two-argument TWhisperLinkServerTransport
            // constructor, whereas the internal path passes two extra true flags.
            return new TWhisperLinkServerTransport(delegateServerTransport, channelId);
        }
    }

    /**
     * Gets the internal server transport.
     *
     * @param description
     * @param channel
     * @param timeout
     * @return
     * @throws TTransportException
     */
    public TServerTransport getInternalServerTransport(Description description, TInternalCommunicationChannelFactory channel, int timeout)
            throws TTransportException {
        TServerTransport serverTrans = null;
        // The first decision uses internal encryption and selects the channel's secure server
        // transport. Negative timeouts are clamped to 0, here and in the client paths.
        boolean secure = WhisperLinkUtil.serviceRequiresInternalEncryption(description.security);

        if (secure)
            serverTrans = channel.getSecureServerTransport(description.sid, timeout < 0 ? 0 : timeout);
        else {
            serverTrans = channel.getServerTransport(description.sid, timeout < 0 ? 0 : timeout);

            // Bridge services get a TBridgeServerTransport wrapper.
            if (isBridgeService(description)) {
                serverTrans = new TBridgeServerTransport(serverTrans);
            }
        }

        // Layered and object-cache server transports are returned unchanged. Anything else is
        // wrapped, and a second, separate check (connectionRequiresEncryption, not the
        // internal-encryption check above) decides between the secure and the plain wrapper.
        if (!(serverTrans instanceof TLayeredServerTransport)
                && !(serverTrans instanceof TWpObjectCacheServerTransport)) {
            secure = WhisperLinkUtil.connectionRequiresEncryption(description.getSecurity());

            if (secure) {

                if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
                    SecureTransportFeature acMgr =
                            PlatformManager.getPlatformManager().getFeature(SecureTransportFeature.class);
                    serverTrans = acMgr.getSecureWhisperLinkServerTransport(
                            serverTrans, null, channel.getCommunicationChannelId(), true, true);
                } else {
                    // When encryption is required but the feature is absent, there is no plaintext
                    // fallback; the call fails.
                    throw new TTransportException("Secure Transport not supported");
                }
            } else {
                serverTrans = new TWhisperLinkServerTransport(serverTrans, channel.getCommunicationChannelId(), true, true);
            }
        }
        return serverTrans;
    }

    /**
     * Creates a transport and opens it so that the required
     * ConnInfo can be generated
     *
     * @param channelId - the id of the channel used to create the transport
     * @return - the open transport together with its local connection info
     */
    public TTransportExtended getOpenTransport(String channelId) throws TTransportException {
        // No connInfo is set in the options and both timeouts are 0. The transport is opened
        // before getLocalTransportConnInfo is asked for the local connection info, and that info
        // is returned alongside the transport.
        TExternalCommunicationChannelFactory extFactory = PlatformManager.getPlatformManager().getExternalChannel(channelId);
        if (extFactory == null) {
            throw new TTransportException("Could not find factory for channel :" + channelId);
        }
        TTransport transport = extFactory.getTransport(new TransportOptions.Builder()
                .connectTimeout(0)
                .readTimeout(0).build());

        if (transport == null) {
            throw new TTransportException("Could not create transport for channel :" + channelId);
        }
        transport.open();
        String connInfo = extFactory.getLocalTransportConnInfo(transport);
        if (connInfo == null) {
            throw new TTransportException("Could not create connection info for channel :" + channelId);
        }
        return new TTransportExtended(transport, channelId, connInfo);
    }

    /**
     * Creates a transport to the given remote connection info
     *
     * @param channelId - the id of the channel used to create the transport
     * @param connInfo  - the remote connection info
     * @return - The transport instance.
     */
    public TTransport getTransport(String channelId, String connInfo) throws TTransportException {
        TExternalCommunicationChannelFactory extFactory = PlatformManager.getPlatformManager().getExternalChannel(channelId);
        if (extFactory == null) {
            throw new TTransportException("Could not find factory for channel :" + channelId);
        }
        // The connInfo string is parsed into a Route by the channel's own parser. Unlike
        // getOpenTransport, the transport returned here is not opened.
        Route r = extFactory.parseRoute(connInfo);
        Log.debug(TAG, "Route obtained from channel :" + channelId + " is :" + r);
        TTransport transport = extFactory.getTransport(new TransportOptions.Builder()
                .connInfo(r)
                .connectTimeout(0)
                .readTimeout(0).build());
        if (transport == null) {
            throw new TTransportException("Could not create transport for channel :" + channelId);
        }
        return transport;
    }

    /**
     * The casts assume every element is a TCommunicationChannelFactory; any other element raises
     * ClassCastException. Returns null only for an empty input collection, and otherwise a list
     * that may be empty. Example: three channels with one discoverable give a list of one.
     */
    private ArrayList<TCommunicationChannelFactory> doGetChannels(Collection<?> channels) {
        ArrayList<TCommunicationChannelFactory> result = new ArrayList<TCommunicationChannelFactory>(
                channels.size());
        if (channels.size() > 0) {

        	for(Object f : channels) {
        		if (((TCommunicationChannelFactory)f).isDiscoverable()) {
        			result.add((TCommunicationChannelFactory)f);
        		}
        	}
            return result;
        } else {
            return null;
        }
    }

    /**
     * Package-private; code outside the package obtains the shared instance through
     * getTransportManager.
     */
    TTransportManager() {
        super();
    }


    /**
     * Creates an external cloud, wifi, or bt transport for the given device.
     *
     * @param device            the remote device
     * @param channelId         channel for the connection
     * @param connectTimeout    the connect timeout
     * @param readTimeout       the read timeout
     * @param secure            whether the service requires secure connection
     * @param excludeTransports A set of transports which should not be used
     * @return the new transport data
     * @throws TTransportException
     */
    protected TTransportExtended getExternalTransport(Device device, String channelId,
                                                      int connectTimeout, int readTimeout, boolean secure, Set<String> excludeTransports)
            throws TTransportException {
        // if no routes, return null transport
        if (device == null || device.getRoutesSize() == 0) {
            Log.error(TAG, "Unable to get external transport, device or " +
                    "routes is null, channel=" + channelId);
            return null;
        }

        // A named channel is used only if it is a route key of the device. With no name, the first
        // factory in natural order that is ready, not excluded and has a route is chosen.
        TExternalCommunicationChannelFactory extChannelFactory = getExternalChannelFactory(device, channelId, excludeTransports);
        if (extChannelFactory == null) {
            Log.error(TAG, "Unable to get external transport, channel factory is null," +
                    " channel=" + channelId);
            return null;
        }

        // The route is keyed by the chosen factory's own id rather than by channelId. A route key
        // that maps to a null Route ends here with a null result.
        Route routeInfo = device.getRoutes().get(extChannelFactory.getCommunicationChannelId());
        if (routeInfo == null) {
            Log.error(TAG, "Unable to get external transport, route info null, " +
                    "channel=" + channelId);
            return null;
        }
        TTransport transport = null;
        // Negative timeouts become 0. The route travels in connInfo so the factory knows the
        // destination, and the transport comes back unopened.
        if(secure) {
        	transport = extChannelFactory.getSecureTransport(new TransportOptions.Builder()
                    .connInfo(routeInfo).connectTimeout(connectTimeout < 0 ? 0 : connectTimeout)
                    .readTimeout(readTimeout < 0 ? 0 : readTimeout).build());
        }
        else {
        	transport = extChannelFactory.getTransport(new TransportOptions.Builder()
                    .connInfo(routeInfo).connectTimeout(connectTimeout < 0 ? 0 : connectTimeout)
                    .readTimeout(readTimeout < 0 ? 0 : readTimeout).build());
        }
        // Records the id of the factory actually used, so callers learn the channel even when
        // channelId was empty.
        return new TTransportExtended(transport, extChannelFactory.getCommunicationChannelId());
    }

    /**
     * Creates an internal transport for the given service.
     *
     * @param serviceDescription the service
     * @param timeout            the timeout
     * @return the new transport data
     * @throws TTransportException
     */
    protected TTransportExtended getInternalTransport(Description serviceDescription, String channel,
                                                      int timeout, Set<String> excludeTransports) throws TTransportException {
        // Prefers the named channel, or the platform default, for this service; failing that, it
        // takes the first valid internal factory.
        TInternalCommunicationChannelFactory factory = getInternalChannelFactory(
                serviceDescription, channel, excludeTransports);

        if (factory == null) {
            Log.error(TAG, "Unable to get internal transport, channel factory is null");
            return null;
        }

        TTransport transport = null;
        // The client side uses the same internal-encryption check as the first decision in
        // getInternalServerTransport. The service's sid names the target service on the channel.
        if(WhisperLinkUtil.serviceRequiresInternalEncryption(serviceDescription.getSecurity())) {
        	transport = factory.getSecureTransport(serviceDescription.getSid(),
                    timeout < 0 ? 0 : timeout);
        } else {
        transport = factory.getTransport(serviceDescription.getSid(),
                timeout < 0 ? 0 : timeout);
        }
        return new TTransportExtended(transport, factory.getCommunicationChannelId());

    }

    /**
     * A service counts as a bridge service only when its flags include REQUIRE_DEVICE and its
     * access level includes LOCAL; both bit-field tests must pass.
     */
    private boolean isBridgeService(@NotNull Description serviceDescription) {
        return ThriftEnumBitFieldUtil.contains(serviceDescription.getFlags(), Flags.REQUIRE_DEVICE) &&
                ThriftEnumBitFieldUtil.contains(serviceDescription.getAccessLevel(), AccessLevel.LOCAL);
    }

    private TTransportExtended getTransportForBridgeService(Device device, Description serviceDescription,
                                                            int timeout, Set<String> excludeTransports) throws TTransportException {
        // A null channel makes the default internal channel the first choice. The internal
        // transport is wrapped in a TBridgeTransport together with the target device. When no
        // internal factory is found, a result holding a null transport and a null channel is
        // returned, not null.
        TTransportExtended internalTransportData = getInternalTransport(serviceDescription, null,
                timeout, excludeTransports);
        if (internalTransportData != null) {
            return new TTransportExtended(new TBridgeTransport(internalTransportData.transport,
                    device), internalTransportData.commID);
        }
        return new TTransportExtended(null, null);
    }

    /**
     * Builds the client transport for a non-bridge service: internal for a local destination,
     * external otherwise. It then adds connection metadata taken from the local device's route for
     * the chosen channel, and wraps the raw transport with the source, destination, service, hash
     * and version details. A failed lookup gives a result with a null transport and the requested
     * channel; the method itself never returns null.
     */
    @Nullable
    private TTransportExtended getTransportForStandardService(@Nullable ConnectionInfo connectionInfo, @NotNull Description serviceDescription,
                                                              @Nullable String channel, @Nullable String protocolString, int timeout, int readTimeout,
                                                              @Nullable ConnectionOptions options, @Nullable Set<String> excludeTransports) throws TTransportException {
        TTransportExtended transportData = null;
        String associatedTransportId = null;
        // On the local path, secure stays false, so local transports always get the plain wrapper
        // below; only remote destinations consult connectionRequiresEncryption.
        boolean secure = false;

        Device remoteDevice = connectionInfo.getDestination();

        // A null destination counts as local.
        if (isLocalDevice(remoteDevice)) {
            Log.debug(TAG, String.format("Get transport for local device %s", serviceDescription.getSid()));
            transportData = getInternalTransport(serviceDescription, channel, timeout,
                    excludeTransports);
        } else {
            Log.debug(TAG, String.format("Get transport for remote device %s", serviceDescription.getSid() + "; channel:" + channel));
            secure = WhisperLinkUtil.connectionRequiresEncryption(serviceDescription.getSecurity());

            transportData = getExternalTransport(remoteDevice, channel, timeout, readTimeout,
                    secure, excludeTransports);
            if (transportData != null) {
                // An associated data-channel id is worked out only for remote transports that were
                // actually created.
                associatedTransportId = extractAssociatedTransportId(options);
            }
        }
        if (transportData == null) {
            return new TTransportExtended(null, channel);
        }

        String connectionMetadata = null;

        // connectionMetadata stays null unless an external factory is registered for the chosen
        // channel id and the local device has a route under that same id.
        TExternalCommunicationChannelFactory channelFactory =
                getPlatformManager().getExternalChannel(transportData.commID);
        Device localDevice = connectionInfo.getSource();
        if (channelFactory != null) {
            if (localDevice != null && localDevice.getRoutesSize() > 0) {
                if (localDevice.getRoutes().containsKey(transportData.commID)) {
                    Route chosenRoute = localDevice.getRoutes().get(transportData.commID);
                    connectionMetadata = channelFactory.getConnectionMetadata(chosenRoute);
                }
            }
        }

        TTransport transport = transportData.transport;

        // Layered and object-cache transports are returned without a new wrapper; options are
        // applied only to transports wrapped here.
        if (shouldWrapTransport(transport)) {
            boolean secureTransportSupported = PlatformManager.getPlatformManager()
                    .isFeatureSupported(SecureTransportFeature.class);
            // The secure wrapper is used only when the feature is present and encryption is
            // required; every other combination gets the plain TWhisperLinkTransport.
            if (secureTransportSupported && secure) {
                SecureTransportFeature acMgr = PlatformManager.getPlatformManager().getFeature(
                        SecureTransportFeature.class);
                transport = acMgr.getSecureWhisperLinkTransport(transport,
                        associatedTransportId, serviceDescription, localDevice, remoteDevice,
                        transportData.commID, protocolString, connectionInfo.getSourceServicesHash(),
                        connectionInfo.getConnectionInfoVersion(), connectionMetadata,
                        localDevice.getAccountHint(), WhisperLinkUtil.getAmazonDeviceType(localDevice));
            } else {
                transport = new TWhisperLinkTransport(transport, associatedTransportId,
                        serviceDescription, localDevice, remoteDevice, transportData.commID, protocolString,
                        connectionInfo.getSourceServicesHash(), connectionInfo.getConnectionInfoVersion(),
                        connectionMetadata, localDevice.getAccountHint(), WhisperLinkUtil.getAmazonDeviceType(localDevice));
            }

            // The direct app connection flag is set only on a transport wrapped during this call,
            // never on a pass-through layered transport.
            if(options != null && options.isDirectAppConnectionRequested()) {
                ((TWhisperLinkTransport)transport).setDirectAppConnectionRequest(true);
            }
        }

        return new TTransportExtended(transport, transportData.commID);
    }

    /**
     * Since some transport may have options that can be updated using
     * {@link TransportOptions}, updated the given options for the given
     * transport on a specific channel. If the transport is of type
     * {@link TLayeredTransport}, its delegate is the one updated.
     *
     * @param transport The transport that needs to be updated.
     * @param channel   The channel used to create the transport.
     * @param options   The options that needs to be updated for the given
     *                  transport.
     */
    public void updateTransportConnectionOptions(TTransport transport, String channel,
                                                 TransportOptions options) {
        // Options go to the channel's raw transport, so a layered wrapper is unwrapped one level
        // through getDelegate. channel must name a registered external channel, because the lookup
        // result is used without a null check.
        if (transport instanceof TLayeredTransport) {
            TLayeredTransport layeredTransport = (TLayeredTransport) transport;
            getExternalChannel(channel).updateTransport(layeredTransport.getDelegate(), options);
        } else {
            getExternalChannel(channel).updateTransport(transport, options);
        }
    }

    /**
     * True only when the transport implements AuthenticationFeature and reports support; any other
     * transport, including null, gives false.
     */
    protected static boolean isTransportAuthenticationSupported(TTransport transport) {
        Log.debug(TAG, "isAuthenticationFeatureTransport - transport:" + transport);
        return transport instanceof AuthenticationFeature &&
                ((AuthenticationFeature) transport).isAuthenticationSupported();
    }

    private boolean isLocalDevice(@Nullable Device device) {
        return device == null || WhisperLinkUtil.isLocalDevice(device);
    }

    /**
     * Returns the id of the first external channel, in natural order, whose transport features
     * satisfy the requested data-channel filter. The result is null when no data channel was
     * requested, when the filter is null, or when nothing matches.
     */
    @Nullable
    private String extractAssociatedTransportId(@Nullable ConnectionOptions options) {
        String associatedTransportId = null;
        if (options != null && options.isDataChannelRequested()) {
            TExternalCommunicationChannelFactory associatedChannelFactory =
                    getFilteredExternalChannelFactory(options.getDataChannelFilter());
            Log.debug(TAG, "AssociatedFactory obtained :" + associatedChannelFactory);
            if (associatedChannelFactory != null) {
                associatedTransportId = associatedChannelFactory.getCommunicationChannelId();
            }
            Log.debug(TAG, "Associated Id obtained :" + associatedTransportId);
        }
        return associatedTransportId;
    }

    /**
     * Transports that already carry a layered or object-cache wrapper are left as they are.
     */
    private boolean shouldWrapTransport(@NotNull TTransport transport) {
        return !(transport instanceof TLayeredTransport) &&
                !(transport instanceof TWpObjectCacheTransport);
    }

    /**
     * The first stage (the named channel, or the default) does not apply excludeTransports, so it
     * is used even if its id is excluded. Only the fallback stage, the first discoverable and
     * non-excluded factory in TreeSet order, honours the exclusions.
     */
    TInternalCommunicationChannelFactory getInternalChannelFactory(
            Description serviceDescription, String channel, Set<String> excludeTransports) {
        TInternalCommunicationChannelFactory factory = getInternalChannelFactoryWithChannel(serviceDescription, channel);
        if (factory != null) {
            return factory;
        }

        Set<TInternalCommunicationChannelFactory> orderedFactories = getOrderedInternalChannelFactories(excludeTransports);
        Iterator<TInternalCommunicationChannelFactory> iter = orderedFactories.iterator();
        return iter.hasNext() ? iter.next() : null;
    }

    TInternalCommunicationChannelFactory getInternalChannelFactoryWithChannel(
            Description serviceDescription, String channel) {
        // An empty or null channel falls back to the platform's default internal channel id.
        return getPlatformManager().getInternalChannel(serviceDescription, 
                StringUtil.isEmpty(channel) ? getDefaultInternalChannel() : channel);
    }

    Set<TInternalCommunicationChannelFactory> getOrderedInternalChannelFactories(Set<String> excludeTransports) {
        // TreeSet orders factories by their natural ordering, so they must be Comparable or adding
        // throws ClassCastException. It also drops any factory that compares equal to one already
        // added.
        Set<TInternalCommunicationChannelFactory> channels =
                new TreeSet<TInternalCommunicationChannelFactory>();

        for (TInternalCommunicationChannelFactory channel :
                getPlatformManager().getAllInternalChannels()) {
            if (isValidInternalChannel(channel, excludeTransports)) {
                channels.add(channel);
            }
        }
        return channels;
    }

    private String getDefaultInternalChannel() {
        return PlatformManager.getPlatformManager().getDefaultInternalChannel();
    }

    /**
     * A named channel decides the result alone: it is used if it is a route key of the device,
     * with no readiness or exclusion check, and a miss returns null instead of falling back to
     * automatic selection.
     */
    TExternalCommunicationChannelFactory getExternalChannelFactory(Device device, String channelId, Set<String> excludeTransports) {
        if (device == null) {
            return null;
        }

        if(!StringUtil.isEmpty(channelId)) {
            return getExternalChannelFactoryWithChannel(device, channelId);
        }

        Set<TExternalCommunicationChannelFactory> orderedFactories = getOrderedExternalChannelFactories(device, excludeTransports);
        Iterator<TExternalCommunicationChannelFactory> iter = orderedFactories.iterator();
        return iter.hasNext() ? iter.next() : null;
    }

    TExternalCommunicationChannelFactory getExternalChannelFactoryWithChannel(Device device, String channelId) {
        if (StringUtil.isEmpty(channelId))
            return null;
        if (isChannelAvailableInDevice(device, channelId)) {
            Log.debug(TAG, "Getting external transport for channel:" + channelId);
            return getPlatformManager().getExternalChannel(channelId);
        }
        return null;
    }

    /**
     * The candidates are the device's route keys, not every platform channel. Each key must map to
     * a registered factory that is ready, not excluded, and has a non-null route. Example: routes
     * {inet, bt} with bt excluded leave only the inet factory, and only if it is ready.
     */
    Set<TExternalCommunicationChannelFactory> getOrderedExternalChannelFactories(Device device, Set<String> excludeTransports) {
        Set<TExternalCommunicationChannelFactory> channels =
                new TreeSet<TExternalCommunicationChannelFactory>();

        if (device == null || device.getRoutesSize() == 0) {
            return channels;
        }

        for (String channelIdKey : device.getRoutes().keySet()) {
            TExternalCommunicationChannelFactory channel = getPlatformManager().getExternalChannel(channelIdKey);
            Log.debug(TAG, "Getting external transport for channel:" + channelIdKey 
                    + ": Channel connected? :" 
                    + ((channel == null) ? false : channel.isChannelReady()) 
                    + ": ext channel :" + channel);
            if (isValidExternalChannel(device, channel, excludeTransports)) {
                channels.add(channel);
            }
        }
        return channels;
    }

    private boolean isChannelAvailableInDevice(Device device, String channelId) {
        return device != null
                && device.getRoutesSize() != 0 && device.getRoutes().containsKey(channelId);
    }

    /**
     * Internal channels are filtered on discoverability; external channels are filtered on
     * readiness and on having a route.
     */
    private boolean isValidInternalChannel(TInternalCommunicationChannelFactory channel,
                                           Set<String> excludeTransports) {
        return channel != null && channel.isDiscoverable() &&
                !isChannelExcluded(channel, excludeTransports);
    }

    private boolean isValidExternalChannel(Device device,
                                           TExternalCommunicationChannelFactory channel,
                                           Set<String> excludeTransports) {
        return channel != null && channel.isChannelReady() &&
                !isChannelExcluded(channel, excludeTransports)
                && hasValidRoute(device, channel);
    }

    /**
     * Exclusion compares channel ids; a null set excludes nothing.
     */
    private static boolean isChannelExcluded(TCommunicationChannelFactory channel,
                                             Set<String> excludeTransports) {
        return excludeTransports != null &&
                excludeTransports.contains(channel.getCommunicationChannelId());
    }

    /**
     * device and its route map must be non-null here, which getOrderedExternalChannelFactories
     * ensures by returning early for a null device or empty routes.
     */
    private boolean hasValidRoute(Device device, TExternalCommunicationChannelFactory channel) {
        return channel != null &&
                device.getRoutes().get(channel.getCommunicationChannelId()) != null;
    }


    /**
     * Scans every external channel on the platform, not just a device's routes, and keeps those
     * whose features satisfy the filter. Channels without feature information are skipped, and
     * readiness is not checked.
     */
    private TExternalCommunicationChannelFactory getFilteredExternalChannelFactory(
            TransportFeatures.TransportFeaturesFilter filter) {
        if (filter == null) {
            Log.info(TAG, "Filter is null");
            return null;
        }
        Set<TExternalCommunicationChannelFactory> channels =
                new TreeSet<TExternalCommunicationChannelFactory>();

        for (TExternalCommunicationChannelFactory channel :
                PlatformManager.getPlatformManager().getAllExternalChannels()) {
            Log.info(TAG, "Looking at channel :" + (channel != null ? channel.getCommunicationChannelId() : "No id"));
            if (channel != null && channel.getTransportFeatures() != null
                    && channel.getTransportFeatures().satisfiesFilter(filter)) {
                channels.add(channel);
            }
        }
        Log.debug(TAG, "Associated channels size=" + channels.size());
        // channels will already be ordered in natural order
        // so we just need to get the first channel in the set
        if (channels.size() > 0) {
            return channels.iterator().next();
        }
        return null;
    }

    PlatformManager getPlatformManager() {
        return PlatformManager.getPlatformManager();
    }

    /**
     * This class is used to return a tuple from
     * {@link TTransportManager#getTransportWithChannel}
     */

    public static class TTransportExtended {
        /**
         * transport is null in the failure results built by the bridge and standard paths, so
         * callers have to check it; commID is the id of the channel that was actually used.
         */
        public final TTransport transport;
        public final String commID;
        /**
         * connInfo is set only by getOpenTransport, where it holds the local connection info of
         * the opened transport; every other result leaves it null.
         */
        public final String connInfo;

        public TTransportExtended(@NotNull TTransport transport, @Nullable String channel, @Nullable String connInfo) {
            super();
            this.transport = transport;
            commID = channel;
            this.connInfo = connInfo;
        }

        public TTransportExtended(@NotNull TTransport transport, @Nullable String channel) {
            this(transport, channel, null);
        }

        /**
         * Returns commID under a channel-oriented name.
         */
        public String getChannel() {
            return commID;
        }

    }
}
