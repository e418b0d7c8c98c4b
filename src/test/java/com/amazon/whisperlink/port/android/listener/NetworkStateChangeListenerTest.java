package com.amazon.whisperlink.port.android.listener;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.testing.IdleDeviceRole;
import com.amazon.whisperlink.testing.ConnectedListener;
import com.amazon.whisperlink.testing.KnownDevices;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.testing.RemoteDevice;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10: the platform's NetworkStateChangeListener takes the connectivity broadcasts and
 * discovery follows them: when Wi-Fi goes, the device found over mDNS is disabled; when it is
 * back, the device is found again.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateChangeListenerTest {

    @Test
    public void discoveryFollowsWifiLostAndBack() throws Exception {
        ConnectedListener listener = new ConnectedListener();
        Context context = Loopback.connect();
        try (RemoteDevice remote = RemoteDevice.start(IdleDeviceRole.class)) {
            WhisperLinkPlatform.bind(context, listener);
            assertTrue(listener.connected.await(20, TimeUnit.SECONDS));
            String remoteUuid = remote.await("ready", 60).split(" ")[1];
            assertNotNull("remote device found", awaitDevice(remoteUuid, true, true));

            setWifi(context, false);
            assertNull("remote device no longer available without Wi-Fi", awaitDevice(remoteUuid, true, false));
            assertNotNull("remote device kept as unavailable", awaitDevice(remoteUuid, false, true));

            setWifi(context, true);
            assertNotNull("remote device found again with Wi-Fi back", awaitDevice(remoteUuid, true, true));
        } finally {
            Loopback.setWifi(context, true);
            WhisperLinkPlatform.unbind(listener);
        }
    }

    /** Changes what Android reports and sends the connectivity broadcast, as the system does. */
    private static void setWifi(Context context, boolean connected) {
        Loopback.setWifi(context, connected);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the registrar until the device is (or is no longer) among the available or the
     * unavailable devices.
     *
     * @return the device if listed when the wait ends, else null.
     */
    private static Device awaitDevice(String uuid, boolean available, boolean listed) throws Exception {
        DescriptionFilter filter = new DescriptionFilter();
        filter.setUnavailable(!available);
        return KnownDevices.await(uuid, filter, listed);
    }
}
