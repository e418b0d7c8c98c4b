/*
 * Drives a second process through RemoteDevice text commands while this process binds the
 * platform, and checks each discovery step from both sides. The remote's "ready" reply carries its
 * uuid, which is used to look the device up in KnownDevices. Steps that wait on changes made by
 * the remote poll, because those changes reach this side later. Registrar calls use short-lived
 * connections from WhisperLinkUtil, closed in finally blocks. The try-with-resources closes the
 * remote before the outer finally unbinds the platform.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.testing.IdleDeviceRole;
import com.amazon.whisperlink.testing.ConnectedListener;
import com.amazon.whisperlink.testing.KnownDevices;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.testing.RemoteDevice;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: two devices (this process and a second one) find each other over mDNS and exchange their
 * services through the DeviceManager; a service declared later on one reaches the other; a device
 * that stops is lost once a connectivity check to it fails.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {

    /**
     * The remote declares this service id only after both devices have found each other.
     */
    private static final String LATER_SID = "test.discovery.later";

    @Test
    public void twoDevicesFindEachOtherAndLoseAStoppedOne() throws Exception {
        ConnectedListener listener = new ConnectedListener();
        try (RemoteDevice remote = RemoteDevice.start(IdleDeviceRole.class)) {
            // The assertion below fails the test unless the listener reports connected within 20
            // seconds.
            WhisperLinkPlatform.bind(Loopback.connect(), listener);
            assertTrue(listener.connected.await(20, TimeUnit.SECONDS));
            // A reply such as "ready X" splits into ["ready", "X"], so index 1 is the remote's
            // uuid; the second process gets up to 60 seconds to start.
            String remoteUuid = remote.await("ready", 60).split(" ")[1];

            // The last argument is true here, while the final lookup passes false and expects null
            // once the device is gone.
            Device remoteDevice = KnownDevices.await(remoteUuid, null, true);
            assertNotNull("remote device " + remoteUuid + " found", remoteDevice);
            assertTrue("inet route of the remote", remoteDevice.getRoutes().containsKey("inet"));
            // This is the reverse check: the remote's reply must be exactly "find found" followed
            // by this device's uuid.
            remote.send("find " + WhisperLinkUtil.getLocalDeviceUUID());
            assertEquals("this device found by the remote", "find found " + WhisperLinkUtil.getLocalDeviceUUID(),
                    remote.await("find", 30));

            remote.send("declare " + LATER_SID);
            remote.await("declared", 10);
            boolean serviceSeen = false;
            // Polls at most 40 times with a 250 ms pause, about 10 seconds in all, and stops early
            // once the service appears in the registrar's list for the remote.
            for (int i = 0; i < 40 && !serviceSeen; i++) {
                serviceSeen = WhisperLinkUtil.containsService(servicesOf(remoteDevice), LATER_SID);
                Thread.sleep(250);
            }
            assertTrue("service declared later on the remote seen here", serviceSeen);

            // A changed device with unchanged services is announced under a new sequence.
            remote.send("rename Hall");
            remote.await("renamed", 10);
            String name = null;
            // Looks the device up again on each round instead of reading remoteDevice, so each
            // comparison uses a freshly returned record; the budget is the same 40 × 250 ms.
            for (int i = 0; i < 40 && !"Hall".equals(name); i++) {
                name = KnownDevices.await(remoteUuid, null, true).getFriendlyName();
                Thread.sleep(250);
            }
            assertEquals("remote's new name seen here", "Hall", name);

            remote.send("stop");
            remote.await("stopped", 20);
            // The final lookup relies on this connectivity check; the connection is closed in
            // finally even if verifyConnectivity throws.
            Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
            try {
                conn.getClient().verifyConnectivity(Collections.singletonList(remoteDevice));
            } finally {
                conn.close();
            }
            assertTrue("stopped remote device lost", KnownDevices.await(remoteUuid, null, false) == null);
        } finally {
            WhisperLinkPlatform.unbind(listener);
        }
    }

    /**
     * Asks the local registrar for the services it holds for one device. Each call opens and
     * closes its own connection, so the polling loop above opens one connection per round.
     */
    private static List<Description> servicesOf(Device device) throws TException {
        Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
        try {
            return conn.getClient().getServicesByDevice(device);
        } finally {
            conn.close();
        }
    }
}
