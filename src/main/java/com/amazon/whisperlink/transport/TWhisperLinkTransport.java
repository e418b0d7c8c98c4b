/*
 * Wraps an underlying Thrift transport with a text handshake in the form of an HTTP/1.0 request
 * and response. The client sends a POST request line plus key:value headers that describe its
 * device, the target service, channel, protocol and security data. The server parses and validates
 * those headers, then answers with a status line and its own response headers. open() runs the
 * side chosen by isClient. After that, checkAndRead lets a client consume the server's status on
 * its first read, and checkAndWrite lets a server emit its status before its first payload write.
 * Payload writes are gathered in a fixed-size buffer, which is pushed to the delegate on overflow
 * or flush.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import org.apache.thrift.TException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * One instance holds the handshake state for one side of a connection. The same fields carry
 * outgoing values on the client and values parsed from the caller's headers on the server, so what
 * a field means depends on isClient.
 */
public class TWhisperLinkTransport extends TLayeredTransport {
    private static final String TAG = "TWhisperLinkTransport";

    /**
     * Service version used when no Description is supplied. The server accepts a version header
     * only if it parses as a short, and -1 does.
     */
    protected static final short DEFAULT_SERVICE_VERSION = -1;
    /**
     * Together with HTTP_CMD_VERSION and a CRLF this forms the client's request line, and
     * serverOpenResponse finds the header block by searching for this prefix.
     */
    public static final String HTTP_CMD_PREFIX = "POST /whisperlink ";
    /**
     * Server status lines begin with this. doFirstRead treats any response that does not start
     * with it as a 400.
     */
    public static final String HTTP_TYPE_PREFIX = "HTTP/";
    public static final String HTTP_VERSION = "1.0";
    public static final String HTTP_CMD_VERSION = HTTP_TYPE_PREFIX + HTTP_VERSION;
    public static final String HTTP_HEADER_SERVICE_UUID = "x-amzn-svc-uuid";
    public static final String HTTP_HEADER_SERVICE_VERSION = "x-amzn-svc-version";
    public static final String HTTP_HEADER_DEVICE_UUID = "x-amzn-dev-uuid";
    public static final String HTTP_HEADER_DEVICE_NAME = "x-amzn-dev-name";
    public static final String HTTP_HEADER_DEVICE_TYPE = "x-amzn-dev-type";
    public static final String HTTP_HEADER_DEVICE_VERSION = "x-amzn-dev-version";
    public static final String HTTP_HEADER_CLIENT_APP_ID = "x-amzn-cli-app-id";
    public static final String HTTP_HEADER_SERVICE_PROTOCOL = "x-amzn-protocol";
    /**
     * List comma separated list of protocols supported by the service.
     */
    public static final String HTTP_HEADER_SUPPORTED_PROTOCOLS = "x-amzn-avail-prots";
    public static final String HTTP_HEADER_ASSOCIATED_TRANSPORT_ID = "x-amzn-assoc-trans-id";
    /**
     * Response header through which the server returns connection info for the transport named in
     * the request's associated-transport header. The client passes that info to
     * TTransportManager.getTransport.
     */
    public static final String HTTP_RESPONSE_ASSOCIATED_TRANSPORT_INFO =
            "x-amzn-assoc-trans-port";
    public static final String HTTP_HEADER_LOCAL_PUBLIC_KEY = "x-amzn-loc-pub-key";
    public static final String HTTP_HEADER_REMOTE_PUBLIC_KEY = "x-amzn-rem-pub-key";
    /**
     * The server applies this value with setSocketTimeout, in milliseconds, only when its delegate
     * is a TSocket and the value is not -1.
     */
    public static final String HTTP_HEADER_SERVER_READ_TIMEOUT = "x-amzn-ser-read-timeout";
    /**
     * The server parses this as an int. If parsing fails, the services hash, metadata, account
     * hint and device-type values from the same request are all discarded.
     */
    public static final String HTTP_HEADER_CONNECTION_VERSION = "x-amzn-connection-version";
    public static final String HTTP_HEADER_SERVICES_HASH = "x-amzn-svc-hash";
    public static final String HTTP_HEADER_CONNECTION_METADATA = "x-amzn-connection-metadata";
    public static final String HTTP_HEADER_ACCOUNT_HINT = "x-amzn-account-hint";
    public static final String HTTP_HEADER_AMAZON_DEVICE_TYPE = "x-amzn-amzn-dev-type";
    /**
     * The client sends this with the value true only when directAppConnectionRequest is set. The
     * server copies it into its own flag with Boolean.parseBoolean.
     */
    public static final String HTTP_HEADER_DIRECT_APP_CONNECTION = "x-amzn-app-conn";
    /**
     * The client reads this response header only if it asked for a direct app connection.
     */
    public static final String HTTP_RESPONSE_DIRECT_APP_CONNECTION_INFO = "x-amzn-app-conn-info";

    // In some cases, the device-to-device handshake does not include the
    // protocol field, but the receiver still needs the value.
    public static final String HEADER_VALUE_UNKNOWNPROTOCOL = "UNKNOWN-PROTOCOL";

    /**
     * Exclusive upper bound for connection ids, so an id is a decimal string from 0 to 8191. Ids
     * come from a random draw and can repeat across connections.
     */
    private static final int MAX_RANDOM_NUMBER = 8192;
    /**
     * A randomly generated id string per connection. A server and client share a connection id.
     * This id can be used for logging purposes for determining connection instances across sides.
     */
    protected static final String HTTP_HEADER_CONNECTION_ID = "x-amzn-connection-id";
    /**
     * One generator shared by all instances. java.util.Random is thread-safe, so constructors on
     * different threads can draw from it at the same time.
     */
    private static Random randomNumberGenerator = new Random();
    /**
     * Identifies a channel in which the client should establish a connection with the server.
     */
    public static final String HTTP_HEADER_CHANNEL_ID = "x-amzn-channel";

    /**
     * States of the parseHeaders scanner: skipping spaces before a key, inside a key, skipping
     * spaces before a value, inside a value, and waiting for the LF that ends a line.
     */
    private static final int KEY_START = 0;
    private static final int KEY_BODY = 1;
    private static final int VAL_START = 2;
    private static final int VAL_BODY = 3;
    private static final int END = 4;

    /**
     * Means no status has been chosen yet. A server emitting its status with this value sends 200
     * instead, and a client that parses -1 from a response treats it as 400.
     */
    public static final int HTTP_RESPONSE_NOT_SET = -1;
    public static final int HTTP_OK = 200;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_URI_TOO_LONG = 414;
    public static final int HTTP_INTERNAL_ERROR = 500;
    public static final int HTTP_NOT_IMPLEMENTED = 501;
    public static final int HTTP_SERVER_BUSY = 503;
    public static final int HTTP_WP_CORE_BUSY = 504;
    /**
     * Sent instead of 401 when authentication reports an unknown caller device.
     * getWPTExceptionByErrorCode maps it to type 1008.
     */
    public static final int HTTP_NO_CALLER_DEVICE = 505;
    public static final int HTTP_DIRECT_CONNECTION_UNSUPPORTED = 506;
    public static final int HTTP_DIRECT_CONNECTION_RESPONSE_ERROR = 507;

    /**
     * Initial capacity of the map the server parses request headers into. The HashMap grows past
     * it when more headers arrive.
     */
    protected static final int NUMBER_OF_HEADER_ITEMS = 10;

    /**
     * Second transport tied to this connection by id. The server finds it among open transports,
     * the client builds it from the response header, and close() closes it together with the
     * delegate.
     */
    protected TTransport         associatedTransport;
    protected String             associatedTransportId;
    /**
     * On the client this is the target service. On the server it starts as a placeholder, and its
     * sid is overwritten with the requested service id once the request is accepted.
     */
    protected Description        service;
    /**
     * On the client this is the identity sent in the request. On the server serverOpenResponse
     * overwrites it with the caller's uuid, name, type and version, so getUUID, getFriendlyName
     * and getDeviceFromHeader then report the caller.
     */
    protected Device             localDevice;
    /**
     * Set only through the constructors that take it. It is used for the access-token lookup and
     * for logging, and is logged as null when absent.
     */
    protected Device             remoteDevice;
    protected String             channel;
    protected String             clientProtocolString;
    protected TProtocol          clientProtocol;

    /**
     * Becomes true only after the handshake in open() succeeds. isOpen also requires the delegate
     * to be open.
     */
    protected AtomicBoolean isConnected = new AtomicBoolean();

    // do not need to use StringBuffer
    // headers needs to be only appended and does not need to be thread safe
    protected StringBuilder      headers;

