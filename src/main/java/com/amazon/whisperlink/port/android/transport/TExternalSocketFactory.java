package com.amazon.whisperlink.port.android.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "inet" channel: TCP connections to other devices on the local network. A device's route
 * on this channel holds its IPv4 address and the ports its server sockets listen on (unsecure
 * and secure, TLS).
 * <p>
 * Connection info has the form {@code inet://<ipv4>:<port>}, with the query {@code ?secure} when
 * the port is the secure one. Connection metadata holds the ports of the local route,
 * {@code <unsecurePort>:<securePort>} (0 for none); the peer takes the address from the
 * connection itself.
 */
public class TExternalSocketFactory implements TExternalCommunicationChannelFactory {
    private static final String TAG = "TExternalSocketFactory";

    public static final String CHANNEL_ID = "inet";

    /**
     * The preferred external channel.
     */
    private static final int PRIORITY = 1;

    private static final String SECURE_QUERY = "secure";

    private final Context context;

    /**
     * Port of the device's unsecure server socket; 0 until one is bound (unless configured).
     */
    private int unsecurePort;

    /**
     * Port of the device's secure server socket; 0 until one is bound (unless configured).
     */
    private int securePort;

    /**
     * The device's server sockets, on unsecurePort and securePort.
     */
    private DeviceServerSocket unsecureServerSocket;
    private DeviceServerSocket secureServerSocket;

    private volatile boolean stopped;

    /**
     * @param context  the Android context, used to find the device's address
     * @param settings the ports to listen on: unsecurePort and securePort where set, otherwise
     *                 free ports chosen by the system; the other fields are not used. May be null.
     */
    public TExternalSocketFactory(Context context, Route settings) {
        this.context = context;
        if (settings != null) {
            if (settings.isSetUnsecurePort() && settings.getUnsecurePort() > 0) {
                unsecurePort = settings.getUnsecurePort();
            }
            if (settings.isSetSecurePort() && settings.getSecurePort() > 0) {
                securePort = settings.getSecurePort();
            }
        }
    }

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory other) {
        return Integer.compare(getPriority(), other.getPriority());
    }

    /**
     * The device's server socket, on the device's port (the configured one, else a free port
     * that is then kept). While that socket is open, as when a service asks for a listener of
     * its own, further server sockets get free ports.
     */
    @Override
    public TServerTransport getServerTransport() throws TTransportException {
        return getServerSocket(false);
    }

    @Override
    public TServerTransport getSecureServerTransport() throws TTransportException {
        return getServerSocket(true);
    }

    private synchronized TServerSocket getServerSocket(boolean secure) throws TTransportException {
        TServerSocket deviceSocket = secure ? secureServerSocket : unsecureServerSocket;
        if (deviceSocket != null && deviceSocket.getServerSocket() != null
                && !deviceSocket.getServerSocket().isClosed()) {
            return newServerSocket(0, secure);
        }
        int port = secure ? securePort : unsecurePort;
        TServerSocket serverSocket = null;
        if (port > 0) {
            try {
                serverSocket = newServerSocket(port, secure);
            } catch (TTransportException e) {
                Log.warning(TAG, "Port " + port + " is in use, listening on a free port; secure=" + secure);
            }
        }
        if (serverSocket == null) {
            serverSocket = newServerSocket(0, secure);
        }
        int bound = serverSocket.getServerSocket().getLocalPort();
        DeviceServerSocket deviceServerSocket = new DeviceServerSocket(serverSocket, secure);
        if (secure) {
            securePort = bound;
            secureServerSocket = deviceServerSocket;
        } else {
            unsecurePort = bound;
            unsecureServerSocket = deviceServerSocket;
        }
        Log.debug(TAG, "Device server socket on port " + bound + "; secure=" + secure);
        return deviceServerSocket;
    }

    /**
     * The device's server socket. A router closes it (interrupt) when the platform stops and
     * serves it again when the platform starts; start() binds it again, on the same port, so
     * that the device's advertised route accepts connections as soon as the platform is up.
     */
    private static final class DeviceServerSocket extends TServerSocket {
        private final int port;
        private final boolean secure;
        private volatile TServerSocket current;

        DeviceServerSocket(TServerSocket bound, boolean secure) throws TTransportException {
            super(bound.getServerSocket());
            this.port = bound.getServerSocket().getLocalPort();
            this.secure = secure;
            this.current = bound;
        }

        synchronized void reopen() throws TTransportException {
            ServerSocket socket = current.getServerSocket();
            if (socket == null || socket.isClosed()) {
                current = newServerSocket(port, secure);
            }
        }

        @Override
        public ServerSocket getServerSocket() {
            return current.getServerSocket();
        }

        @Override
        public void listen() throws TTransportException {
            current.listen();
        }

        @Override
        protected TSocket acceptImpl() throws TTransportException {
            return (TSocket) current.accept();
        }

        @Override
        public void close() {
            current.close();
        }

        @Override
        public void interrupt() {
            current.close();
        }
    }

    private static TServerSocket newServerSocket(int port, boolean secure) throws TTransportException {
        if (secure) {
            return TSSLTransportFactory.getServerSocket(port);
        }
        return new TServerSocket(port);
    }

    /**
     * A socket, not yet connected, to the route's address and unsecure port; null when the route
     * lacks them.
     */
    @Override
    public TTransport getTransport(TransportOptions opts) throws TTransportException {
        Route route = opts.getConnInfo();
        String host = getHost(route);
        if (host == null || !route.isSetUnsecurePort()) {
            Log.warning(TAG, "No address or port to connect to: " + route);
            return null;
        }
        return new TSocket(host, route.getUnsecurePort(), opts.getReadTimeout(), opts.getConnectTimeout());
    }

    /**
     * A TLS socket, connected, to the route's address and secure port; null when the route lacks
     * them.
     */
    @Override
    public TTransport getSecureTransport(TransportOptions opts) throws TTransportException {
        Route route = opts.getConnInfo();
        String host = getHost(route);
        if (host == null || !route.isSetSecurePort()) {
            Log.warning(TAG, "No address or secure port to connect to: " + route);
            return null;
        }
        TSocket socket = TSSLTransportFactory.getClientSocket(host, route.getSecurePort(),
                opts.getConnectTimeout());
        socket.setSocketTimeout(opts.getReadTimeout());
        return socket;
    }

    private static String getHost(Route route) {
        if (route == null) {
            return null;
        }
        if (!StringUtil.isEmpty(route.getIpv4())) {
            return route.getIpv4();
        }
        if (!StringUtil.isEmpty(route.getIpv6())) {
            return route.getIpv6();
        }
        return null;
    }

    @Override
    public String getLocalTransportConnInfo(TTransport openTransport) throws TTransportException {
        if (!(openTransport instanceof TSocket)) {
            return null;
        }
        Socket socket = ((TSocket) openTransport).getSocket();
        if (socket == null || !socket.isBound()) {
            return null;
        }
        return buildConnInfo(socket.getLocalAddress().getHostAddress(), socket.getLocalPort(), false);
    }

    @Override
    public Route parseRoute(String connInfo) throws TTransportException {
        if (StringUtil.isEmpty(connInfo)) {
            throw new TTransportException("No connection info to parse");
        }
        URI uri;
        try {
            uri = new URI(connInfo);
        } catch (URISyntaxException e) {
            throw new TTransportException("Invalid connection info: " + connInfo, e);
        }
        if (!CHANNEL_ID.equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() <= 0) {
            throw new TTransportException("Invalid connection info: " + connInfo);
        }
        Route route = new Route();
        route.setIpv4(uri.getHost());
        if (SECURE_QUERY.equals(uri.getQuery())) {
            route.setSecurePort(uri.getPort());
        } else {
            route.setUnsecurePort(uri.getPort());
        }
        return route;
    }

    @Override
    public String getServerTransportConnInfo(TServerTransport serverTransport, boolean secure)
            throws TTransportException {
        if (!(serverTransport instanceof TServerSocket)
                || ((TServerSocket) serverTransport).getServerSocket() == null) {
            throw new TTransportException("Not a server socket: " + serverTransport);
        }
        String address = getLocalAddress();
        if (address == null) {
            throw new TTransportException("The device has no network address");
        }
        int port = ((TServerSocket) serverTransport).getServerSocket().getLocalPort();
        return buildConnInfo(address, port, secure);
    }

    private static String buildConnInfo(String host, int port, boolean secure) {
        return CHANNEL_ID + "://" + host + ":" + port + (secure ? "?" + SECURE_QUERY : "");
    }

    /**
     * The peer's route: the address it connected from, and the ports it sent.
     */
    @Override
    public Route getRouteFromConnectionMetadata(String connectionMetadata, TTransport transport) {
        if (StringUtil.isEmpty(connectionMetadata) || !(transport instanceof TSocket)) {
            return null;
        }
        Socket socket = ((TSocket) transport).getSocket();
        if (socket == null || socket.getInetAddress() == null) {
            return null;
        }
        String[] ports = connectionMetadata.split(":");
        if (ports.length != 2) {
            Log.warning(TAG, "Invalid connection metadata: " + connectionMetadata);
            return null;
        }
        Route route = new Route();
        try {
            int unsecure = Integer.parseInt(ports[0]);
            int secure = Integer.parseInt(ports[1]);
            if (unsecure > 0) {
                route.setUnsecurePort(unsecure);
            }
            if (secure > 0) {
                route.setSecurePort(secure);
            }
        } catch (NumberFormatException e) {
            Log.warning(TAG, "Invalid connection metadata: " + connectionMetadata);
            return null;
        }
        if (!route.isSetUnsecurePort() && !route.isSetSecurePort()) {
            return null;
        }
        InetAddress peer = socket.getInetAddress();
        if (peer instanceof Inet4Address) {
            route.setIpv4(peer.getHostAddress());
        } else {
            route.setIpv6(peer.getHostAddress());
        }
        return route;
    }

    @Override
    public String getConnectionMetadata(Route route) {
        if (route == null) {
            return null;
        }
        int unsecure = route.isSetUnsecurePort() ? route.getUnsecurePort() : 0;
        int secure = route.isSetSecurePort() ? route.getSecurePort() : 0;
        return unsecure + ":" + secure;
    }

    /**
     * Applies the read timeout to a socket.
     */
    @Override
    public void updateTransport(TTransport transport, TransportOptions opts) {
        if (transport instanceof TSocket && opts != null) {
            ((TSocket) transport).setSocketTimeout(opts.getReadTimeout());
        }
    }

    /**
     * Ready while started and the device has a network address.
     */
    @Override
    public boolean isChannelReady() {
        return !stopped && getLocalAddress() != null;
    }

    @Override
    public synchronized void start() {
        stopped = false;
        for (DeviceServerSocket socket : new DeviceServerSocket[] {unsecureServerSocket, secureServerSocket}) {
            if (socket != null) {
                try {
                    socket.reopen();
                } catch (TTransportException e) {
                    Log.error(TAG, "Could not listen again on port " + socket.port, e);
                }
            }
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public boolean isAvailableOnSleep() {
        return true;
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        return new TransportFeatures(true);
    }

    /**
     * The device's route on this channel: its address and the ports of its server sockets (those
     * bound so far). Null when the device has no network address.
     */
    public synchronized Route getLocalRoute() {
        String address = getLocalAddress();
        if (address == null) {
            return null;
        }
        Route route = new Route();
        route.setIpv4(address);
        if (unsecurePort > 0) {
            route.setUnsecurePort(unsecurePort);
        }
        if (securePort > 0) {
            route.setSecurePort(securePort);
        }
        return route;
    }

    /**
     * The device's IPv4 address as Android reports it: from the link properties of the active
     * network, else from the Wi-Fi connection. Null when there is none.
     */
    public String getLocalAddress() {
        return getLocalAddress(context);
    }

    /**
     * The IPv4 address that Android reports for the device through this context (see
     * {@link #getLocalAddress()}); the mDNS explorer binds to the same one.
     */
    public static String getLocalAddress(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network network = cm.getActiveNetwork();
                LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
                if (properties != null) {
                    for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                        if (linkAddress.getAddress() instanceof Inet4Address) {
                            return linkAddress.getAddress().getHostAddress();
                        }
                    }
                }
            }
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null && info.getIpAddress() != 0) {
                int ip = info.getIpAddress();
                // WifiInfo holds the address with its first byte lowest.
                return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                        + ((ip >> 24) & 0xff);
            }
        } catch (SecurityException e) {
            Log.warning(TAG, "Not allowed to read the network state", e);
        }
        return null;
    }
}
