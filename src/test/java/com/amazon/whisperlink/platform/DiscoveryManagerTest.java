/*
 * Exercises the DiscoveryManager and HostingManager of WhisperPlayImpl. The tests cover calls
 * refused before binding, endpoints reported for this device and for a RemoteDevice running
 * HostingDeviceRole, a call across devices, listener removal, and concurrent timed searches with
 * refresh. Each test that binds goes through ReadyApp and unbinds the singleton in finally.
 * Reports arrive on the queue of ReadyApp.Listener; awaitBoth and awaitOnly drain that queue
 * against one overall deadline and discard reports that don't match.
 */
package com.amazon.whisperlink.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.impl.EndpointConnection;
import com.amazon.whisperlink.testing.RemoteDevice;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.WPNotReadyException;
import com.amazon.whisperplay.discovery.DeviceInfo;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.discovery.FilterKey;
import com.amazon.whisperplay.hosting.ServiceDescription;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4 (and 5 across devices, 6 through DiscoveryManagerImpl): an app finds the endpoints of a
 * service on this device and on a second device, refreshes a timed search, lists the devices and
 * stops listening.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {
    /**
     * Shared with HostingDeviceRole, so both devices host the same service id and a single filter
     * matches both.
     */
    private static final String SID = HostingDeviceRole.SERVICE_ID;

    @Test
    public void callsBeforeReadyAreRefused() throws Exception {
        // Nothing is bound in this test, so each manager call is expected to throw
        // WPNotReadyException; fail runs only if a call returns normally.
        WhisperPlayImpl wp = WhisperPlayImpl.getInstance();
        ReadyApp.Listener listener = new ReadyApp.Listener();
        try {
            wp.getDiscoveryManager().addListener(listener, new Filter(SID));
            fail("addListener before ready");
        } catch (WPNotReadyException expected) {
        }
        try {
            wp.getDiscoveryManager().refresh(listener);
            fail("refresh before ready");
        } catch (WPNotReadyException expected) {
        }
        try {
            wp.getHostingManager().startService(new ServiceDescription.Builder().setServiceIdentifier(SID).build(),
                    Calculator.class, new CalculatorImpl(wp.getHostingManager()));
            fail("startService before ready");
        } catch (WPNotReadyException expected) {
        }
    }

    @Test
    public void findsLocalAndRemoteEndpointsUntilRemoved() throws Exception {
        // The remote is launched before the local bind, and its ready line is read only after
        // ReadyApp.bind has returned.
        RemoteDevice remote = RemoteDevice.start(HostingDeviceRole.class);
        ReadyApp app = ReadyApp.bind();
        try {
            String localUuid = WhisperLinkUtil.getLocalDeviceUUID();
            String remoteUuid = remote.await("ready", 40).split(" ")[1];
            ServiceEndpoint hosted = app.hosting.startService(
                    new ServiceDescription.Builder().setServiceIdentifier(SID).build(),
                    Calculator.class, new CalculatorImpl(app.hosting));

            // This listener is removed later and must then receive nothing, while the second
            // listener keeps receiving reports.
            ReadyApp.Listener removed = new ReadyApp.Listener();
            app.discovery.addListener(removed, new Filter(SID));
            // Early reports may hold only one of the two endpoints; awaitBoth skips those until a
            // report holds both, or until 25 seconds pass.
            ServiceEndpoint remoteEndpoint = awaitBoth(removed, localUuid, remoteUuid);
            assertNotNull("local and remote endpoints reported", remoteEndpoint);

            boolean listed = false;
            // Scans every listed device; the |= keeps listed true once any uuid has matched.
            for (DeviceInfo device : app.discovery.getDeviceInfos()) {
                listed |= remoteUuid.equals(device.getUuid());
            }
            assertTrue("remote device listed", listed);

            // The call runs on the remote host, which names this device and the inet channel.
            EndpointConnection<Calculator> conn = new EndpointConnection<Calculator>(remoteEndpoint, Calculator.class);
            try {
                // connect(null) opens the connection to the remote endpoint, and divide(12, 3)
                // must come back as 4 from the remote host.
                Calculator calc = conn.connect(null);
                assertEquals(4, calc.divide(12, 3));
                assertEquals(localUuid + " LOCAL_NETWORK", calc.whoCalls());
            } finally {
                conn.close();
            }

            // A second listener (another filter for the same service) keeps reporting after the
            // first is removed.
            ReadyApp.Listener kept = new ReadyApp.Listener();
            // SAME_ACCOUNT set to false makes this filter differ from the first one, so it is a
            // separate registration for the same service id.
            app.discovery.addListener(kept, new Filter(SID).put(FilterKey.SAME_ACCOUNT, false));
            assertNotNull(awaitBoth(kept, localUuid, remoteUuid));
            // The listener is removed only after the kept one has seen both endpoints, and its
            // queue is cleared so that reports from before the removal don't count against it.
            app.discovery.removeListener(removed);
            removed.reports.clear();
            // Stopping the local service must leave the remote endpoint as the only one in the
            // kept listener's reports.
            app.hosting.stopService(hosted);
            assertTrue("kept listener told the local endpoint is gone", awaitOnly(kept, remoteUuid));
            // Waits one second for a stray report; null means the removed listener was told
            // nothing.
            assertNull("removed listener told nothing", removed.reports.poll(1, TimeUnit.SECONDS));
        } finally {
            // Unbinds before closing the remote, on both the passing and the failing path.
            WhisperPlayImpl.getInstance().unbind();
            remote.close();
        }
    }

    @Test
    public void timedSearchesCompleteAndRefreshEachForItsOwnFilter() throws Exception {
        ReadyApp app = ReadyApp.bind();
        try {
            String localUuid = WhisperLinkUtil.getLocalDeviceUUID();
            app.hosting.startService(new ServiceDescription.Builder().setServiceIdentifier(SID).build(),
                    Calculator.class, new CalculatorImpl(app.hosting));
            // Two timed searches with different filters run at once; each completes for itself.
            ReadyApp.Listener first = new ReadyApp.Listener();
            ReadyApp.Listener second = new ReadyApp.Listener();
            // Each timed search is expected to end with refreshComplete, which the listener's
            // completes queue records; ACTIVE_TRANSPORTS limits both searches to inet.
            app.discovery.addListener(first, new Filter(SID).put(FilterKey.TIMED_SEARCH, true)
                    .put(FilterKey.ACTIVE_TRANSPORTS, "inet"));
            app.discovery.addListener(second, new Filter(SID).put(FilterKey.TIMED_SEARCH, true)
                    .put(FilterKey.ACTIVE_TRANSPORTS, "inet").put(FilterKey.SAME_ACCOUNT, false));
            // For each listener in turn, a report holding the local endpoint and then a completion
            // must each arrive within 20 seconds.
            for (ReadyApp.Listener listener : new ReadyApp.Listener[] {first, second}) {
                assertNotNull("first search reports", listener.awaitEndpoint(localUuid, 20));
                assertNotNull("first search completes", listener.completes.poll(20, TimeUnit.SECONDS));
            }

            for (ReadyApp.Listener listener : new ReadyApp.Listener[] {first, second}) {
                // Each listener refreshes its own search, and both its report and its completion
                // are awaited on its own queues, so another listener's completion can't satisfy
                // the check.
                app.discovery.refresh(listener);
                assertNotNull("refresh reports again", listener.awaitEndpoint(localUuid, 20));
                assertNotNull("refresh completes", listener.completes.poll(20, TimeUnit.SECONDS));
            }
        } finally {
            WhisperPlayImpl.getInstance().unbind();
        }
    }

    /** Waits for a report with endpoints on both devices; returns the remote one. */
    private static ServiceEndpoint awaitBoth(ReadyApp.Listener listener, String localUuid, String remoteUuid)
            throws InterruptedException {
        // One deadline covers the whole wait: each poll gets only the time left, clamped at zero,
        // so an overdue deadline polls without blocking and ends the loop with null.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25);
        List<ServiceEndpoint> report;
        while ((report = listener.reports.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) {
            ServiceEndpoint local = null;
            ServiceEndpoint remote = null;
            for (ServiceEndpoint endpoint : report) {
                // Endpoints on other devices are ignored; if one report holds several endpoints
                // for the same device, the last of them is kept.
                if (localUuid.equals(endpoint.getUuid())) {
                    local = endpoint;
                } else if (remoteUuid.equals(endpoint.getUuid())) {
                    remote = endpoint;
                }
            }
            if (local != null && remote != null) {
                return remote;
            }
        }
        // Reached after 25 seconds without any report that holds both endpoints.
        return null;
    }

    /** Waits for a report whose only endpoint of the service is on the given device. */
    private static boolean awaitOnly(ReadyApp.Listener listener, String uuid) throws InterruptedException {
        // A 15-second overall deadline, shared by all polls as in awaitBoth.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        List<ServiceEndpoint> report;
        while ((report = listener.reports.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) {
            // Only a report of exactly one endpoint, on uuid, matches; a report that still holds
            // both devices, or an empty one, is skipped.
            if (report.size() == 1 && uuid.equals(report.get(0).getUuid())) {
                return true;
            }
        }
        return false;
    }
}
