package com.amazon.whisperlink.testing;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.LazyStartable;
import com.amazon.whisperlink.internal.LazyStartableServiceDescription;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.feature.AccountFields;
import com.amazon.whisperlink.platform.feature.AccountSpecifier;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A second device that only runs the platform: it says "ready <uuid>" once bound, and unbinds
 * on "stop" or "quit". Other commands:
 * <ul>
 * <li>"find <uuid>": waits (up to 20 s) until its registrar knows the device, then says
 * "find found <uuid>", else "find missing <uuid>";</li>
 * <li>"declare <sid>": declares a service as an installed app does (a startable service the
 * registrar announces), then says "declared <sid>";</li>
 * <li>"rename <name>": gives the device a new friendly name through the platform's
 * AccountSpecifier, then says "renamed <name>".</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class IdleDeviceRole {

    @Test
    public void run() throws Exception {
        ConnectedListener listener = new ConnectedListener();
        WhisperLinkPlatform.bind(Loopback.connect(), listener);
        listener.connected.await(30, TimeUnit.SECONDS);
        RemoteDevice.say("ready " + WhisperLinkUtil.getLocalDeviceUUID());
        String command;
        while (!(command = RemoteDevice.nextCommand()).equals("quit") && !command.equals("stop")) {
            String[] words = command.split(" ");
            if (words[0].equals("find") && words.length == 2) {
                RemoteDevice.say("find " + (find(words[1]) ? "found " : "missing ") + words[1]);
            } else if (words[0].equals("declare") && words.length == 2) {
                declare(words[1]);
                RemoteDevice.say("declared " + words[1]);
            } else if (words[0].equals("rename") && words.length == 2) {
                AccountFields fields = new AccountFields();
                fields.deviceName = words[1];
                PlatformManager.getPlatformManager().getFeature(AccountSpecifier.class).setAccountFields(fields);
                RemoteDevice.say("renamed " + words[1]);
            } else {
                RemoteDevice.say("unknown " + command);
            }
        }
        int port = WhisperLinkUtil.getLocalDevice(false).getRoutes().get("inet").getUnsecurePort();
        WhisperLinkPlatform.unbind(listener);
        // The platform stops on its own thread after unbind: "stopped" waits for its port to close.
        for (int i = 0; i < 200 && Loopback.accepts(port); i++) {
            Thread.sleep(50);
        }
        RemoteDevice.say("stopped");
    }

    private static boolean find(String uuid) throws Exception {
        return KnownDevices.await(uuid, null, true) != null;
    }

    private static void declare(final String sid) {
        final Description description = new Description();
        description.setSid(sid);
        description.setAccessLevel(AccessLevel.ALL.getValue());
        description.setSecurity(Security.NO_ENCRYPTION.getValue());
        LazyStartableServiceDescription declared = new LazyStartableServiceDescription() {
            @Override
            public Description getDescription() {
                return new Description(description);
            }

            @Override
            public String getId() {
                return sid;
            }

            @Override
            public String getApplicationId() {
                return PlatformCoreManager.getPlatformManager().getAppId();
            }

            @Override
            public void startService() {
            }
        };
        PlatformCoreManager.getPlatformManager().getRegistrar().addStartableServices(
                Collections.singletonList(declared), Collections.<LazyStartable>emptyList());
    }
}
