/*
 * Each test starts the platform on the loopback network and stops it afterwards, then drives
 * WhisperLink transports against it. One test makes the same DeviceManager call over the external
 * inet channel and over the internal memory channel, and expects the local device's uuid both
 * times. Two tests drive server-side handshake failures and check the WPTException type each one
 * yields. In the refused case, the client must also get a 401 reply followed by end of stream. The
 * last test checks that TransportUtil's string and long encodings read back correctly from a
 * buffer that returns at most three bytes per read.
 */
package com.amazon.whisperlink.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.port.android.transport.TExternalSocketFactory;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.testing.ConnectedListener;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.util.TransportUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Client TWhisperLinkTransports, wrapped as TTransportManager wraps them, against the running
 * platform's own WhisperLink servers: its inet router and its services' memory channel.
 */
@RunWith(RobolectricTestRunner.class)
public class TWhisperLinkTransportTest {

    /**
     * Milliseconds; used as the connect and read timeout of the inet socket and as the wait for
     * the memory transport.
     */
    private static final int TIMEOUT = 5000;

    private static final String INET = TExternalSocketFactory.CHANNEL_ID;

    /**
     * Its connected latch is awaited in startPlatform; the same instance must be handed to unbind.
     */
    private final ConnectedListener listener = new ConnectedListener();

    private Device local;

    /**
     * The platform must report connected before getLocalDevice is read, because `local` supplies
     * the inet route and the devices named in each handshake.
     */
    @Before
    public void startPlatform() throws Exception {
        assertTrue(WhisperLinkPlatform.bind(Loopback.connect(), listener));
        assertTrue(listener.connected.await(20, TimeUnit.SECONDS));
        local = WhisperLinkUtil.getLocalDevice(true);
    }

    /**
     * Unbinds with the same listener that bind was given.
     */
    @After
    public void stopPlatform() {
        WhisperLinkPlatform.unbind(listener);
    }

    @Test
    public void deviceManagerCallCrossesInetAndMemoryChannels() throws Exception {
        Description dmgr = WhisperLinkUtil.getDeviceManagerServiceDescription();
        TTransportManager manager = TTransportManager.getTransportManager();

        // The socket goes to the route the local device advertises for this channel, so it reaches
        // the platform's own router.
        TWhisperLinkTransport inet = client(inetSocket(), dmgr, INET);
        assertEquals(local.getUuid(), call(inet).getUuid());

        // The memory channel is addressed by service id rather than by a route.
        TTransport memory = manager.getInternalChannel(TTransportManager.INTERNAL_TRANSPORT_MEMORY)
                .getTransport(dmgr.getSid(), TIMEOUT);
        TWhisperLinkTransport internal = client(memory, dmgr, TTransportManager.INTERNAL_TRANSPORT_MEMORY);
        assertEquals(local.getUuid(), call(internal).getUuid());
    }

    @Test
    public void refusedHandshakesFailWithTheCodesErrors() throws Exception {
        // Only the sid is set; open must fail because the platform hosts no such service.
        Description unknown = new Description();
        unknown.setSid("no.such.service");
        try {
            client(inetSocket(), unknown, INET).open();
            fail("the server must refuse a service it does not have");
        } catch (WPTException e) {
            // The server fails authenticateAsServer and answers 401, which the client maps.
            assertEquals(1005, e.getType());
        }

        // Port 0 lets the system pick a free port, which is read back through getLocalPort.
        TServerSocket serverSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        TWhisperLinkServerTransport server = new TWhisperLinkServerTransport(serverSocket, INET);
        server.listen();
        try {
            // Connecting and closing at once means accept reads end of stream before any header.
            new Socket(InetAddress.getLoopbackAddress(), serverSocket.getServerSocket().getLocalPort()).close();
            server.accept();
            fail("a connection that closes before its header must not be accepted");
        } catch (WPTException e) {
            // The router takes this code for an ordinary client disconnect.
            assertEquals(699, e.getType());
        } finally {
            server.close();
        }
    }

    @Test
    public void closeAfterARefusedHandshakeClosesTheAcceptedSocket() throws Exception {
        // As above, port 0 and a loopback socket keep this server apart from the platform's
        // router.
        TServerSocket serverSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        TWhisperLinkServerTransport server = new TWhisperLinkServerTransport(serverSocket, INET);
        server.listen();
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getServerSocket().getLocalPort());
        try {
            // A request without a service id is refused; accept then closes the transport.
            socket.getOutputStream().write("POST /whisperlink HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
            try {
                server.accept();
                fail("a request without a service id must not be accepted");
            } catch (WPTException e) {
                assertEquals(602, e.getType());
            }
            // Without this timeout, the read loop below would hang if the server never closed the
            // socket.
            socket.setSoTimeout(TIMEOUT);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The 401 reply, then the end of the stream because the server side closed the socket.
            for (int b = in.read(); b != -1; b = in.read()) {
                reply.write(b);
            }
            assertTrue(reply.toString("UTF-8").startsWith("HTTP/1.0 401"));
        } finally {
            socket.close();
            server.close();
        }
    }

    @Test
    public void transportUtilFieldsSurviveShortReadsAndLongHolders() throws Exception {
        // Hands out at most 3 bytes per read, as a socket may.
        TMemoryBuffer trickle = new TMemoryBuffer(64) {
            @Override
            public int read(byte[] buf, int off, int len) {
                return super.read(buf, off, Math.min(len, 3));
            }
        };
        // Each scratch array is 8 bytes. An 8-byte long read through this buffer needs at least
        // three reads (3 + 3 + 2), so a reader that does a single read would fail.
        TransportUtil.writeString("abc", trickle, new byte[8]);
        trickle.write(TransportUtil.toByteArr(new byte[8], 0x0102030405060708L));
        assertEquals("abc", TransportUtil.readString(trickle, new byte[8]));
        // Every byte of this value differs, so a missed partial read or a reordered byte changes
        // the result.
        assertEquals(0x0102030405060708L, TransportUtil.toLong(trickle, new byte[8]));
    }

    private TTransport inetSocket() throws Exception {
        return TTransportManager.getTransportManager().getExternalChannel(INET)
                .getTransport(new TransportOptions.Builder().connInfo(local.getRoutes().get(INET))
                .connectTimeout(TIMEOUT).readTimeout(TIMEOUT).build());
    }

    /** Wraps a channel's transport the way TTransportManager does for a client. */
    private TWhisperLinkTransport client(TTransport transport, Description service, String channel) {
        // The transport is only built here, not opened; call opens it.
        return new TWhisperLinkTransport(transport, null, service, local, local, channel, null,
                null, 0, null, null, null);
    }

    /**
     * Opens, makes one getFullDeviceInfo call, and closes in finally, so a failing call still
     * closes the transport.
     */
    private static Device call(TWhisperLinkTransport transport) throws Exception {
        transport.open();
        try {
            TProtocol protocol = transport.getClientProtocol();
            return new DeviceManager.Client(protocol, protocol).getFullDeviceInfo();
        } finally {
            transport.close();
        }
    }
}