    protected String             error;

    // true on client side. false on server side.
    protected boolean isClient;
    /**
     * The server consults this before authentication. Any answer other than 200 rejects the
     * request with 400.
     */
    protected WhisperLinkConnHandler handler;
    /**
     * Called with the delegate at the end of open() once the handshake has finished.
     */
    protected HandshakeCompleteHandler handshakeDoneHandler;
    // Used to move through reading the whole header.
    protected boolean firstRead;
    /**
     * Stays true until checkAndWrite first runs. On the server that is when the status block is
     * sent; the flag is set back to true if that send fails because the peer is gone.
     */
    protected boolean firstWrite;
    /**
     * On the server this is the status to send; on the client it is the status parsed from the
     * response.
     */
    protected int responseCode;
    /**
     * On the server these are headers to add to the response, and the map is created lazily by
     * setResponseHeader. On the client these are the headers parsed from the response, and the map
     * is created by checkAndRead.
     */
    protected Map<String, String> responseHeaders;
    /**
     * When true, values parsed from the peer (channel and public keys) may replace this
     * transport's own, and writeConnectionHeaders may copy another transport's values. When false,
     * the constructor fetches an access token up front.
     */
    protected boolean canChangeConnectionValues;

    /**
     * A variable to hold the connection identifier.
     */
    protected String connectionIdentifier;
    /**
     * Authorization level that validateHeaders returns on the server, or that is copied from
     * another transport in writeConnectionHeaders. The constructor starts it at 0.
     */
    protected int currentAuthLevel;

    /**
     * Sent in the request as decimal text. The server overwrites it with the parsed header and
     * keeps its old value if parsing fails.
     */
    protected int connectionInfoVersion;
    /**
     * Hash of the local Whisperplay services on the device being connected to.
     */
    protected String servicesHash;
    /**
     * Some additional information that will eventually point to {@link Route} for a particular
     * {@link com.amazon.whisperlink.service.Service}
     */
    protected String connectionMetadata;


    // Holds the account hint if the client and server are logged into the same account
    protected String accountHint;

    // Holds the amazon specific device type
    protected String amazonDeviceType;

    /**
     * Both keys are sent only when both are non-empty. The server adopts them only as a pair, and
     * only when values may change.
     */
    protected String localPublicKey;
    protected String remotePublicKey;

    // Used when getting authorization from a remote peer. Can include nonce or system token.
    protected Object accessToken;

    /**
     * Will hold the device received from headers during the handshake.
     */
    protected Device deviceFromHeader;

    // Holds the ID of the app running on the client to which this connection is being made.
    protected String clientAppId;

    /**
     * On the client this adds the direct-app-connection header and makes checkAndRead pick up the
     * matching response header. On the server it is set from the request and checked by
     * writeResponseHeaders.
     */
    protected boolean directAppConnectionRequest;
    /**
     * The value -1 means unset, and then initHeaders sends no timeout header.
     */
    private int serverReadTimeout = -1;
    protected String directAppConnectionInfo;

    /**
     * Holds payload bytes until the buffer would overflow or flush is called. Guarded by
     * writeBufferLock.
     */
    protected byte[] writeBuffer;
    /**
     * Number of valid bytes at the front of writeBuffer.
     */
    protected int writeBufferPosition;
    // Max size of the write buffer.
    private static final int MAX_BUFFER_SIZE = 1470;
    /**
     * Held across the copy into the buffer and any delegate write, so bytes from concurrent writes
     * are not interleaved or lost.
     */
    private final Object writeBufferLock = new Object();

    /**
     * Client-side constructor: isClient is true, and there is no connection handler or handshake
     * callback. canChangeConnectionValues is false, so an access token is requested during
     * construction.
     */
    public TWhisperLinkTransport(final TTransport underlying, final String associatedTransportId,
                                 final Description service, final Device localDevice, final Device remoteDevice, final String channel,
                                 final String protocol, final String localServicesHash,
                                 int connectionInfoVersion, String connectionMetadata, String accountHint, String amazonDeviceType) {
        this(underlying, associatedTransportId, service, localDevice, remoteDevice, true, null, null, channel, protocol,
                false, localServicesHash, connectionInfoVersion, connectionMetadata, accountHint, amazonDeviceType);
    }

    /*
     * THIS CONSTRUCTOR IS ONLY FOR SERVER SIDE CLIENT- used on services While all the other
     * constructors are only used for either EXTERNAL Services on the SERVER side, or any type of
     * service on the CLIENT side. For cases in which a Client will wrap a connection to send
     * requests however a service will pull this info from HTTP headers. Furthermore, services on
     * this side will always be in a remote location
     */
    public TWhisperLinkTransport(final TTransport underlying, final WhisperLinkConnHandler handler
            , String channel, boolean canChangeConnectionValues) {
        // Everything describing the caller stays empty here and is filled from the request headers
        // in serverOpenResponse. canChangeConnectionValues decides whether the request's channel
        // and keys replace this transport's own.
        this(underlying, null, null, null, null, false, handler, null, channel,
                null, canChangeConnectionValues, null, 0, null, null, null);
    }


    /**
     * General form without an associated transport, remote device or connection info fields; these
     * default to null or 0.
     */
    public TWhisperLinkTransport(final TTransport underlying, Description service, Device localDevice,
                                 final boolean isClient, final WhisperLinkConnHandler handler,
                                 final HandshakeCompleteHandler doneHandler, final String channel,
                                 final String clientProtocolString,
                                 boolean canChangeConnectionValues) {
        this(underlying, null, service, localDevice, null, isClient, handler, doneHandler, channel, clientProtocolString,
                canChangeConnectionValues,
                null, 0, null, null, null);
    }

    /**
     * The constructor that all the others delegate to. A null service or local device is replaced
     * with an empty object, so header parsing and the getters can set and read fields on it
     * without null checks.
     */
    public TWhisperLinkTransport(final TTransport underlying, final String associatedTransportId,
                                 final Description service, final Device localDevice,
                                 final Device remoteDevice, final boolean isClient,
                                 final WhisperLinkConnHandler handler,
                                 final HandshakeCompleteHandler doneHandler, final String channel,
                                 final String clientProtocolString,
                                 boolean canChangeConnectionValues, String localServicesHash,
                                 int connectionInfoVersion, String connectionMetadata,
                                 String accountHint, String amazonDeviceType) {
        super(underlying);
        this.associatedTransportId = associatedTransportId;
        this.service = service;
        if (service == null) {
            // Empty service carrying DEFAULT_SERVICE_VERSION. On the server its sid is filled in
            // from the request.
            this.service = new Description(null, null, 0, 0, 0, DEFAULT_SERVICE_VERSION);
        }

        this.clientProtocolString = clientProtocolString;
        this.clientProtocol = null;
        this.localDevice = localDevice;
        if (localDevice == null) {
            this.localDevice = new Device();
        }
        if (isClient) {
            // Only the client advertises its own app id. The server reads the caller's app id from
            // the request instead.
            this.clientAppId = PlatformManager.getPlatformManager().getAppId();
        }
        this.remoteDevice = remoteDevice;
        this.delegate = underlying;
        this.isClient = isClient;
        this.handler = handler;
        this.handshakeDoneHandler = doneHandler;
        this.channel = channel;
        this.firstRead = true;
        this.firstWrite = true;
        this.responseHeaders = null;
        this.headers = null;
        this.isConnected.set(false);

        this.responseCode = HTTP_RESPONSE_NOT_SET;
        this.canChangeConnectionValues = canChangeConnectionValues;
        // Both sides allocate the buffer, but bytes reach it only after checkAndWrite returns
        // true.
        writeBuffer = new byte[MAX_BUFFER_SIZE];
        writeBufferPosition = 0;
        // Random id from 0 to 8191. On the server it is replaced by the id the client sent.
        this.connectionIdentifier = Integer.toString(randomNumberGenerator.nextInt(MAX_RANDOM_NUMBER));
        this.servicesHash = localServicesHash;
        this.connectionInfoVersion = connectionInfoVersion;
        this.connectionMetadata = connectionMetadata;
        this.accountHint = accountHint;
        this.amazonDeviceType = amazonDeviceType;
        this.currentAuthLevel = 0;
        this.deviceFromHeader = null;

        // Set access token from feature for client connections.
        if (!canChangeConnectionValues) {
            // Only transports that may not take values from a peer fetch a token here. The others
            // get a token from the request headers in validateHeaders, or from
            // writeConnectionHeaders.
            final boolean securitySupported = PlatformManager.getPlatformManager()
                    .isFeatureSupported(SecureTransportFeature.class);
            if (securitySupported) {
                final SecureTransportFeature acMgr = PlatformManager.getPlatformManager().getFeature(SecureTransportFeature.class);
                try {
                    // A failure is only logged, and the connection goes ahead without a token.
                    // initHeaders then adds no security headers.
                    this.accessToken = acMgr.getAuthTokenIfNeeded(remoteDevice, this.service, underlying);
                } catch (TTransportException e) {
                    Log.error(TAG, "Error getting authToken", e);
                }
            }
        }

        Log.debug(TAG, "Created TWhisperLinkTransport.  Token?" + Boolean.toString(this.accessToken != null));
    }

