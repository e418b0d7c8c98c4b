/*
 * Binds the platform to a loopback, serves a discovery callback in this process and adds it to a
 * cache built for ServiceDiscoveryCb. It then queues three invocations with handlers. The test
 * checks that retries stop after three false results, that a NOT_OPEN failure followed by a
 * success runs twice without calling connectFail, and that the entry still returns SUCCESS. The
 * platform is unbound in finally, so a failed assertion does not leave it bound.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.ServiceDiscoveryCb;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.services.DefaultProcessor;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.testing.ConnectedListener;
import com.amazon.whisperlink.testing.Loopback;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The retrying service discovery callback of the cache, delivered to a callback served in this
 * process through handlers that stand in for the callback's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackConnectionCacheTest {

    @Test
    public void serviceDiscoveryCallbackRetriesEndAndALateSuccessIsNotAFailure() throws Exception {
        ConnectedListener listener = new ConnectedListener();
        WhisperLinkPlatform.bind(Loopback.connect(), listener);
        try {
            // Nothing below runs until the listener reports a connection, with a 20 second limit.
            assertTrue(listener.connected.await(20, TimeUnit.SECONDS));
            CallbackConnectionCache cache = new CallbackConnectionCache(new Class<?>[]{ServiceDiscoveryCb.class});
            // A callback served and registered as an app serves its discovery callback.
            DiscoveryCallback served = new DiscoveryCallback();
            WPServer server = WhisperLinkUtil.createDefaultServer("CallbackConnectionCacheTest",
                    new WPProcessor[]{served}, 2);
            server.start();
            // Waits for onServerStart before reading the registered DeviceCallback, which every
            // later cache call uses to name the same entry.
            assertTrue(served.started.await(20, TimeUnit.SECONDS));
            DeviceCallback cb = served.getRegisteredCallback();
            cache.addCallbackConnection(cb, new ServiceDiscoveryCb.Client.Factory(), ServiceDiscoveryCb.class);

            // A callback that keeps returning false is tried MAX_RETRY (3) times, not for ever
            // (the handler gives in after 50 calls so that the thread ends either way).
            final AtomicInteger falseCalls = new AtomicInteger();
            cache.invokeEDSCachedCallbackForDevice(cb, new Handler() {
                @Override
                public boolean connectSuccess(ServiceDiscoveryCb.Iface client) {
                    // Returns false on calls 1 to 49, so only the cache's retry limit decides when
                    // this handler stops.
                    return falseCalls.incrementAndGet() >= 50;
                }
            });
            // A first NOT_OPEN failure followed by a successful retry is delivered, not failed.
            final AtomicInteger lateCalls = new AtomicInteger();
            final AtomicInteger failures = new AtomicInteger();
            final CountDownLatch done = new CountDownLatch(1);
            cache.invokeEDSCachedCallbackForDevice(cb, new Handler() {
                @Override
                public boolean connectSuccess(ServiceDiscoveryCb.Iface client) throws TException {
                    if (lateCalls.incrementAndGet() == 1) {
                        // Only the first call throws; the second counts down done and returns
                        // true, so lateCalls ends at 2.
                        throw new TTransportException(TTransportException.NOT_OPEN, "first call fails");
                    }
                    done.countDown();
                    return true;
                }

                @Override
                public void connectFail(int errorType) {
                    // Counts connectFail calls; the assertion near the end requires zero, since
                    // the retry succeeded.
                    failures.incrementAndGet();
                }
            });
            // done is released only by the second handler's second call, and by then the first
            // handler's invocation has also finished, so falseCalls can be read.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals(3, falseCalls.get());
            assertEquals(2, lateCalls.get());
            // The queue runs in order; a last invocation shows the entry is still cached.
            final CountDownLatch last = new CountDownLatch(1);
            // The invocation's result comes back at once; the latch then shows the handler was
            // actually called.
            assertEquals(CallbackConnectionCache.InvokeCachedCBResult.SUCCESS,
                    cache.invokeEDSCachedCallbackForDevice(cb, new Handler() {
                        @Override
                        public boolean connectSuccess(ServiceDiscoveryCb.Iface client) {
                            last.countDown();
                            return true;
                        }
                    }));
            assertTrue(last.await(20, TimeUnit.SECONDS));
            assertEquals("no connectFail after a successful retry", 0, failures.get());
            // Clears the cache and stops the server before finally unbinds the platform.
            cache.clear();
            server.stop();
        } finally {
            WhisperLinkPlatform.unbind(listener);
        }
    }

    /**
     * Serves as both the processor the server hosts and the ServiceDiscoveryCb implementation; its
     * two callback methods just return true, because only the handlers' counts are checked.
     */
    private static class DiscoveryCallback extends DefaultProcessor implements WPCallback, ServiceDiscoveryCb.Iface {
        final CountDownLatch started = new CountDownLatch(1);
        private final Description description = new Description();
        /**
         * Set by handleCallbackRegistered and read on the test thread, so volatile makes the write
         * visible there.
         */
        private volatile DeviceCallback callback;

        DiscoveryCallback() {
            description.setAccessLevel(AccessLevel.ALL.getValue());
            description.setSecurity(Security.NO_ENCRYPTION.getValue());
        }

        @Override
        public boolean servicesUpdate(Map<String, String> filter, List<ServiceEndpointData> endpoints) {
            return true;
        }

        @Override
        public boolean refreshComplete(Map<String, String> filter) {
            return true;
        }

        @Override
        public void onServerStart() {
            started.countDown();
        }

        @Override
        public TProcessor createProcessor() {
            return new ServiceDiscoveryCb.Processor<DiscoveryCallback>(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }

        @Override
        public Description getDescription() {
            // Before registration this returns the local description with ALL access and no
            // encryption; after it, the callback service from the registered DeviceCallback.
            return callback == null ? description : callback.getCallbackService();
        }

        @Override
        public String getCallbackPrefix() {
            return null;
        }

        @Override
        public void handleCallbackRegistered(DeviceCallback cb) {
            callback = cb;
        }

        @Override
        public DeviceCallback getRegisteredCallback() {
            return callback;
        }
    }

    /**
     * Gives an empty connectFail, so a handler need only override connectSuccess unless it counts
     * failures.
     */
    private abstract static class Handler implements Connection.ConnectCompleteHandlerWithReturn<ServiceDiscoveryCb.Iface> {
        @Override
        public void connectFail(int errorType) throws TException {
        }
    }
}
