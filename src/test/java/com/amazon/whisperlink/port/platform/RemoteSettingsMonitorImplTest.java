/*
 * Checks that settings served by RemoteConfigurationManager reach the platform's remote settings
 * monitor. Once the platform is bound and connected, getValue returns the served value or the
 * caller's default, and a later sync hands the new value to the listener registered by an earlier
 * getValue. A second test calls RemoteConfiguration.getValue directly on raw JSON strings to pin
 * the fallback rules. The finally block deregisters the listener, unbinds the platform and serves
 * null, so later tests in the process start without this configuration.
 */
package com.amazon.whisperlink.port.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor.Namespace;
import com.amazon.whisperlink.rcm.RemoteConfiguration;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.testing.ConnectedListener;
import com.amazon.whisperlink.testing.Loopback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: settings the configuration server holds reach the platform's remote settings monitor
 * and the listeners registered with it, through RemoteConfiguration.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsMonitorImplTest {

    private static final String KEY = "wl.test.setting";

    @Test
    public void servedSettingsReachGetValueAndListeners() throws Exception {
        Context context = Loopback.connect();
        // Served before bind, because the first assertion reads the value that the platform's
        // start synced.
        RemoteConfigurationManager.serveConfiguration(settings("first"));
        ConnectedListener platformListener = new ConnectedListener();
        // Listener callbacks may arrive on another thread; the blocking queue lets the test wait
        // for them with a timeout.
        final BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
        RemoteSettingsMonitor.Listener listener = new RemoteSettingsMonitor.Listener() {
            @Override
            public void onValueRetrieved(Namespace namespace, String key, String value) {
                updates.add(namespace + "/" + key + "=" + value);
            }
        };
        // Stays null if bind or connection fails, so the finally block only deregisters from a
        // monitor that was actually obtained.
        RemoteSettingsMonitor monitor = null;
        try {
            assertTrue(WhisperLinkPlatform.bind(context, platformListener));
            assertTrue(platformListener.connected.await(20, TimeUnit.SECONDS));
            monitor = PlatformManager.getPlatformManager().getRemoteSettingsMonitor();

            // The platform's start synced the configuration.
            assertEquals("first", monitor.getValue(Namespace.AppLocal, KEY, "default", listener));
            // A key absent from the served settings returns the caller's default.
            assertEquals("default", monitor.getValue(Namespace.AppLocal, "wl.test.missing", "default", null));

            RemoteConfigurationManager.serveConfiguration(settings("second"));
            // Serving "second" alone is not enough; this explicit sync pulls it and notifies the
            // listener registered by the first getValue, giving "AppLocal/wl.test.setting=second".
            RemoteConfiguration.getInstance().startSync(null);
            // poll returns null after 10 seconds, so a missing notification fails the comparison
            // instead of hanging the test.
            assertEquals("AppLocal/" + KEY + "=second", updates.poll(10, TimeUnit.SECONDS));
            assertEquals("second", monitor.getValue(Namespace.AppLocal, KEY, "default", null));
        } finally {
            if (monitor != null) {
                monitor.deregisterListener(Namespace.AppLocal, KEY, listener);
            }
            WhisperLinkPlatform.unbind(platformListener);
            RemoteConfigurationManager.serveConfiguration(null);
        }
    }

    @Test
    public void getValueFallsBackToTheDefaultAndNullClears() throws Exception {
        Loopback.connect();
        JSONObject appLocal = new JSONObject().put(KEY, "NULL");
        // Gives {"AppLocal":{"wl.test.setting":"NULL"}}.
        String configuration = new JSONObject().put(Namespace.AppLocal.name(), appLocal).toString();
        // "NULL" clears the value rather than falling back.
        assertNull(RemoteConfiguration.getValue(configuration, Namespace.AppLocal, KEY, "default"));
        // An empty object, a null string and unparsable text each fall back to the default rather
        // than throwing.
        assertEquals("default", RemoteConfiguration.getValue("{}", Namespace.AppLocal, KEY, "default"));
        assertEquals("default", RemoteConfiguration.getValue(null, Namespace.AppLocal, KEY, "default"));
        assertEquals("default", RemoteConfiguration.getValue("not json", Namespace.AppLocal, KEY, "default"));
    }

    /**
     * Wraps the value as {"AppLocal":{KEY: value}}, the namespace-keyed shape the monitor reads.
     */
    private static JSONObject settings(String value) throws Exception {
        JSONObject appLocal = new JSONObject();
        appLocal.put(KEY, value);
        return new JSONObject().put(Namespace.AppLocal.name(), appLocal);
    }

}