    /**
     * Appends one "name:value" line ending in CRLF; for example, name k and value v append "k:v"
     * plus CRLF. A null value is skipped. A value containing CRLF is dropped with an error log,
     * because it would end the line early and the remainder would parse as another header.
     */
    protected void appendHeader(final StringBuilder headers, final String fieldName,
                                String fieldValue) {
        if (fieldValue == null) {
            return;
        }
        final int invalid = fieldValue.indexOf("\r\n");
        if (invalid != -1) {
            // Drop values with invalid characters
            Log.error(TAG,
                    "Attempted inserting invalid header (contains CRLF)- " + fieldName + ':' + fieldValue);
            return;
        }
        headers.append(fieldName);
        headers.append(":");
        headers.append(fieldValue);
        headers.append("\r\n");
    }

    /**
     * Builds the whole client request in headers: the request line, one line per known value, then
     * a blank line that tells the server's parser where the block ends. Any null value is left out
     * by appendHeader.
     */
    private void initHeaders() {
        this.headers = new StringBuilder();
        this.headers.append(HTTP_CMD_PREFIX);
        this.headers.append(HTTP_CMD_VERSION);
        this.headers.append("\r\n");
        appendHeader(this.headers, HTTP_HEADER_DEVICE_UUID, localDevice.getUuid());
        appendHeader(this.headers, HTTP_HEADER_DEVICE_NAME, localDevice.getFriendlyName());
        // Numeric fields are sent as decimal text, and the server parses device type and version
        // back with Integer.parseInt.
        appendHeader(this.headers, HTTP_HEADER_DEVICE_TYPE, String.valueOf(localDevice.getDeviceType()));
        appendHeader(this.headers, HTTP_HEADER_DEVICE_VERSION, String.valueOf(localDevice.getExtProtocolVersion()));
        appendHeader(this.headers, HTTP_HEADER_CLIENT_APP_ID, this.clientAppId);
        appendHeader(this.headers, HTTP_HEADER_SERVICE_UUID, service.getSid());
        appendHeader(this.headers, HTTP_HEADER_SERVICE_VERSION, Short.toString(service.getVersion()));
        // The protocol header is omitted for null or "bp". A server that gets no protocol header
        // keeps its protocol string null, and getClientProtocol then uses the default protocol, so
        // both sides agree.
        if (this.clientProtocolString != null && !"bp".equals(this.clientProtocolString)) {
            appendHeader(this.headers, HTTP_HEADER_SERVICE_PROTOCOL, this.clientProtocolString);
        }

        if (this.accessToken != null
                && PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            // only add security headers if security component enabled
            final SecureTransportFeature acMgr = PlatformManager.getPlatformManager().getFeature(SecureTransportFeature.class);
            final String extras = acMgr.getHeadersForToken(this.accessToken);
            Log.debug(TAG, "Extra security headers appended");

            // The security feature returns these headers as one string, which is appended as
            // returned, without the CRLF check that appendHeader applies.
            this.headers.append(extras);
        }
        if (!StringUtil.isEmpty(localPublicKey) && !StringUtil.isEmpty(remotePublicKey)) {
            // Send public key to the other side only if both keys are present.
            appendHeader(this.headers, HTTP_HEADER_LOCAL_PUBLIC_KEY, localPublicKey);
            appendHeader(this.headers, HTTP_HEADER_REMOTE_PUBLIC_KEY, remotePublicKey);
        }
        if (channel != null) {
            appendHeader(this.headers, HTTP_HEADER_CHANNEL_ID, this.channel);
        }
        if (associatedTransportId != null) {
            appendHeader(this.headers, HTTP_HEADER_ASSOCIATED_TRANSPORT_ID, associatedTransportId);
        }
        // The connection id is sent so that both ends log the same value.
        appendHeader(this.headers, HTTP_HEADER_CONNECTION_ID, connectionIdentifier);
        // Sent even when it is 0. The server parses it back as an int.
        appendHeader(this.headers, HTTP_HEADER_CONNECTION_VERSION, String.valueOf(connectionInfoVersion));
        appendHeader(this.headers, HTTP_HEADER_CONNECTION_METADATA, connectionMetadata);
        appendHeader(this.headers, HTTP_HEADER_SERVICES_HASH, servicesHash);
        appendHeader(this.headers, HTTP_HEADER_ACCOUNT_HINT, accountHint);
        appendHeader(this.headers, HTTP_HEADER_AMAZON_DEVICE_TYPE, amazonDeviceType);
        // The header is added only with the value true. Without it the server leaves its flag
        // false.
        if (directAppConnectionRequest) {
            appendHeader(this.headers, HTTP_HEADER_DIRECT_APP_CONNECTION, new Boolean(true).toString());
        }

        // The server applies this to its socket only when its delegate is a TSocket.
        if (serverReadTimeout != -1) {
            appendHeader(this.headers, HTTP_HEADER_SERVER_READ_TIMEOUT, Integer.toString(serverReadTimeout));
        }


        Log.info(TAG, String.format("Initiating connection to Service: %s Connection Id: %s Channel: %s" +
                        " on Device: %s", service.getSid(), connectionIdentifier, channel, remoteDevice == null ?
                "null" : remoteDevice.getUuid())
        );
        // Blank line that ends the header block.
        this.headers.append("\r\n");
    }

    protected void appendAdditionalHeaders(final StringBuilder headers) {
    }

    public String getLocalPublicKey() {
        return this.localPublicKey;
    }

    public String getRemotePublicKey() {
        return this.remotePublicKey;
    }

    /**
     * On the server this is the requested service id once the request has been accepted.
     */
    public String getServiceId() {
        return service.getSid();
    }

    /**
     * Returns localDevice's uuid, which on the server is the caller's uuid after the handshake.
     */
    public String getUUID() {
        return localDevice.getUuid();
    }

    public String getAccountHint() {
        return accountHint;
    }

    public String getFriendlyName() {
        return localDevice.getFriendlyName();
    }

    public int getDevicType() {
        return localDevice.getDeviceType();
    }

    public String getChannel() {
        return this.channel;
    }

    /**
     * Built on the first call and cached. It wraps this transport rather than the delegate, so
     * protocol traffic goes through the handshake checks and the write buffer.
     */
    public TProtocol getClientProtocol() {
        if (clientProtocol == null) {
            clientProtocol = getClientProtocol(this);
        }
        return clientProtocol;
    }

