/*
 * Wraps the bind of WhisperPlayImpl for tests: bind blocks until onReady hands over both managers,
 * then returns an app with its discovery and hosting fields set. Listener turns discovery
 * callbacks into queues that tests poll with timeouts, so a report sent between two polls waits in
 * the queue. Callers unbind WhisperPlayImpl themselves, except when bind times out.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.discovery.DiscoveryManager;
import com.amazon.whisperplay.hosting.HostingManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app using the public API: binds WhisperPlayImpl and waits for the managers. Also a discovery
 * listener that queues what it is told.
 */
final class ReadyApp implements WhisperPlayImpl.ReadyListener {
    /**
     * onReady counts this down once, and bind waits on it.
     */
    final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Written by onReady and read by the test thread after the latch has opened.
     */
    volatile DiscoveryManager discovery;
    volatile HostingManager hosting;

    static ReadyApp bind() throws InterruptedException {
        ReadyApp app = new ReadyApp();
        WhisperPlayImpl.getInstance().bind(Loopback.connect(), app);
        // On a 30-second timeout the binding is undone before the AssertionError, because no
        // caller receives an app it could unbind.
        if (!app.ready.await(30, TimeUnit.SECONDS)) {
            WhisperPlayImpl.getInstance().unbind();
            throw new AssertionError("WhisperPlay not ready");
        }
        return app;
    }

    @Override
    public void onReady(DiscoveryManager discoveryManager, HostingManager hostingManager) {
        discovery = discoveryManager;
        hosting = hostingManager;
        ready.countDown();
    }

    @Override
    public void onNotReady() {
    }

    /** Queues each report of endpoints; counts refreshComplete. */
    static final class Listener implements DiscoveryManager.DiscoveryListener {
        /**
         * Unbounded, so add doesn't block the callback; each list is queued exactly as it was
         * delivered.
         */
        final BlockingQueue<List<ServiceEndpoint>> reports = new LinkedBlockingQueue<List<ServiceEndpoint>>();
        final BlockingQueue<Boolean> completes = new LinkedBlockingQueue<Boolean>();

        @Override
        public void servicesAvailable(List<ServiceEndpoint> endpoints) {
            reports.add(endpoints);
        }

        @Override
        public void refreshComplete() {
            completes.add(Boolean.TRUE);
        }

        /** Waits for a report that holds an endpoint of the given device (null: any device). */
        ServiceEndpoint awaitEndpoint(String uuid, long seconds) throws InterruptedException {
            // Polls against a single deadline; reports without a matching endpoint are taken off
            // the queue and dropped, so later waits never see them.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            while (true) {
                List<ServiceEndpoint> report = reports.poll(Math.max(0, deadline - System.nanoTime()),
                        TimeUnit.NANOSECONDS);
                if (report == null) {
                    return null;
                }
                for (ServiceEndpoint endpoint : report) {
                    // Returns the first matching endpoint in report order.
                    if (uuid == null || uuid.equals(endpoint.getUuid())) {
                        return endpoint;
                    }
                }
            }
        }
    }
}
