package com.amazon.whisperlink.transport.udp;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.transport.TExternalSocketFactory;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "udp" channel: datagrams, fast but unreliable. It serves as the data channel associated
 * with a WhisperLink connection; it has no server transport and is not offered for services.
 * The side that is asked for the data channel opens a transport on a free port and tells the
 * other side its connection info, {@code udp://<ipv4>:<port>}; the other side sends to it, and
 * the answers go back to where the datagrams came from.
 */
public class TUDPTransportFactory implements TExternalCommunicationChannelFactory {
    private static final String TAG = "TUDPTransportFactory";

    public static final String CHANNEL_ID = "udp";

    /**
     * After "inet".
     */
    private static final int PRIORITY = 2;

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

    /**
     * Only a data channel, not a channel for services.
     */
    @Override
    public boolean isDiscoverable() {
        return false;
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
     * None: nothing listens on this channel.
     */
    @Override
    public TServerTransport getServerTransport() throws TTransportException {
        return null;
    }

    @Override
    public TServerTransport getSecureServerTransport() throws TTransportException {
        return null;
    }

    /**
     * A transport to the route's address and (unsecure) port, or, without a route, one that
     * answers whoever sends to it first.
     */
    @Override
    public TTransport getTransport(TransportOptions opts) throws TTransportException {
        Route route = opts.getConnInfo();
        InetSocketAddress peer = null;
        if (route != null) {
            if (StringUtil.isEmpty(route.getIpv4()) || !route.isSetUnsecurePort()) {
                Log.warning(TAG, "No address or port to send to: " + route);
                return null;
            }
            peer = new InetSocketAddress(route.getIpv4(), route.getUnsecurePort());
        }
        return new TUDPTransport(peer, opts.getReadTimeout());
    }

    /**
     * None: datagrams are not encrypted.
     */
    @Override
    public TTransport getSecureTransport(TransportOptions opts) throws TTransportException {
        return null;
    }

    @Override
    public String getLocalTransportConnInfo(TTransport openTransport) throws TTransportException {
        if (!(openTransport instanceof TUDPTransport) || !openTransport.isOpen()) {
            return null;
        }
        String address = getLocalAddress();
        if (address == null) {
            Log.warning(TAG, "The device has no network address");
            return null;
        }
        return CHANNEL_ID + "://" + address + ":" + ((TUDPTransport) openTransport).getLocalPort();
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
        route.setUnsecurePort(uri.getPort());
        return route;
    }

    /**
     * None: there are no server transports on this channel.
     */
    @Override
    public String getServerTransportConnInfo(TServerTransport serverTransport, boolean secure)
            throws TTransportException {
        return null;
    }

    /**
     * None: no connections are accepted on this channel.
     */
    @Override
    public Route getRouteFromConnectionMetadata(String connectionMetadata, TTransport transport) {
        return null;
    }

    @Override
    public String getConnectionMetadata(Route route) {
        return null;
    }

    @Override
    public void updateTransport(TTransport transport, TransportOptions opts) {
        if (transport instanceof TUDPTransport && opts != null) {
            ((TUDPTransport) transport).setReadTimeout(opts.getReadTimeout());
        }
    }

    /**
     * Ready while the device has a network address.
     */
    @Override
    public boolean isChannelReady() {
        return getLocalAddress() != null;
    }

    /**
     * Nothing to start: each transport has its own socket.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isAvailableOnSleep() {
        return false;
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        return new TransportFeatures(false);
    }

    /**
     * The device's address, as the "inet" channel has it from Android.
     */
    private static String getLocalAddress() {
        PlatformManager platform = PlatformManager.getPlatformManager();
        TExternalCommunicationChannelFactory inet = platform == null ? null
                : platform.getExternalChannel(TTransportManager.EXTERNAL_TRANSPORT_SOCKET);
        if (inet instanceof TExternalSocketFactory) {
            return ((TExternalSocketFactory) inet).getLocalAddress();
        }
        return null;
    }
}