    /**
     * Null or "bp" selects the default protocol. Any other string is converted by name, which can
     * give null; serverOpenResponse checks for that case.
     */
    private TProtocol getClientProtocol(TTransport trans) {
        TProtocol protocol;
        if (clientProtocolString == null || "bp".equals(clientProtocolString)) {
            protocol = WhisperLinkUtil.getDefaultProtocol(trans);
        } else {
            protocol = WhisperLinkUtil.convertStringToProtocol(clientProtocolString, trans);
        }
        return protocol;
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    public String getClientAppId() {
        return clientAppId;
    }


    /**
     * Checks the parsed request headers and returns the caller's authorization level. A missing
     * service id or device uuid throws WPTException 602 or 603, and a version that does not fit a
     * short, such as "40000", throws 601. When the security feature is absent the level is 0.
     */
    protected int validateHeaders(HashMap<String, String> passedHeaders) throws TException {
        String sid;
        String uuid;
        String channelFromHeader;

        sid = passedHeaders.get(HTTP_HEADER_SERVICE_UUID);

        if (sid == null) {
            throw new WPTException
                    (602, "Invalid ServiceID in header");
        }

        uuid = passedHeaders.get(HTTP_HEADER_DEVICE_UUID);
        if (uuid == null) {
            throw new WPTException(603,
                    "Invalid Device UUID in header");
        }

        if (passedHeaders.containsKey(HTTP_HEADER_SERVICE_VERSION)) {
            try {
                Short.valueOf(passedHeaders.get(HTTP_HEADER_SERVICE_VERSION));
            } catch (NumberFormatException e) {
                throw new WPTException(601, "Invalid version in header");
            }
        }
        // A non-empty channel header replaces the configured channel only when values may change,
        // so the authentication check below sees that channel.
        channelFromHeader = passedHeaders.get(HTTP_HEADER_CHANNEL_ID);
        if (!StringUtil.isEmpty(channelFromHeader) && canChangeConnectionValues) {
            this.channel = channelFromHeader;
        }

        Log.debug(TAG, "validateHeaders channel:" + this.channel + ";delegate:" + this.delegate);

        final boolean securitySupported = PlatformManager.getPlatformManager().isFeatureSupported
                (SecureTransportFeature.class);
        // With security available, a transport that already holds a token and may change values
        // skips the check and keeps its current level.
        if (securitySupported) {
            // Handle possibility of intermediate token.
            if (this.accessToken != null && canChangeConnectionValues) {
                // On "We" side already have a token, which is provided to remote peer.
                return this.currentAuthLevel;
            }

            // We don't have a token, either this is server side, or a client connection from a non-peer
            // component. Get the token used to talk to us.
            final SecureTransportFeature acMgr = PlatformManager.getPlatformManager().getFeature(
                    SecureTransportFeature.class);

            // A token found in the headers takes precedence; otherwise the token this transport
            // holds is checked. The held token is replaced only when the headers supplied one.
            Object token = acMgr.getAuthTokenFromHeaders(passedHeaders);
            final AuthenticationFeature.AuthResult result = acMgr.getAuthResultFromHeaders
                    (delegate, (token == null ? this.accessToken : token), channel, passedHeaders);
            // Throws on any result other than success, so the level below is returned only after a
            // successful check.
            checkAuthenticationResultAndThrow(result);
            if (token != null ) {
                this.accessToken = token;
            }
            return result.currentHighLevel;
        }
        return 0;
    }

    /**
     * Turns a failed authentication result into an exception. For the listed failure codes it
     * first sets the status and writes it to the peer: 505 for an unknown device and 401 for the
     * others. Other failure codes throw without writing anything. checkAndWrite emits the status
     * only once, so a status written here is what the peer sees, even when the caller later sets
     * 401.
     */
    void checkAuthenticationResultAndThrow(final AuthenticationFeature.AuthResult result) throws TTransportException, AuthorizationException {
        if (result == null) {
            // shouldn't happen.
            Log.metric(null, "TOKEN_VALIDATION_RESULT_NULL", Log.LogHandler.Metrics.COUNTER, 1.0);
            Log.warning(TAG, "checkToken returned null result. Responding back with UNAUTHORIZED failure.");
            throw new AuthorizationException("checkToken returns null result");
        }

        if (!AuthenticationFeature.AuthResultCode.SUCCESS.equals(result.result)) {
            boolean respondBack = false;
            int tempResponseCode = HTTP_UNAUTHORIZED;
            if (AuthenticationFeature.AuthResultCode.INVALID_AUTHORIZATION_RECORD.equals(result.result)) {
                Log.warning(TAG, "Request used invalid token. Responding back with UNAUTHORIZED failure.");
                respondBack = true;
            } else if (AuthenticationFeature.AuthResultCode.NO_AUTHORIZATION_RECORD.equals(result.result)) {
                Log.warning(TAG, "Request expected local device to have a record, it did not. Responding back with UNAUTHORIZED failure.");
                respondBack = true;
            } else if (AuthenticationFeature.AuthResultCode.NOT_AUTHORIZED.equals(result.result)) {
                Log.warning(TAG, "Requesting device access level too low. Responding back with UNAUTHORIZED failure.");
                respondBack = true;
            } else if (AuthenticationFeature.AuthResultCode.INVALID_NONCE.equals(result.result)) {
                Log.warning(TAG, "Requesting device has invalid nonce. Responding back with UNAUTHORIZED failure.");
                respondBack = true;
            } else if (AuthenticationFeature.AuthResultCode.UNKNOWN_DEVICE.equals(result.result)) {
                Log.warning(TAG, "Requesting device is not known. Responding back with HTTP_NO_CALLER_DEVICE failure.");
                tempResponseCode = HTTP_NO_CALLER_DEVICE;
                respondBack = true;
            }

            // The metric name ends with the result's ordinal, or with null when there is no result
            // code.
            Log.metric(null, "TOKEN_VALIDATION_RESULT_" + (result.result == null?"null":result.result.ordinal()),
                    Log.LogHandler.Metrics.COUNTER,	1.0);

            if (respondBack) {
                responseCode = tempResponseCode;	// this is as close as we have.
                checkAndWrite();

            }
            throw new AuthorizationException("Token invalid, error: " + (result.result == null ? "null": result.result.ordinal()));
        }
    }

    /**
     * Scans data from startData with a small state machine and puts each "key: value" line into
     * out. Spaces before a key or value are skipped, but spaces before the colon and trailing
     * spaces in a value are kept. A value is stored only when its CR is seen, and later duplicate
     * keys overwrite earlier ones. Example: "Name:  tv" plus CRLF gives key "Name" and value "tv".
     */
    protected void parseHeaders(final Map<String, String> out, int startData, final String data) {
        String key = null;
        int start = 0;
        int state = KEY_START;

        char lastChar = '\0';
        for (int i = startData; i < data.length(); i++) {
            final char ch = data.charAt(i);
            switch (state) {
                // The blank line closing the block starts a key that never reaches a colon, so it
                // adds no entry.
                case KEY_START:
                    // first non-space is start of key
                    if (ch != ' ') {
                        start = i;
                        state = KEY_BODY;
                    }
                    break;
                case KEY_BODY:
                    if (ch == ':') {
                        key = data.substring(start, i);
                        state = VAL_START;
                        start = -1;
                    }
                    break;
                case VAL_START:
                    // A key with nothing after the colon, as in "x:" plus CRLF, is stored with an
                    // empty string.
                    if (ch == '\r') {
                        // line has no data
                        out.put(key, "");
                        state = END;
                    } else if (ch != ' ') {
                        start = i;
                        state = VAL_BODY;
                    }

                    break;
                case VAL_BODY:
                    if (ch == '\r') {
                        //  find the end of line, mark start to i as value
                        final String value = data.substring(start, i);
                        out.put(key, value);
                        state = END;
                    }
                    break;
                case END:
                    // An LF must come directly after a CR. Anything else keeps the scanner in END
                    // until such a pair appears.
                    if (ch == '\n' && lastChar == '\r') {
                        // expect a line feed to mark beginning of a new line
                        state = KEY_START;
                        start = -1;
                    }
                    break;
            }

            lastChar = ch;
        }

    }

    /**
     * Server side: reads the whole request as one string with the header input protocol, the same
     * one clientOpenRequest writes with.
     */
    protected String readConnectionHeaders() throws TException {
        TProtocol protocol = WhisperLinkUtil.getWhisperLinkHeaderInputProtocol(delegate);
        return protocol.readString();
    }

    /**
     * Client side: reads the server's status block with the header output protocol, matching the
     * writer in checkAndWrite.
     */
    private String readResponseHeaders() throws TException {

        TProtocol protocol = WhisperLinkUtil.getWhisperLinkHeaderOutputProtocol(delegate);
        return protocol.readString();
    }

    /**
     * Server half of the handshake. It reads the request, parses the headers, validates and
     * authenticates the caller, copies the caller's values into this transport and sets
     * responseCode to 200. The status line itself is sent later by checkAndWrite, so response
     * headers can still be added after open(). Each rejection sets a status, writes it at once
     * through checkAndWrite, and then throws.
     */
    protected void serverOpenResponse() throws TException {
        String request = null;
        String serviceID = null;
        String friendlyName = null;
        String uuid = null;
        String deviceType = null;

        String channel = null;
        String localPublicKey = null;
        String remotePublicKey = null;
        String protocolString = null;
        String associatedTransportId = null;
        String versionStr = null;
        HashMap<String, String> out = new HashMap(NUMBER_OF_HEADER_ITEMS);
        String directAppConnectionRequestString = null;

        int start;
        try {
            request = readConnectionHeaders();
            // Marks the read side as done, so later reads go straight to the delegate.
            firstRead = false;
        } catch (TWPProtocolException e) {
            // malformed request: reply with bad request
            responseCode = HTTP_BAD_REQUEST;
            // The 400 is written before throwing, so the client receives a status rather than just
            // a closed connection.
            checkAndWrite();
            throw new TTransportException(e);
        } catch (TTransportException e) {
            // END_OF_FILE becomes WPTException 699 instead of a wrapped transport exception.
            if (e.getType() == TTransportException.END_OF_FILE) {
                // EOF can occur if remote (client) closes connection (after timing out) so make it
                // look the same as a client disconnect to prevent logging the exception.
                throw new WPTException(699,
                        "Remote side has terminated connection prematurely");
            }

            throw new TTransportException(e);
        } catch (TException e) {
            throw new TTransportException(e);
        }

        // A request without the command prefix sets none of the values below and ends in the 400
        // branch at the bottom of the method.
        if ((start = request.indexOf(HTTP_CMD_PREFIX)) != -1) {
            int serviceEnd = start + HTTP_CMD_PREFIX.length();

            if (serviceEnd != -1) {
                int searchIndex = serviceEnd;
                // Headers begin two characters past the CRLF that ends the request line. With no
                // CRLF the request is rejected with 604.
                searchIndex = request.indexOf("\r\n", searchIndex);
                if (searchIndex == -1) {
                    throw new WPTException
                            (604, "Invalid header format.");
                }

                parseHeaders(out, searchIndex + 2, request);
                // As soon as we get the connection header, we log the info.
                this.connectionIdentifier = out.get(HTTP_HEADER_CONNECTION_ID);
                Log.info(TAG, String.format("Incoming connection from Device: %s to Service: %s " +
                                " Connection Id: %s Channel: %s", out.get(HTTP_HEADER_DEVICE_UUID),
                        out.get(HTTP_HEADER_SERVICE_UUID), this.connectionIdentifier,
                        out.get(HTTP_HEADER_CHANNEL_ID))
                );

                try {
                    // Any validation failure, including a missing id, answers 401 unless a status
                    // was already written, and then rethrows.
                    currentAuthLevel = this.validateHeaders(out);
                } catch (Exception e) {
                    Log.warning(TAG, "Exception validating headers:", e);
                    responseCode = HTTP_UNAUTHORIZED;	// this is as close as we have.
                    checkAndWrite();

                    throw e;
                }

                serviceID = out.get(HTTP_HEADER_SERVICE_UUID);
                friendlyName = out.get(HTTP_HEADER_DEVICE_NAME);
                uuid = out.get(HTTP_HEADER_DEVICE_UUID);
                deviceType = out.get(HTTP_HEADER_DEVICE_TYPE);
                versionStr = out.get(HTTP_HEADER_DEVICE_VERSION);
                clientAppId = out.get(HTTP_HEADER_CLIENT_APP_ID);

                channel = out.get(HTTP_HEADER_CHANNEL_ID);
                localPublicKey = out.get(HTTP_HEADER_LOCAL_PUBLIC_KEY);
                remotePublicKey = out.get(HTTP_HEADER_REMOTE_PUBLIC_KEY);
                protocolString = out.get(HTTP_HEADER_SERVICE_PROTOCOL);
                associatedTransportId = out.get(HTTP_HEADER_ASSOCIATED_TRANSPORT_ID);
                servicesHash = out.get(HTTP_HEADER_SERVICES_HASH);
                connectionMetadata = out.get(HTTP_HEADER_CONNECTION_METADATA);
                accountHint = out.get(HTTP_HEADER_ACCOUNT_HINT);
                amazonDeviceType = out.get(HTTP_HEADER_AMAZON_DEVICE_TYPE);
                directAppConnectionRequestString = out.get(HTTP_HEADER_DIRECT_APP_CONNECTION);

                String connectionInfoVersionString = out.get(HTTP_HEADER_CONNECTION_VERSION);
                String serverReadTimeoutStr = out.get(HTTP_HEADER_SERVER_READ_TIMEOUT);
                if (connectionInfoVersionString != null) {
                    try {
                        this.connectionInfoVersion = Integer.valueOf(connectionInfoVersionString);
                    } catch (NumberFormatException nfe) {
                        Log.error(TAG, "Could not parse Connection Info Version. Info from this " +
                                "connection will not be used :" + nfe.getMessage());
                        // All fields that depend on the connection info version are discarded
                        // together when the version cannot be parsed.
                        this.servicesHash = null;
                        this.connectionMetadata = null;
                        this.accountHint = null;
                        this.amazonDeviceType = null;
                    }
                }
                if (serverReadTimeoutStr != null) {
                    try {
                        int serverReadTimeoutInt = Integer.valueOf(serverReadTimeoutStr);
                        // Only a server whose delegate is a socket applies the timeout, and -1
                        // leaves the socket unchanged. For example, "5000" sets a 5000 ms read
                        // timeout; non-numeric text is logged and ignored.
                        if (!isClient && serverReadTimeoutInt != -1 &&
                                delegate instanceof TSocket) {
                            Log.info(TAG, "Setting the read timeout on server: " +
                                    serverReadTimeoutInt);
                            ((TSocket) delegate).setSocketTimeout(serverReadTimeoutInt);
                        }
                    } catch (NumberFormatException nfe) {
                        Log.warning(TAG, "Ignoring invalid serverReadTimeoutStr=" +
                                serverReadTimeoutStr);
                    }
                 }
            }
        }

        // The service id, device name, uuid and type are all required. Missing any of them gives
        // 400 and WPTException 650.
        if (serviceID != null && friendlyName != null && uuid != null && deviceType != null) {
            int respCode = HTTP_OK;
            StringBuilder logStmtBuilder = new StringBuilder();
            logStmtBuilder.append("Connection accepted for: sid: ");
            logStmtBuilder.append(serviceID);
            logStmtBuilder.append(" UUID: ");
            logStmtBuilder.append(uuid);
            logStmtBuilder.append(" APPID: ");
            logStmtBuilder.append(clientAppId);
            logStmtBuilder.append(" Device Type: ");
            logStmtBuilder.append(deviceType);
            logStmtBuilder.append(" Connection Id: ");
            logStmtBuilder.append(connectionIdentifier);
            logStmtBuilder.append(" Channel: ");
            logStmtBuilder.append(channel);

            Log.info(TAG, logStmtBuilder.toString());

            if (handler != null) {
                // The handler can veto the connection. Any code other than 200 is answered with
                // 400 below, not with the handler's own code.
                respCode = handler.handleRequest(serviceID, uuid, friendlyName, deviceType);
            }

            if (respCode == HTTP_OK) {
                try {
                    // Authentication runs only after the handler accepts. A failure answers 401
                    // and rethrows.
                    authenticateAsServer(serviceID, uuid);
                } catch (Exception e) {
                    responseCode = HTTP_UNAUTHORIZED;	// this is as close as we have.
                    checkAndWrite();
                    throw e;
                }
            }

            if (respCode == HTTP_OK) {
                // The status stays pending here; checkAndWrite sends it on the first write or
                // flush.
                responseCode = HTTP_OK;

                // at this point, we will either return/notify the caller that we have an invalid
                // authentication, or we accept the connection.

                // all header parsing we do is to send back data to the caller, at this point, we'll
                // fill it in.

                // now assign all the values from extracted from the header.
                this.service.setSid(serviceID);
                // The caller's identity is stored in localDevice, and getDeviceFromHeader later
                // builds a Device from these values.
                this.localDevice.setUuid(uuid);
                this.localDevice.setFriendlyName(friendlyName);
                if (deviceType != null) {
                    this.localDevice.setDeviceType(Integer.parseInt(deviceType));
                }
                if (versionStr != null) {
                    this.localDevice.setExtProtocolVersion(Integer.parseInt(versionStr));
                }
                this.associatedTransportId = associatedTransportId;
                // Looks up the open transport the client named and returns its connection info in
                // the response, so the client can connect to it as well.
                if (this.associatedTransportId != null) {
                    final TTransportManager.TTransportExtended extendedTransport =
                            TTransportManager.getTransportManager().
                                    getOpenTransport(associatedTransportId);
                    this.associatedTransport = extendedTransport.transport;
                    Log.info(TAG, "Associated transport requested :" + associatedTransportId
                            + ". Associated transport :" + associatedTransport + ": string :"
                            + extendedTransport.connInfo);
                    if (!StringUtil.isEmpty(extendedTransport.connInfo)) {
                        setResponseHeader(HTTP_RESPONSE_ASSOCIATED_TRANSPORT_INFO,
                                extendedTransport.connInfo);
                    }
                }

                if (protocolString != null) {
                    // The protocol is built over this transport. An unknown name yields null,
                    // which is answered with 501 and WPTException 605.
                    clientProtocolString = protocolString;
                    clientProtocol = WhisperLinkUtil.convertStringToProtocol(protocolString, this);
                    if (clientProtocol == null) {
                        responseCode = HTTP_NOT_IMPLEMENTED;
                        checkAndWrite();

                        throw new WPTException(605,
                                "Unsupported Protocol: " + clientProtocolString);
                    }
                }

                // Channel and keys from the request replace this transport's values only when
                // values may change; the keys are taken only as a pair.
                if (this.canChangeConnectionValues) {
                    if (!StringUtil.isEmpty(channel)) {
                        this.channel = channel;
                    }
                    if (!StringUtil.isEmpty(localPublicKey) && !StringUtil.isEmpty(remotePublicKey)) {
                        this.localPublicKey = localPublicKey;
                        this.remotePublicKey = remotePublicKey;
                    }
                }

                // Boolean.parseBoolean enables this only for the text "true", in any letter case.
                if (directAppConnectionRequestString != null) {
                    setDirectAppConnectionRequest(Boolean.parseBoolean(directAppConnectionRequestString));
                }
            } else {
                responseCode = HTTP_BAD_REQUEST;
                checkAndWrite();
                throw new TTransportException(String.format("Request failed: %d for Connection Id: %s", respCode,
                        this.connectionIdentifier));
            }
        } else {
            responseCode = HTTP_BAD_REQUEST;
            checkAndWrite();
            throw new WPTException(650,
                    String.format("Bad request for Connection Id: %s", this.connectionIdentifier));
        }
    }

    /**
     * Throws for any service whose security setting requires encryption; all other services pass.
     */
    private void verifyAuthByService(final Description description) throws TException {
        if (WhisperLinkUtil.connectionRequiresEncryption(
                description.getSecurity())) {
            throw new TTransportException("Cannot allow service requiring encryption " +
                    "over unsecure port.  Service:" + description.getSid());
        }
    }

    /**
     * Client-side check made before the request is sent. Only the service's encryption requirement
     * is tested.
     */
    protected void authenticateAsClient(final Description description, final Device dev) throws TException {
        verifyAuthByService(description);
    }

    /**
     * Looks up the requested sid among the services the local registrar lists for this device and
     * applies the same encryption check. An unknown sid fails, and the registrar connection is
     * closed in every case.
     */
    protected void authenticateAsServer(String sid, final String devUuid) throws TException {
        // Find the requested service among the local services and check its security requirement.
        boolean success = false;

        final Connection<Registrar.Iface, Registrar.Client> reg = WhisperLinkUtil.getRegistrarConnection();
        try {
            final Registrar.Iface client = reg.connect();
            final List<Description> localList = client.getServicesByDevice
                    (WhisperLinkUtil.getLocalDevice(false));

            for (Description desc : localList) {
                if (sid.equals(desc.getSid())) {
                    verifyAuthByService(desc);
                    success = true;
                    break;
                }
            }

            if (!success) {
                throw new TTransportException("Verification failed. Service not found:" + sid);
            }
        } finally {
            if (reg != null) {
                reg.close();
            }
        }
    }

    public TTransport getAssociatedTransport() {
        return associatedTransport;
    }

    public boolean hasAssociatedTransport() {
        return associatedTransport != null;
    }

    /**
     * Builds a new protocol over the associated transport on each call, using this connection's
     * protocol string. Returns null when there is no associated transport.
     */
    public TProtocol getAssociatedTransportProtocol() {
        if (associatedTransport == null) {
            return null;
        }
        return getClientProtocol(associatedTransport);
    }

    /**
     * Client half of the handshake. It builds the headers, checks the service, then writes the
     * request and flushes it straight to the delegate, bypassing this transport's buffer. The
     * response is not read here; open() calls checkAndRead for that.
     */
    protected void clientOpenRequest() throws UnsupportedEncodingException, TException {
        initHeaders();

        // Refuse services that require encryption over this transport.
        authenticateAsClient(this.service, this.remoteDevice);

        final TProtocol protocol = WhisperLinkUtil.getWhisperLinkHeaderInputProtocol(delegate);
        protocol.writeString(headers.toString());
        delegate.flush();
        Log.debug(TAG, "headers written");
    }

    // consumes the the first line which contains the http response code
    private int doFirstRead(final Map<String, String> out) throws TTransportException {
        String response;
        try {
            response = readResponseHeaders();
        } catch (TWPProtocolException e) {
            Log.error(TAG, "Failed reading response header in HTTP. First byte: " + e.firstByte);
            throw new TTransportException(e);
        } catch (WPTException e) {
            throw e;
        } catch (TTransportException e) {
            throw e;
        } catch (TException e) {
            throw new TTransportException(e);
        }

        // Parses the status code and puts the following headers into out. For "HTTP/1.0 200 OK"
        // plus CRLF, the space after the version is at index 8 and the digits run to the next
        // space at 12, so "200" is parsed and headers are read from after the first CRLF. A
        // response without the prefix or that space, or with a non-numeric code, returns 400.
        if (response.startsWith(HTTP_TYPE_PREFIX)) {
            int versStart = response.indexOf(' ', HTTP_TYPE_PREFIX.length());
            if (versStart != -1) {
                int respCode = HTTP_BAD_REQUEST;
                for (int i = versStart + 1; i < response.length(); i++) {
                    final char ch = response.charAt(i);
                    // version delimiter Reason Phrase line delimiter.
                    if (ch == ' ' || ch == '\r' || ch == '\n') {
                        try {
                            respCode = Integer.parseInt(response
                                    .substring(versStart + 1, i));
                            // The value -1 is the not-set marker, so it is turned into 400.
                            if (respCode == HTTP_RESPONSE_NOT_SET) {
                                Log.error(TAG, "Invalid response code in response header.");
                                respCode = HTTP_BAD_REQUEST;
                            }
                        } catch (NumberFormatException nfe) {
                            // Since we are failing to parse int, we have garbage.
                            Log.error(TAG, "Failed to parse int!! :"
                                    + response.substring(versStart + 1, i));
                            // We have failed to parse our return code so fail below
                            return HTTP_BAD_REQUEST;
                        }
                        break;
                    }
                }

                // Header lines start after the first CRLF. Without one the response is rejected
                // with 604.
                int headerStart = response.indexOf("\r\n", versStart);
                if (headerStart == -1) {
                    throw new WPTException(604,
                            "Invalid header format.");
                }

                parseHeaders(out, headerStart + 2, response);
                return respCode;
            }
        }

        return HTTP_BAD_REQUEST;
    }

    /**
     * On the server, this affects the status sent only if called before the first write or flush.
     */
    public void setResponseCode(final int response) {
        this.responseCode = response;
    }

    /**
     * On the server, a header added here is sent only if it is set before checkAndWrite emits the
     * status block.
     */
    public void setResponseHeader(String key, String value) {
        if (this.responseHeaders == null) {
            this.responseHeaders = new HashMap<String, String>(1);
        }
        this.responseHeaders.put(key, value);
    }

    /**
     * On the client this returns a header from the response, which is available once the first
     * read has happened.
     */
    public String getResponse(String header) {
        return (this.responseHeaders == null ? null : this.responseHeaders.get(header));
    }

    /**
     * Nothing is buffered until the server status is out, and if checkAndWrite returns false
     * nothing is written. Small writes accumulate: with 1400 bytes buffered, a 100-byte write
     * first pushes those 1400 out (1500 > 1470), then buffers the 100. A write larger than 1470
     * bytes pushes the buffer first and then goes straight to the delegate, so byte order is kept.
     */
    public void write(final byte[] buf, final int off, final int len) throws TTransportException {
        if(!isOpen()) {
            Log.info(TAG,"Transport not open, and writing");
        }
        if (this.checkAndWrite()) {
            // We wrote response the first time so call delegate
            synchronized (writeBufferLock) {
                if (len <= MAX_BUFFER_SIZE) {//include MAX_BUFFER_SIZE bytes
                    if (writeBufferPosition + len > MAX_BUFFER_SIZE) {
                        writeBufferToDelegate();
                    }

                    System.arraycopy(buf, off, writeBuffer, writeBufferPosition, len);
                    writeBufferPosition += len;
                } else {
                    // Too large to buffer: flush what is buffered and write directly.
                    writeBufferToDelegate();
                    delegate.write(buf, off, len);
                }
            }
        }
    }

    /**
     * Nothing is written when the buffer is empty. After each push a new array replaces the old
     * one.
     */
    private void writeBufferToDelegate() throws TTransportException {
        synchronized (writeBufferLock) {
            if (writeBufferPosition <= 0) {
                return;
            }
            delegate.write(writeBuffer, 0, writeBufferPosition);
            writeBuffer = new byte[MAX_BUFFER_SIZE];
            writeBufferPosition = 0;
        }
    }

    /**
     * Sends the status if it is still pending, pushes buffered bytes, then flushes the delegate if
     * it is still open. If checkAndWrite returns false, nothing is pushed.
     */
    public void flush() throws TTransportException {
        // We wrote response the first time so call delegate
        if (this.checkAndWrite()) {
            writeBufferToDelegate();
            if (delegate.isOpen()) {
                try { // Flush could attempt to get data from the network in which case we won't
                    // have one.
                    delegate.flush();
                } catch (Exception ex) {
                    // Ignore disconnection as flush may be implicitly called when closing socket.
                }
            }
        }
    }

    /**
     * Calls {@link TWhisperLinkTransport#flush()} when the transport is open, then closes it.
     */
    public void close() {
        // A transport whose handshake never completed is not open, so nothing is flushed, but the
        // delegate and any associated transport are still closed.
        try {
            // Flushing happens only for an open transport, but the associated transport and the
            // delegate are closed even when the flush throws.
            if (this.isOpen()) {
                flush();
            }
        } catch (final TTransportException e) {
            Log.error(TAG, "Exception when flushing", e);
        } finally {
            if (associatedTransport != null) {
                associatedTransport.close();
            }
            delegate.close();
        }

        Log.info(TAG,
                String.format("Closing connection for Service:" +
                                " %s on Device %s isClient: %s Connection Id: %s Channel: %s",
                        service.getSid(), remoteDevice == null ? "null" :
                                remoteDevice.getUuid(), isClient, connectionIdentifier, channel)
        );
    }

    /**
     * Opens the delegate if needed, then runs the handshake once; a later call after success
     * returns early. A WPTException passes through unchanged, and other failures become
     * TTransportException.
     */
    public void open(boolean alreadyOpen) throws TTransportException {
        if (!delegate.isOpen()) {
            delegate.open();
        }
        if (isConnected.get()) {
            return;
        }
        if (isClient) {
            try {
                // Client open request
                clientOpenRequest();
            } catch (final UnsupportedEncodingException e) {
                throw new TTransportException(e);
            } catch (WPTException e) {
                throw e;
            } catch (TException e) {
                Log.warning(TAG, "Open Failure", e);
                throw new TTransportException(e);
            }
        } else {
            try {
                serverOpenResponse();
            } catch (WPTException ex) {
                throw ex;
            } catch (TException e) {
                Log.error(TAG, "Server open error", e);
                throw new TTransportException(e);
            }
        }

        // Marked connected before the client reads the response, because checkAndRead requires
        // isOpen.
        isConnected.set(true);
        if (isClient) {
            // The client reads the status now, so a rejection surfaces from open(). The associated
            // transport, created from the response, is opened afterwards.
            checkAndRead();
            if (associatedTransport != null) {
                associatedTransport.open();
            }
        }

        if (this.handshakeDoneHandler != null) {
            this.handshakeDoneHandler.handleHandshakeComplete(this.delegate);
        }
    }

    /**
     * Builds a Device from the identity received in the handshake. A null uuid throws
     * IllegalStateException. Without a services hash only uuid, account hint, name and version are
     * set; otherwise a route for the channel, the device type and a device-type capability are
     * added as well.
     */
    private void assembleDeviceFromHeader() {
        if (localDevice.getUuid() == null) {
            //can't do much when there is a null uuid
            throw new IllegalStateException("Cannot assemble device with a null UUID");
        }
        this.deviceFromHeader = new Device();
        this.deviceFromHeader.setUuid(localDevice.getUuid());
        this.deviceFromHeader.setAccountHint(accountHint);
        this.deviceFromHeader.setFriendlyName(localDevice.getFriendlyName());
        this.deviceFromHeader.setExtProtocolVersion(localDevice.getExtProtocolVersion());
        if (StringUtil.isEmpty(servicesHash)) {
            Log.debug(TAG, "Connection from an older device. Cannot assemble device from header");
            return;
        }

        TExternalCommunicationChannelFactory channelFactory =
                PlatformManager.getPlatformManager().getExternalChannel(channel);
        if (channelFactory != null) {
            Route route =
                    channelFactory.getRouteFromConnectionMetadata(connectionMetadata, delegate);
            Map<String, Route> routes = new HashMap<String, Route>();
            if (route != null) {
                // The routes map is empty when the channel factory can't derive a route from the
                // metadata.
                routes.put(channel, route);
            }
            this.deviceFromHeader.setRoutes(routes);
        }

        this.deviceFromHeader.setDeviceType(getDevicType());
        WPDeviceUtil.putCapabilitiesValue(this.deviceFromHeader,
                "dev.amazon.device.type", amazonDeviceType);
    }

    /**
     * Built on the first call and cached afterwards.
     */
    public Device getDeviceFromHeader() {
        if (this.deviceFromHeader == null) {
            assembleDeviceFromHeader();
        }
        return this.deviceFromHeader;
    }

    public String getServicesHash() {
        return servicesHash;
    }

    public void open() throws TTransportException {
        open(false);
    }

    public boolean isOpen() {
        // Can't be connected if the delegate isn't connected
        return (isConnected.get() && delegate.isOpen());
    }

    /**
     * Throws NOT_OPEN before the handshake. On a client's first call it reads the status and
     * headers and throws the mapped WPTException for any code other than 200; otherwise it picks
     * up associated-transport and direct-app-connection info. serverOpenResponse already cleared
     * firstRead on the server, so there this only checks openness.
     */
    private void checkAndRead() throws TTransportException {
        if (!isOpen()) {
            throw new TTransportException(TTransportException.NOT_OPEN);
        }

        if (firstRead) {
            firstRead = false;
            if (isClient) {
                responseHeaders = new HashMap<String, String>();
                responseCode = doFirstRead(responseHeaders);
                Log.debug(TAG, "First read of Client. Resp=" + responseCode
                        + ", remote?" + (delegate instanceof TSocket));
                if (responseCode != HTTP_OK) {
                    throw getWPTExceptionByErrorCode(responseCode);
                } else {
                    if(associatedTransportId != null) {
                        final String associatedTransportConnInfo =
                                responseHeaders.get(HTTP_RESPONSE_ASSOCIATED_TRANSPORT_INFO);
                        if(!StringUtil.isEmpty(associatedTransportConnInfo)) {
                            associatedTransport =
                                    TTransportManager.getTransportManager().getTransport(
                                            associatedTransportId, associatedTransportConnInfo);
                            Log.info(TAG, "Response associated transport info :" +
                                    associatedTransportConnInfo +
                                    ". Associated transport :" + associatedTransport);
                        }
                    }
                    if (directAppConnectionRequest) {
                        String directAppConnectionInfo =
                                responseHeaders.get(HTTP_RESPONSE_DIRECT_APP_CONNECTION_INFO);
                        if (!StringUtil.isEmpty(directAppConnectionInfo)) {
                            this.directAppConnectionInfo = directAppConnectionInfo;
                            Log.info(TAG, "Response got for the direct application " +
                                    "connection: " + this.directAppConnectionInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a status code to a WPTException; for example, 503 gives type 1002. Codes not listed,
     * including 200, give type -1 with a generic message.
     */
    public static WPTException getWPTExceptionByErrorCode(int responseCode) {
        int type = -1;
        String message = "Unknown error returned from server";
        if (responseCode == HTTP_BAD_REQUEST) {
            type = 650;
            message = "Sever unable to parse connection request";
        } else if (responseCode == HTTP_NOT_IMPLEMENTED) {
            type = 605;
            message = "Server unable to use specified connection protocols";
        } else if (responseCode == HTTP_SERVER_BUSY) {
            type = 1002;
            message = "Server busy. Doesn't accept new connections";
        } else if (responseCode == HTTP_WP_CORE_BUSY) {
            type = 1001;
            message = "WP Core busy. Doesn't accept new connections";
        } else if (responseCode == HTTP_NOT_FOUND) {
            type = 1003;
            message = "Remote service can't be found or started.";
        } else if (responseCode == HTTP_INTERNAL_ERROR) {
            type = 1004;
            message = "Remote service internal error";
        } else if (responseCode == HTTP_UNAUTHORIZED) {
            type = 1005;
            message = "Remote device authentication error";
        } else if (responseCode == HTTP_NO_CALLER_DEVICE) {
            type = 1008;
            message = "Caller device can't be found on remote device";
        } else if (responseCode == HTTP_DIRECT_CONNECTION_UNSUPPORTED
                || responseCode == HTTP_DIRECT_CONNECTION_RESPONSE_ERROR) {
            type = 1013;
            message = "Failed to get direct application connection";
        }
        return new WPTException(type, message);
    }

    /**
     * Returns whether payload may be written. On the server the first call sends the status block:
     * "HTTP/1.0 200 OK" plus CRLF, each response header, then a blank line. Later calls, and every
     * client call, only return true. The method is synchronized, so two writers cannot both send
     * the status.
     */
    public synchronized boolean checkAndWrite() throws TTransportException {
        if (this.firstWrite) {
            // mark first write here to avoid reentrancy since if there is an exception
            // thrown from the write function below the cleanup code will end up calling
            // this function again resulting in reentrancy

            this.firstWrite = false;
            if (!isClient) {
                if (this.responseCode == HTTP_RESPONSE_NOT_SET) {
                    this.responseCode = HTTP_OK;
                }
                StringBuilder builder = new StringBuilder(256);
                // Write out response code and basic headers
                builder.append(HTTP_TYPE_PREFIX);
                builder.append(HTTP_VERSION);
                builder.append(' ');
                builder.append(this.responseCode);
                builder.append(' ');
                // Any code other than 200 gets the reason text "Fail".
                builder.append((this.responseCode == HTTP_OK ? "OK" : "Fail"));
                builder.append('\r');
                builder.append('\n');

                if (this.responseHeaders != null && this.responseHeaders.size() != 0) {
                    Set<Map.Entry<String, String>> set = this.responseHeaders.entrySet();
                    for (Iterator<Map.Entry<String, String>> i = set.iterator(); i.hasNext(); ) {
                        Map.Entry<String, String> entry = i.next();
                        builder.append(entry.getKey());
                        builder.append(':');
                        builder.append(entry.getValue());
                        builder.append('\r');
                        builder.append('\n');
                    }
                }
                builder.append('\r');
                builder.append('\n');
                // Write out the header directly
                try {
                    TProtocol protocol = WhisperLinkUtil.getWhisperLinkHeaderOutputProtocol(delegate);
                    protocol.writeString(builder.toString());
                    delegate.flush();
                } catch(TTransportException tte) {
                    // The peer is already gone. Returning false makes write and flush skip their
                    // payload, and a later call may try the status again.
                    if(tte.getType() == TTransportException.UNKNOWN
                            || tte.getType() == TTransportException.NOT_OPEN) {
                        Log.debug(TAG, "Unable to write accept message back to client. This is a normal condition if client sent a one-way communication and dropped the connection.");
                        // We need to roll back firstWrite otherwise upper layers can believe the message was sent successfully.
                        this.firstWrite = true;
                        return false;
                    }
                    throw tte;
                } catch (TException e) {
                    throw new TTransportException(e);
                }
            }
        }
        return true;
    }

    /**
     * On the client this triggers the response read if it has not happened yet.
     */
    public int getResponseCode() throws TTransportException {
        checkAndRead();
        return this.responseCode;
    }

    /**
     * The first call on a client consumes the status block; after that, bytes come straight from
     * the delegate.
     */
    public int read(final byte[] buf, final int off, final int len) throws TTransportException {
        checkAndRead();// read header only once
        return delegate.read(buf, off, len);
    }

    public int readAll(final byte[] buf, final int off, final int len)
            throws TTransportException {
        checkAndRead();
        return delegate.readAll(buf, off, len);
    }

    /*
     * These two methods fix the issue of communicating to an external service that in general will
     * not respect connection headers. These methods will transfer all the values for the second
     * transport, effectively allowing us to use headers (which we have established similar) for
     * external services
     */
    public void writeConnectionHeaders(final TWhisperLinkTransport client) {
        // Copies the caller's identity, channel, protocol, ids, keys and token from another
        // transport into this one, so a connection onward to a service carries the same values.
        // When values may not change it only logs an error.
        if (canChangeConnectionValues) {
            service.setSid(client.service.getSid());
            localDevice.setUuid(client.localDevice.getUuid());
            localDevice.setFriendlyName(client.localDevice.getFriendlyName());
            localDevice.setDeviceType(client.localDevice.getDeviceType());
            localDevice.setExtProtocolVersion(client.localDevice.getExtProtocolVersion());
            clientAppId = client.clientAppId;
            channel = client.channel;
            currentAuthLevel = client.currentAuthLevel;
            // clientProtocol is reset so that getClientProtocol() rebuilds it on this transport.
            clientProtocolString = client.clientProtocolString;
            // Reset so that getClientProtocol rebuilds the protocol over this transport with the
            // copied string.
            clientProtocol = null;
            connectionIdentifier = client.connectionIdentifier;
            connectionInfoVersion = client.connectionInfoVersion;
            connectionMetadata = client.connectionMetadata;
            servicesHash = client.servicesHash;
            accountHint = client.accountHint;
            amazonDeviceType = client.amazonDeviceType;
            localPublicKey = client.localPublicKey;
            remotePublicKey = client.remotePublicKey;
            accessToken = client.accessToken;
            directAppConnectionInfo = client.directAppConnectionInfo;
            directAppConnectionRequest = client.directAppConnectionRequest;

            // create intermediate token only if no access token is present and if the source
            // transport can authenticate remotely and we can create a description for the service.
            if (isTransportAuthenticationSupported(delegate) && this.accessToken == null) {
                try {
                    Description description = null;
                    try {
                        // The service must be describable by the local registrar before a token is
                        // requested. A failed or null lookup skips the token.
                        description = WhisperLinkUtil.quickDescriptionLookup(new DescriptionFilter(service.getSid(),
                                WhisperLinkUtil.getLocalDevice(false)));
                    } catch (Exception e) {
                        Log.warning(TAG, "quickDescriptionLookup failed.", e);
                    }
                    if (description == null) {
                        Log.error(TAG, "Skipping authToken. Failed to create Description during writeConnectionHeaders for service " + service.getSid());
                    } else {
                        final boolean securitySupported = PlatformManager.getPlatformManager()
                                .isFeatureSupported(SecureTransportFeature.class);
                        if (securitySupported) {
                            final SecureTransportFeature acMgr = PlatformManager.getPlatformManager().
                                    getFeature(SecureTransportFeature.class);
                            // Token for the internal route, requested only when the delegate
                            // supports authentication and no token came from the copied transport.
                            this.accessToken = acMgr.getInternalAuthToken(service);
                        }

                        Log.debug(TAG, "Set up internal route auth token:" + (this.accessToken != null));
                    }
                } catch (TTransportException e) {
                    Log.warning(TAG, "cannot generate auth token for internal route",e);
                }
            }
        } else {
            Log.error(TAG, "Attempting to change header values incorrectly.");
        }
    }

    /**
     * Copies the other transport's direct-app-connection info into this transport's response
     * headers, and only when this side's request asked for it.
     */
    public void writeResponseHeaders(final TWhisperLinkTransport service) {
        if (directAppConnectionRequest) {
            setDirectAppConnectionInfoResponse(service.getDirectAppConnectionInfo());
        }
    }

    /**
     * True only for a transport that implements AuthenticationFeature and reports that
     * authentication is supported.
     */
    protected static boolean isTransportAuthenticationSupported(final TTransport transport) {
        Log.debug(TAG, "isAuthenticationFeatureTransport - transport:" + transport);
        return (transport instanceof AuthenticationFeature
                && ((AuthenticationFeature) transport).isAuthenticationSupported());
    }

    @Override
    public String getPeerAppId() {
        // Delegates to the wrapped transport when it is layered; otherwise returns null.
        return delegate instanceof TLayeredTransport ? ((TLayeredTransport) delegate).getPeerAppId() : null;
    }

    /**
     * Sent in the client's request. The value -1 means no header is sent.
     */
    public void setServerReadTimeout(int timeout) {
        this.serverReadTimeout = timeout;
    }

    public void setDirectAppConnectionRequest(boolean value) {
        this.directAppConnectionRequest = value;
    }

    public boolean isDirectAppConnectionRequested() {
        return this.directAppConnectionRequest;
    }

    /**
     * Stored as a response header, so it reaches the client only if set before the server's status
     * block is emitted.
     */
    public void setDirectAppConnectionInfoResponse(String directAppConnectionInfo) {
        setResponseHeader(HTTP_RESPONSE_DIRECT_APP_CONNECTION_INFO, directAppConnectionInfo);
    }

    public String getDirectAppConnectionInfo() {
        return this.directAppConnectionInfo;
    }
}
