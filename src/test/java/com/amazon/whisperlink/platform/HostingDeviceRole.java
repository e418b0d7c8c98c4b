package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.testing.RemoteDevice;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.hosting.ServiceDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A second device that binds WhisperPlayImpl and hosts {@link Calculator} under the service id
 * {@link #SERVICE_ID}; it says "ready <uuid>" once the service runs. Commands: "stop" stops the
 * service and says "stopped"; "quit" unbinds and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class HostingDeviceRole {
    static final String SERVICE_ID = "apijobs2.calc";

    @Test
    public void run() throws Exception {
        ReadyApp app = ReadyApp.bind();
        try {
            ServiceEndpoint hosted = app.hosting.startService(
                    new ServiceDescription.Builder().setServiceIdentifier(SERVICE_ID).build(),
                    Calculator.class, new CalculatorImpl(app.hosting));
            RemoteDevice.say("ready " + WhisperLinkUtil.getLocalDeviceUUID());
            String command;
            while (!(command = RemoteDevice.nextCommand()).equals("quit")) {
                if (command.equals("stop")) {
                    app.hosting.stopService(hosted);
                    RemoteDevice.say("stopped");
                }
            }
        } finally {
            WhisperPlayImpl.getInstance().unbind();
        }
    }
}
