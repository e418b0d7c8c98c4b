package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.testing.IdleDeviceRole;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.testing.RemoteDevice;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {

    @Test
    public void twoDevicesFindEachOther() throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        WhisperLinkPlatformListener listener = new WhisperLinkPlatformListener() {
            @Override
            public void onConnected() {
                connected.countDown();
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnectFailed(int errorCode) {
            }

            @Override
            public void onDisconnectFailed(int errorCode) {
            }
        };
        try (RemoteDevice remote = RemoteDevice.start(IdleDeviceRole.class)) {
            WhisperLinkPlatform.bind(Loopback.connect(), listener);
            assertTrue(connected.await(20, TimeUnit.SECONDS));
            String remoteUuid = remote.await("ready", 60).split(" ")[1];
            boolean found = false;
            for (int i = 0; i < 60 && !found; i++) {
                Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
                try {
                    List<Device> devices = conn.getClient().getKnownDevices(null);
                    for (Device d : devices) {
                        found |= remoteUuid.equals(d.getUuid());
                    }
                } finally {
                    conn.close();
                }
                Thread.sleep(500);
            }
            assertTrue("remote device " + remoteUuid + " found", found);
        } finally {
            WhisperLinkPlatform.unbind(listener);
        }
    }
}
