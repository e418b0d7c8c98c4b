/*
 * Hosts Calculator in this process through HostingManager and calls it, both by a declared service
 * id and by a built ServiceDescription. The second test finds the service through a discovery
 * listener. It then checks a normal result, the declared exception and the caller info, stops the
 * service, and waits for an empty report. Each test binds through ReadyApp and unbinds
 * WhisperPlayImpl in finally.
 */
package com.amazon.whisperlink.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.impl.EndpointConnection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.hosting.ServiceDescription;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3: an app hosts a service through HostingManager, finds it and calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostingManagerTest {

    @Test
    public void declaredServiceStartsByIdAndUndeclaredIsRefused() throws Exception {
        ReadyApp app = ReadyApp.bind();
        try {
            try {
                // A bare id that has no description is expected to throw IllegalArgumentException;
                // fail runs only if startService returns.
                app.hosting.startService("test.undeclared", Calculator.class, new CalculatorImpl(app.hosting));
                fail("a service id neither declared nor described");
            } catch (IllegalArgumentException expected) {
            }
            // test.declared is declared in the test app's assets (whisperplay.xml).
            ServiceEndpoint hosted = app.hosting.startService("test.declared", Calculator.class,
                    new CalculatorImpl(app.hosting));
            assertEquals("test.declared", hosted.getServiceId());
            // Connects directly to the endpoint that startService returned, without going through
            // discovery.
            Calculator calc = new EndpointConnection<Calculator>(hosted, Calculator.class).connect(null);
            assertEquals(2, calc.divide(4, 2));
        } finally {
            WhisperPlayImpl.getInstance().unbind();
        }
    }

    @Test
    public void hostedServiceIsServedAndStopped() throws Exception {
        ReadyApp app = ReadyApp.bind();
        try {
            String sid = "test.calc";
            ServiceEndpoint hosted = app.hosting.startService(
                    new ServiceDescription.Builder().setServiceIdentifier(sid).build(),
                    Calculator.class, new CalculatorImpl(app.hosting));
            assertNotNull(hosted);
            ReadyApp.Listener listener = new ReadyApp.Listener();
            app.discovery.addListener(listener, new Filter(sid));
            // Passing the local uuid restricts the match to this device's endpoint; a null after
            // 20 seconds fails the assertion.
            ServiceEndpoint found = listener.awaitEndpoint(WhisperLinkUtil.getLocalDeviceUUID(), 20);
            assertNotNull("local endpoint reported", found);
            EndpointConnection<Calculator> conn = new EndpointConnection<Calculator>(found, Calculator.class);
            Calculator calc = conn.connect(null);
            assertEquals(4, calc.divide(12, 3));
            try {
                // The host throws DivideByZero, and it must arrive here with its message intact,
                // "divide 1 by zero".
                calc.divide(1, 0);
                fail();
            } catch (DivideByZero e) {
                assertEquals("divide 1 by zero", e.getWhy());
            }
            // Host and caller are both in this process, and such a call is expected to carry the
            // channel "memory".
            assertEquals(WhisperLinkUtil.getLocalDeviceUUID() + " memory", calc.whoCalls());
            conn.close();
            app.hosting.stopService(hosted);
            // Polls in one-second slices until a report with no endpoints arrives or 10 seconds
            // pass; a non-empty report, such as a late one that still holds the service, doesn't
            // end the loop.
            long end = System.currentTimeMillis() + 10000;
            boolean removed = false;
            while (!removed && System.currentTimeMillis() < end) {
                java.util.List<ServiceEndpoint> report = listener.reports.poll(1, java.util.concurrent.TimeUnit.SECONDS);
                removed = report != null && report.isEmpty();
            }
            assertTrue("stopped service reported gone", removed);
        } finally {
            WhisperPlayImpl.getInstance().unbind();
        }
    }
}
