package com.amazon.whisperlink.services.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.platform.Calculator;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.EndpointDiscovery;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.testing.ConnectedListener;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.thrift.ConnectionV2;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheChannelFactory;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: an app binds the platform; the system services answer on the memory channel and, through
 * the router, on the inet channel; a second listener is told it is connected; the last unbind
 * stops the platform. A second bind in the same process brings it all back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformStartTest {

    private static final String ENDPOINT_DISCOVERY_SID = "amzn.endpoint";

    /** WPTException type for a 404 answer: the service can't be found or run for this caller. */
    private static final int REMOTE_SERVICE_NOT_FOUND = 1003;

    @Test
    public void bindServesSystemServicesAndLastUnbindStops() throws Exception {
        Context context = Loopback.connect();
        for (int round = 0; round < 2; round++) {
            ConnectedListener first = new ConnectedListener();
            ConnectedListener second = new ConnectedListener();
            try {
                assertTrue(WhisperLinkPlatform.bind(context, first));
                assertTrue("onConnected", first.connected.await(20, TimeUnit.SECONDS));

                Device local = WhisperLinkUtil.getLocalDevice(false);
                assertEquals("127.0.0.1", local.getRoutes().get("inet").getIpv4());
                int port = local.getRoutes().get("inet").getUnsecurePort();
                callSystemServices(local);
                Set<Object> closed = new CopyOnWriteArraySet<Object>();
                openFailingToClose(local, closed);

                assertTrue(WhisperLinkPlatform.bind(context, second));
                assertTrue("second onConnected", second.connected.await(10, TimeUnit.SECONDS));
                WhisperLinkPlatform.unbind(first);
                assertTrue("open while a listener is bound", Loopback.accepts(port));
                WhisperLinkPlatform.unbind(second);
                long end = System.currentTimeMillis() + 10000;
                while (Loopback.accepts(port) && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                assertFalse("port closed after the last unbind", Loopback.accepts(port));
                // The connections are closed later in the stop, after the servers.
                end = System.currentTimeMillis() + 10000;
                while (closed.size() < 2 && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                assertEquals("each open connection closed at stop", 2, closed.size());
            } finally {
                unbindQuietly(first);
                unbindQuietly(second);
            }
        }
    }

    @Test
    public void nullArgumentsAndUnknownListenerAreRefused() {
        Context context = Loopback.connect();
        try {
            WhisperLinkPlatform.bind(null, new ConnectedListener());
            fail("null context");
        } catch (IllegalArgumentException expected) {
        }
        try {
            WhisperLinkPlatform.bind(context, null);
            fail("null listener");
        } catch (IllegalArgumentException expected) {
        }
        try {
            WhisperLinkPlatform.unbind(new ConnectedListener());
            fail("listener never bound");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The last unbind made while the start still runs stops the platform; the next bind starts it. */
    @Test
    public void unbindDuringStartLetsTheNextBindStart() throws Exception {
        Context context = Loopback.connect();
        ConnectedListener early = new ConnectedListener();
        ConnectedListener later = new ConnectedListener();
        try {
            assertTrue(WhisperLinkPlatform.bind(context, early));
            WhisperLinkPlatform.unbind(early);
            // The start and the stop run in turn on the one WP thread; wait until both are done.
            final CountDownLatch done = new CountDownLatch(1);
            ThreadUtils.postToWPThread(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            assertTrue(done.await(30, TimeUnit.SECONDS));
            assertTrue(WhisperLinkPlatform.bind(context, later));
            assertTrue("onConnected", later.connected.await(20, TimeUnit.SECONDS));
            callSystemServices(WhisperLinkUtil.getLocalDevice(false));
        } finally {
            unbindQuietly(later);
        }
    }

    /**
     * A connection to this device names this device; a service whose first internal channel is
     * available is routed there; a change of the local device raises the connection info version.
     */
    @Test
    public void localConnectionsAndRegistrarAnswers() throws Exception {
        ConnectedListener listener = new ConnectedListener();
        try {
            assertTrue(WhisperLinkPlatform.bind(Loopback.connect(), listener));
            assertTrue("onConnected", listener.connected.await(20, TimeUnit.SECONDS));
            Device local = WhisperLinkUtil.getLocalDevice(true);
            Description registrarDescription = WhisperLinkUtil.getRegistrarServiceDescription();
            assertEquals(local.getUuid(), new ConnectionV2<Calculator>(local, registrarDescription,
                    Calculator.class, null, null).getDevice().getUuid());
            Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
            try {
                assertEquals(local.getUuid(), conn.getDevice().getUuid());
            } finally {
                conn.close();
            }

            RegistrarService registrar = PlatformCoreManager.getPlatformManager().getRegistrar();
            Description service = new Description("test.internal.route", "route", AccessLevel.LOCAL.getValue(),
                    0, 0, (short) 0);
            registrar.registerService(service, Arrays.asList(TWpObjectCacheChannelFactory.CHANNEL_ID,
                    "no.such.channel"));
            try {
                assertNotNull(registrar.getInternalRoute(service.getSid(), 0));
            } finally {
                registrar.deregisterService(service);
            }

            int version = registrar.getConnectionInfo(local.getUuid()).getConnectionInfoVersion();
            Device device = PlatformManager.getPlatformManager().getDevice();
            String name = device.getFriendlyName();
            synchronized (device) {
                device.setFriendlyName(name + " renamed");
            }
            try {
                assertTrue(registrar.getConnectionInfo(local.getUuid()).getConnectionInfoVersion() > version);
            } finally {
                synchronized (device) {
                    device.setFriendlyName(name);
                }
            }
        } finally {
            unbindQuietly(listener);
        }
    }

    /**
     * On the memory channel the registrar, device manager and endpoint discovery service answer.
     * On inet the router serves the device manager to other devices and refuses the registrar and
     * endpoint discovery, whose access level is local.
     */
    private static void callSystemServices(Device local) throws Exception {
        Description registrar = WhisperLinkUtil.getRegistrarServiceDescription();
        Description deviceManager = WhisperLinkUtil.getDeviceManagerServiceDescription();
        List<TTransport> opened = new ArrayList<TTransport>();
        try {
            List<Description> services = new Registrar.Client.Factory()
                    .getClient(open("memory", registrar, local, opened)).getServicesByDevice(local);
            Description endpoint = null;
            Set<String> sids = new HashSet<String>();
            for (Description d : services) {
                sids.add(d.getSid());
                if (ENDPOINT_DISCOVERY_SID.equals(d.getSid())) {
                    endpoint = d;
                }
            }
            assertTrue(sids.toString(), sids.containsAll(Arrays.asList(
                    WhisperLinkUtil.REGISTRAR_SID, WhisperLinkUtil.DEVICE_MANAGER_SID,
                    ENDPOINT_DISCOVERY_SID)));
            // A filter never added: removing it changes nothing, but the call must be served.
            new EndpointDiscovery.Client.Factory().getClient(open("memory", endpoint, local, opened))
                    .removeServiceFilter(Collections.singletonMap("sid", "no.such.service"),
                            new DeviceCallback(local, deviceManager));

            for (String channel : Arrays.asList("memory", "inet")) {
                assertEquals(local.getUuid(), new DeviceManager.Client.Factory()
                        .getClient(open(channel, deviceManager, local, opened))
                        .getDeviceServices().getDevice().getUuid());
            }
            for (Description localOnly : Arrays.asList(registrar, endpoint)) {
                try {
                    open("inet", localOnly, local, opened);
                    fail(localOnly.getSid() + " served to another device");
                } catch (WPTException e) {
                    assertEquals(REMOTE_SERVICE_NOT_FOUND, e.getType());
                }
            }
        } finally {
            for (TTransport t : opened) {
                t.close();
            }
        }
    }

    /**
     * A client transport to a local service over the given channel, made as the transport
     * manager makes one to another device's service: the channel's transport wrapped in a
     * TWhisperLinkTransport, opened; the service's answer to the handshake comes with the first
     * read.
     */
    private static TProtocol open(String channel, Description service, Device local,
            List<TTransport> opened) throws Exception {
        PlatformManager platform = PlatformManager.getPlatformManager();
        TTransport raw;
        if ("inet".equals(channel)) {
            raw = platform.getExternalChannel(channel).getTransport(new TransportOptions.Builder()
                    .connInfo(local.getRoutes().get(channel)).connectTimeout(5000)
                    .readTimeout(5000).build());
        } else {
            raw = platform.getInternalChannel(null, channel).getTransport(service.getSid(), 5000);
        }
        TWhisperLinkTransport transport = new TWhisperLinkTransport(raw, null, service, local,
                local, channel, null, null, 0, null, null, null);
        opened.add(transport);
        transport.open();
        return transport.getClientProtocol();
    }

    /**
     * Two connections to the device manager, tracked while open, whose close fails after closing.
     */
    private static void openFailingToClose(Device local, final Set<Object> closed) throws Exception {
        for (int i = 0; i < 2; i++) {
            new ConnectionV2<DeviceManager.Iface>(local,
                    WhisperLinkUtil.getDeviceManagerServiceDescription(), DeviceManager.Iface.class,
                    null, null) {
                @Override
                public synchronized void close() {
                    super.close();
                    closed.add(this);
                    throw new IllegalStateException("close fails");
                }
            }.connect();
        }
    }

    private static void unbindQuietly(ConnectedListener listener) {
        try {
            WhisperLinkPlatform.unbind(listener);
        } catch (IllegalArgumentException alreadyUnbound) {
        }
    }

}
