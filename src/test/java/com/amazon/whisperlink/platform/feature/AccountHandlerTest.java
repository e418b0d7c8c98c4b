/*
 * Binds the platform, opens three connections to the local DeviceManager, registers an account
 * listener and starts a JmDNS observer on loopback. It then sets account fields through
 * AccountSpecifier four times. After each setAccountFields call the test checks the results right
 * away: the local device's name and account hint, the events seen by the recording connection and
 * by the two throwing ones, and the count of account changes. Only the mDNS announcement is
 * awaited. The counts add up across steps, so each assertion checks the running total.
 */
package com.amazon.whisperlink.platform.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.AccountChangeListener;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.testing.ConnectedListener;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.thrift.ConnectionV2;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12: an app sets the account and device name through the platform's AccountSpecifier; the
 * local device takes them, ConnectionManager's connections and the account listeners are told,
 * and the device is announced again over mDNS with them. The same fields again change nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHandlerTest {

    private static final String ACCOUNT = "owner@example.com";
    /**
     * The friendly name that the observer looks for in the TXT record of the announcement.
     */
    private static final String NAME = "Kitchen speaker";

    @Test
    public void accountFieldsRenameTellAndReannounceOnce() throws Exception {
        Context context = Loopback.connect();
        ConnectedListener platformListener = new ConnectedListener();
        // Incremented by each accountChanged callback; expected to be 1 after the first change and
        // 2 after the account is cleared.
        final AtomicInteger accountChanges = new AtomicInteger();
        AccountChangeListener accountListener = new AccountChangeListener() {
            @Override
            public void accountChanged() {
                accountChanges.incrementAndGet();
            }
        };
        // Written from onEvent and read by the test thread; the copy-on-write list lets both
        // happen without a lock.
        final List<ConnectionV2.ConnectionEvent> events =
                new CopyOnWriteArrayList<ConnectionV2.ConnectionEvent>();
        ConnectionV2<DeviceManager.Iface> connection = null;
        final List<ConnectionV2<?>> failing = new ArrayList<ConnectionV2<?>>();
        // Each throwing connection adds itself before it throws, so a size of 2 shows that both
        // were called.
        final List<ConnectionV2<?>> failingTold = new CopyOnWriteArrayList<ConnectionV2<?>>();
        JmDNS observer = null;
        AccountSpecifier specifier = null;
        try {
            assertTrue(WhisperLinkPlatform.bind(context, platformListener));
            assertTrue(platformListener.connected.await(20, TimeUnit.SECONDS));
            PlatformManager platform = PlatformManager.getPlatformManager();
            platform.registerListener(accountListener);
            final String uuid = WhisperLinkUtil.getLocalDeviceUUID();
            // The expected hint is the hash of the account string; it is compared both on the
            // local device and in the TXT record sent over mDNS.
            final String hint = WhisperLinkUtil.hash(ACCOUNT);

            // An open connection, which ConnectionManager tracks.
            connection = new ConnectionV2<DeviceManager.Iface>(WhisperLinkUtil.getLocalDevice(false),
                    WhisperLinkUtil.getDeviceManagerServiceDescription(), DeviceManager.Iface.class,
                    null, null) {
                @Override
                public synchronized void onEvent(ConnectionEvent connectionEvent) {
                    events.add(connectionEvent);
                    // Records the event first, then delegates, so the connection still handles the
                    // event itself.
                    super.onEvent(connectionEvent);
                }
            };
            connection.connect();
            // Two more, whose handlers fail: a failing handler stops no other from being told.
            for (int i = 0; i < 2; i++) {
                ConnectionV2<DeviceManager.Iface> c = new ConnectionV2<DeviceManager.Iface>(
                        WhisperLinkUtil.getLocalDevice(false),
                        WhisperLinkUtil.getDeviceManagerServiceDescription(),
                        DeviceManager.Iface.class, null, null) {
                    @Override
                    public synchronized void onEvent(ConnectionEvent connectionEvent) {
                        failingTold.add(this);
                        throw new IllegalStateException("handler fails");
                    }
                };
                failing.add(c);
                c.connect();
            }

            // Another device's view: the announcements of this device on mDNS.
            final CountDownLatch renamed = new CountDownLatch(1);
            // A separate JmDNS instance bound to loopback, acting as a peer that hears this
            // device's announcements.
            observer = JmDNS.create(InetAddress.getLoopbackAddress(), "observer");
            observer.addServiceListener(AndroidMdnsUtil.SERVICE_TYPE, new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    // The added event only triggers resolution; the record is checked in
                    // serviceResolved once the service info is resolved.
                    event.getDNS().requestServiceInfo(event.getType(), event.getName());
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                    ServiceInfo info = event.getInfo();
                    // Index 0 of the parsed name is compared with this device's uuid, and index 2
                    // is parsed as the sequence; a null result means the name doesn't have that
                    // form and is ignored.
                    String[] name = AndroidMdnsUtil.parseServiceName(info.getName());
                    if (name == null || !uuid.equals(name[0])) {
                        return;
                    }
                    // Same services, changed device: the same hash under a higher sequence, which
                    // tells peers to fetch the device again.
                    if (NAME.equals(info.getPropertyString(AndroidMdnsUtil.TXT_FRIENDLY_NAME))
                            && hint.equals(info.getPropertyString(AndroidMdnsUtil.TXT_ACCOUNT_HINT))
                            && Integer.parseInt(name[2]) > 0) {
                        renamed.countDown();
                    }
                }
            });

            specifier = platform.getFeature(AccountSpecifier.class);
            // The first change sets a new account and a new name at the same time.
            specifier.setAccountFields(fields(ACCOUNT, NAME));

            Device local = WhisperLinkUtil.getLocalDevice(false);
            assertEquals(NAME, local.getFriendlyName());
            assertEquals(hint, local.getAccountHint());
            // Exactly one event reaches the recording connection, and that event is
            // AUTHENTICATION_LOST.
            assertEquals(1, events.size());
            assertEquals(ConnectionV2.ConnectionEvent.AUTHENTICATION_LOST, events.get(0));
            assertEquals(2, failingTold.size());
            // One callback for the account change.
            assertEquals(1, accountChanges.get());
            // The only asynchronous check: the observer gets up to 15 seconds to resolve an
            // announcement that carries NAME, the hint and a sequence above 0.
            assertTrue("announced with the new name and hint", renamed.await(15, TimeUnit.SECONDS));

            // The same fields again change nothing, so nobody is told.
            specifier.setAccountFields(fields(ACCOUNT, NAME));
            // The totals are unchanged from the first step, which shows that repeating the fields
            // produced no event and no callback.
            assertEquals(1, events.size());
            assertEquals(1, accountChanges.get());

            // A new name alone is no account change.
            specifier.setAccountFields(fields(ACCOUNT, "Hall speaker"));
            // The rename takes effect at once, yet neither a connection event nor an account
            // callback follows it.
            assertEquals("Hall speaker", WhisperLinkUtil.getLocalDevice(false).getFriendlyName());
            assertEquals(1, events.size());
            assertEquals(1, accountChanges.get());

            // No account and no name: the hint goes, the generated name comes back.
            specifier.setAccountFields(new AccountFields());
            // Clearing the account is an account change, so the second event and the second
            // callback both come from this step.
            local = WhisperLinkUtil.getLocalDevice(false);
            assertNull(local.getAccountHint());
            assertNotNull(local.getFriendlyName());
            // The name changes to something other than the last name set; its exact value isn't
            // checked.
            assertNotEquals("Hall speaker", local.getFriendlyName());
            assertEquals(2, events.size());
            assertEquals(2, accountChanges.get());
        } finally {
            // Each resource is released only if setup got far enough to create it, since an
            // assertion can fail midway through.
            if (observer != null) {
                observer.close();
            }
            if (connection != null) {
                connection.close();
            }
            for (ConnectionV2<?> c : failing) {
                c.close();
            }
            // The null check lets the finally block go on when no platform manager is present.
            if (PlatformManager.getPlatformManager() != null) {
                PlatformManager.getPlatformManager().deregisterListener(accountListener);
            }
            if (specifier != null) {
                // Back to no account and the generated name, for the tests that follow.
                specifier.setAccountFields(new AccountFields());
            }
            // Unbinds last, after the account reset, which goes through the platform while it is
            // still bound.
            WhisperLinkPlatform.unbind(platformListener);
        }
    }

    /**
     * Builds AccountFields with both the account and the device name set.
     */
    private static AccountFields fields(String account, String deviceName) {
        AccountFields fields = new AccountFields();
        fields.account = account;
        fields.deviceName = deviceName;
        return fields;
    }

}
