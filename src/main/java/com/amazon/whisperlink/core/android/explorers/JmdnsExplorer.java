/*
 * Keeps one JmDNS instance running on the device's current IPv4 address, announces the local
 * device as a single mDNS instance and feeds the instances other devices announce into a
 * JmdnsServiceManager. The started flag and both executors are guarded by the object lock, so
 * requests that arrive after stop are dropped. Control work (binding JmDNS, advertising, tearing
 * down) is queued on one executor, and JmDNS callbacks and search results are queued on the other.
 * Instances carrying the local uuid are filtered out before they are queued. Stopping the explorer
 * or losing the network closes JmDNS and reports every device found through it as lost.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.port.android.transport.TExternalSocketFactory;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds WhisperLink devices over mDNS (JmDNS) on the "inet" channel and advertises the local one.
 * <p>
 * The local device is advertised as one instance of {@link AndroidMdnsUtil#SERVICE_TYPE} for its
 * DeviceManager service (see AndroidMdnsUtil for the name and TXT form); everything else is learnt
 * through the DeviceManager services exchange. JmDNS is bound to the IPv4 address Android reports
 * for the active network (ConnectivityManager link properties, else the Wi-Fi connection info).
 * <p>
 * Starting, stopping, network changes and (re)announcements run in order on one thread of the
 * explorer; the JmDNS events are processed in order on another.
 */
public class JmdnsExplorer implements Explorer {
    private static final String TAG = "JmdnsExplorer";
    private static final String EXPLORER_ID = "mdns";
    private static final String TRANSPORT_ID = "inet";
    private static final String DOMAIN = "local.";
    /**
     * How long search waits for answers to its list query before reporting completion.
     */
    private static final long SEARCH_TIMEOUT_MS = 3000;
    /**
     * How long stop blocks while the control thread runs its teardown task.
     */
    private static final long STOP_TIMEOUT_MS = 10000;

    private final Context context;
    /**
     * Created once per explorer and reused across stop and start, so a restart binds a new JmDNS
     * instance through the same manager.
     */
    private final ThreadSafeJmdnsManager jmdnsManager = new ThreadSafeJmdnsManager();
    private final ServiceListener serviceListener = new JmdnsServiceListener();

    /**
     * Replaced only when start is given a different provider; restarting with the same provider
     * keeps the manager.
     */
    private JmdnsServiceManager serviceManager;
    private DescriptionProvider provider;
    private Registrar.Iface registrar;
    private ExecutorService controlExecutor;
    private ExecutorService eventExecutor;
    /**
     * Read and written under the object lock; runOnControl and runOnEvents check it so no task is
     * queued on an executor that stop has taken away.
     */
    private boolean started = false;
    /**
     * Volatile because it is written on caller threads and read on the control thread by
     * advertise.
     */
    private volatile boolean discoverable = true;

    // Touched on the control thread only.
    private ServiceInfo advertisedInfo;
    private String advertisedHash;
    private Device advertisedDevice;
    /**
     * Part of the instance name. It starts at 0 and is only ever raised, by advertise, for as long
     * as this explorer object lives.
     */
    private int sequence = 0;
    /**
     * Created lazily on first start and not reference counted, so a single release undoes any
     * number of acquires.
     */
    private WifiManager.MulticastLock multicastLock;

    public JmdnsExplorer(Context context) {
        this.context = context;
    }

    @Override
    public String getExplorerIdentifier() {
        return EXPLORER_ID;
    }

    @Override
    public String getTransportIdentifier() {
        return TRANSPORT_ID;
    }

    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate update) throws NotSupportedException {
        if (started) {
            Log.debug(TAG, "already started");
            return;
        }
        Log.info(TAG, "start, update=" + update);
        // With the same provider the existing manager is kept; stop has already cleared its
        // discovered cache.
        if (this.provider != provider || serviceManager == null) {
            this.serviceManager = new JmdnsServiceManager(this, jmdnsManager, provider);
        }
        this.provider = provider;
        this.registrar = registrar;
        // Fresh executors on every start, because stop shuts the previous ones down and they
        // cannot take tasks again.
        this.controlExecutor = ThreadUtils.newSingleThreadExecutor("JmdnsExplorer_Control");
        this.eventExecutor = ThreadUtils.newSingleThreadExecutor("JmdnsExplorer_Events");
        this.started = true;
        // JmDNS is bound on the control thread, so start returns without waiting on the network.
        runOnControl(new Runnable() {
            @Override
            public void run() {
                startJmdns();
            }
        });
    }

    @Override
    public void stop(boolean internalRestart) {
        ExecutorService control;
        ExecutorService events;
        // The executors are detached under the lock, so once this block ends runOnControl and
        // runOnEvents see started false and drop new work.
        synchronized (this) {
            if (!started) {
                return;
            }
            Log.info(TAG, "stop, internalRestart=" + internalRestart);
            started = false;
            control = controlExecutor;
            events = eventExecutor;
            controlExecutor = null;
            eventExecutor = null;
        }
        // Queued and running event tasks are abandoned; the devices they concern are reported lost
        // by the teardown below anyway.
        events.shutdownNow();
        // The teardown is queued before shutdown so it still runs, after any control tasks already
        // waiting, such as a pending advertise.
        control.execute(new Runnable() {
            @Override
            public void run() {
                stopJmdns();
                forgetDiscoveredDevices();
            }
        });
        control.shutdown();
        try {
            // If the wait times out, stop returns while the teardown may still be running on the
            // control thread.
            if (!control.awaitTermination(STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.warning(TAG, "mDNS did not stop in time");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Queries the network and processes every instance that answers, then completes the search.
     */
    @Override
    public void search(boolean filterByLocalAccount) {
        // The provider is captured under the lock because the worker runs outside it and stop may
        // change the state meanwhile.
        final DescriptionProvider p;
        synchronized (this) {
            if (!started) {
                throw new IllegalStateException("mDNS explorer not started");
            }
            p = provider;
        }
        // Runs on its own worker because list blocks for up to SEARCH_TIMEOUT_MS.
        ThreadUtils.runInWorker("JmdnsExplorer_Search", new Runnable() {
            @Override
            public void run() {
                ServiceInfo[] infos = jmdnsManager.list(AndroidMdnsUtil.SERVICE_TYPE, SEARCH_TIMEOUT_MS);
                Log.debug(TAG, "search found " + infos.length + " instances");
                for (ServiceInfo info : infos) {
                    // Each instance takes the same path as a listener serviceAdded event, so
                    // searchComplete below is reported once the instances are queued, not once
                    // they are processed.
                    onServiceAdded(info.getType(), info.getName());
                }
                p.searchComplete(JmdnsExplorer.this);
            }
        });
    }

    @Override
    public void stopSearch() {
        // mDNS keeps listening while started; a running query ends by itself.
        Log.debug(TAG, "stopSearch");
    }

    @Override
    public void makeDiscoverable() {
        // Set before queuing, so the advertise below sees it even if a stopDiscoverable is queued
        // right behind it.
        discoverable = true;
        runOnControl(new Runnable() {
            @Override
            public void run() {
                // Not forced: registration happens only if nothing is advertised yet or the hash
                // or device changed. discoverableComplete is reported whether or not that
                // registration succeeded.
                advertise(false);
                DescriptionProvider p = getProvider();
                if (p != null) {
                    p.discoverableComplete(JmdnsExplorer.this);
                }
            }
        });
    }

    @Override
    public void stopDiscoverable() {
        // Once false, advertise returns early for any task queued after this point.
        discoverable = false;
        runOnControl(new Runnable() {
            @Override
            public void run() {
                unadvertise();
            }
        });
    }

    @Override
    public void clearDiscoveredCache() {
        JmdnsServiceManager manager = getServiceManager();
        if (manager != null) {
            manager.clearDiscoveredCache();
        }
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate update, final boolean addRecords) {
        Log.debug(TAG, "reAnnounceDiscoveryRecords addRecords=" + addRecords + " update=" + update);
        // Nothing is renewed while hidden; makeDiscoverable advertises the current state later.
        if (!discoverable) {
            return;
        }
        runOnControl(new Runnable() {
            @Override
            public void run() {
                // addRecords is passed as force, so true re-registers even when neither the hash
                // nor the device changed.
                advertise(addRecords);
            }
        });
    }

    /**
     * The services are not advertised one by one: the announcement is renewed, whose services
     * hash then covers the change.
     */
    @Override
    public void addDiscoveryRecord(Description description) {
        // Not forced, so the instance is re-registered only if the local snapshot hash or device
        // description differs from what was last announced.
        reAnnounceDiscoveryRecords(null, false);
    }

    @Override
    public void removeDiscoveryRecord(Description description) {
        reAnnounceDiscoveryRecords(null, false);
    }

    @Override
    public void onNetworkEvent(final NetworkStateSnapshot snapshot) {
        // Connectivity is read when the event arrives; the queued task acts on that value even if
        // the network has changed again by the time it runs.
        final boolean connected = snapshot.isNetworkConnected(TRANSPORT_ID);
        Log.debug(TAG, "onNetworkEvent inet connected=" + connected);
        runOnControl(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    // Does nothing when JmDNS is already bound to the same address, and restarts
                    // it when the address changed.
                    startJmdns();
                } else if (jmdnsManager.isRunning()) {
                    stopJmdns();
                    forgetDiscoveredDevices();
                }
            }
        });
    }

    @Override
    public void uuidLost(String uuid) {
        Log.debug(TAG, "uuidLost " + uuid);
    }

    @Override
    public void clearCacheForDiscoveryManager2() {
        JmdnsServiceManager manager = getServiceManager();
        if (manager != null) {
            manager.clearCacheForDiscoveryManager2();
        }
    }

    private synchronized DescriptionProvider getProvider() {
        return provider;
    }

    private synchronized JmdnsServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Synchronized, so the started check and the execute cannot interleave with stop nulling
     * controlExecutor.
     */
    private synchronized void runOnControl(Runnable task) {
        if (!started) {
            Log.debug(TAG, "not started, ignoring request");
            return;
        }
        controlExecutor.execute(task);
    }

    private synchronized void runOnEvents(final String what, final Runnable task) {
        if (!started) {
            return;
        }
        // The wrapper logs a failing event together with its description and keeps the exception
        // inside the task, so later events still run in order.
        eventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.error(TAG, "Failed processing " + what, e);
                }
            }
        });
    }

    /**
     * Binds JmDNS to the current IPv4 address (unless it already is), advertises and listens.
     */
    private void startJmdns() {
        // With no address JmDNS stays down until a later network event brings one.
        InetAddress address = getLocalIPv4Address();
        if (address == null) {
            Log.warning(TAG, "No IPv4 address reported for the device, mDNS not started");
            return;
        }
        // Devices found on the old address are forgotten when it changes, since they were reached
        // over the previous network.
        if (jmdnsManager.isRunning()) {
            if (address.equals(jmdnsManager.getAddress())) {
                Log.debug(TAG, "mDNS already running on " + address.getHostAddress());
                return;
            }
            Log.info(TAG, "Address changed to " + address.getHostAddress() + ", restarting mDNS");
            stopJmdns();
            forgetDiscoveredDevices();
        }
        // Android drops multicast traffic on Wi-Fi without this lock, so it is held for as long as
        // JmDNS is open and released again if the start fails.
        acquireMulticastLock();
        try {
            // The host name is "wp-" followed by the local device uuid.
            jmdnsManager.start(address, "wp-" + WhisperLinkUtil.getLocalDeviceUUID());
        } catch (Exception e) {
            Log.error(TAG, "Could not start mDNS on " + address.getHostAddress(), e);
            // Clears anything start left half set up, so isRunning reports false afterwards.
            jmdnsManager.stop();
            releaseMulticastLock();
            return;
        }
        if (discoverable) {
            // Forced because a fresh JmDNS has no registrations, even when the hash and device
            // match the last announcement.
            advertise(true);
        }
        jmdnsManager.addServiceListener(AndroidMdnsUtil.SERVICE_TYPE, serviceListener);
        Log.perf(TAG, "End2EndDiscovery_" + EXPLORER_ID, "Perf Logging", Log.LogHandler.PerfIndicator.START);
    }

    private void stopJmdns() {
        jmdnsManager.removeServiceListener(AndroidMdnsUtil.SERVICE_TYPE, serviceListener);
        // Cleared because the manager's stop withdraws every registration. advertisedHash and
        // advertisedDevice stay, so the next advertise compares against the last announcement.
        advertisedInfo = null;
        jmdnsManager.stop();
        releaseMulticastLock();
    }

    /**
     * Drops what this explorer found: the devices are reported lost and the mDNS records
     * forgotten, so they are processed in full when seen again.
     */
    private void forgetDiscoveredDevices() {
        DescriptionProvider p;
        Registrar.Iface r;
        JmdnsServiceManager manager;
        synchronized (this) {
            p = provider;
            r = registrar;
            manager = serviceManager;
        }
        if (manager != null) {
            // The records are cleared first, so instances seen again are processed in full rather
            // than matched to stale records.
            manager.clearDiscoveredCache();
        }
        if (p != null && r != null) {
            try {
                // Failures here are only logged, so the teardown and the restart that may follow
                // still go ahead.
                DiscoveryUtil.disableDiscoveredDevices(this, p, r);
            } catch (RuntimeException e) {
                Log.warning(TAG, "Could not report mDNS devices lost", e);
            }
        }
    }

    /**
     * Registers the local instance with the current services hash and device description. The
     * sequence is raised when the device description changed but the hash did not. Nothing is
     * re-registered when nothing changed, unless forced.
     */
    private void advertise(boolean force) {
        if (!jmdnsManager.isRunning() || !discoverable) {
            return;
        }
        DescriptionProvider p = getProvider();
        if (p == null) {
            return;
        }
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        String hash = p.getDiscoveryStore().getLocalSnapshotHash();
        // Both flags are false on the first advertisement, when there is nothing to compare
        // against.
        boolean deviceChanged = advertisedDevice != null && !advertisedDevice.equals(localDevice);
        boolean hashChanged = advertisedHash != null && !advertisedHash.equals(hash);
        if (advertisedInfo != null && !force && !deviceChanged && !hashChanged) {
            Log.debug(TAG, "Announcement unchanged");
            return;
        }
        // Example: with hash h1 unchanged and the device description changed, sequence goes from 0
        // to 1, so the name differs and peers treat it as a new announcement. A changed hash
        // already changes the name by itself.
        if (deviceChanged && !hashChanged) {
            sequence++;
        }

        // The SRV record carries the unsecure inet port, so there is nothing to announce without
        // one.
        Route route = localDevice.getRoutes() == null ? null : localDevice.getRoutes().get(TRANSPORT_ID);
        if (route == null || !route.isSetUnsecurePort() || route.getUnsecurePort() <= 0) {
            Log.warning(TAG, "Local device has no inet port, not advertising");
            return;
        }
        Description dmService = WhisperLinkUtil.getDeviceManagerServiceDescription();
        // Built from the uuid, the hash, the sequence and the DeviceManager sid; the name parser
        // in AndroidMdnsRecord reads these fields back out.
        String name = AndroidMdnsUtil.getServiceName(localDevice.getUuid(), hash, sequence, dmService.getSid());
        if (name == null) {
            return;
        }
        // Priority and weight are 0; the TXT record is built from the local device and the
        // DeviceManager description.
        ServiceInfo info = ServiceInfo.create(AndroidMdnsUtil.SERVICE_TYPE, name, route.getUnsecurePort(), 0, 0,
                AndroidMdnsUtil.createTxtRecord(localDevice, dmService));
        // The previous instance is withdrawn first, so at most one local instance is registered at
        // a time.
        if (advertisedInfo != null) {
            jmdnsManager.unregisterService(advertisedInfo);
            advertisedInfo = null;
        }
        try {
            jmdnsManager.registerService(info);
            // The state is recorded only on success; after a failure advertisedInfo stays null, so
            // the next unforced advertise still registers.
            advertisedInfo = info;
            advertisedHash = hash;
            advertisedDevice = localDevice;
            Log.info(TAG, "Advertising " + info.getQualifiedName() + " port=" + route.getUnsecurePort());
        } catch (Exception e) {
            Log.error(TAG, "Could not register mDNS service " + name, e);
        }
    }

    private void unadvertise() {
        if (advertisedInfo != null) {
            jmdnsManager.unregisterService(advertisedInfo);
            advertisedInfo = null;
        }
    }

    /**
     * @return the address the inet channel reports for the device; null if none.
     */
    private InetAddress getLocalIPv4Address() {
        String address = TExternalSocketFactory.getLocalAddress(context);
        if (address == null) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            Log.warning(TAG, "Bad local address " + address, e);
            return null;
        }
    }

    private WifiManager getWifiManager() {
        // The application context is preferred when available, so the WifiManager is not tied to a
        // shorter-lived context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    private void acquireMulticastLock() {
        if (multicastLock == null && context != null) {
            WifiManager wm = getWifiManager();
            if (wm != null) {
                multicastLock = wm.createMulticastLock(TAG);
                multicastLock.setReferenceCounted(false);
            }
        }
        if (multicastLock != null && !multicastLock.isHeld()) {
            multicastLock.acquire();
        }
    }

    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    private boolean isLocalInstance(String name) {
        AndroidMdnsRecord record = AndroidMdnsRecord.getInstance(name);
        // A name that does not parse is not local; local names are this device's own announcement
        // echoed back by JmDNS.
        return record != null && record.getUuid().equals(WhisperLinkUtil.getLocalDeviceUUID());
    }

    private void onServiceAdded(final String type, final String name) {
        // Filtered on the calling thread, so the local instance is never queued on the event
        // thread.
        if (isLocalInstance(name)) {
            return;
        }
        runOnEvents("serviceAdded " + name, new Runnable() {
            @Override
            public void run() {
                JmdnsServiceManager manager = getServiceManager();
                if (manager != null) {
                    manager.processServiceAdded(type, name, DOMAIN);
                }
            }
        });
    }

    private class JmdnsServiceListener implements ServiceListener {
        @Override
        public void serviceAdded(ServiceEvent event) {
            Log.debug(TAG, "serviceAdded " + event.getName());
            onServiceAdded(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(final ServiceEvent event) {
            Log.debug(TAG, "serviceRemoved " + event.getName());
            if (isLocalInstance(event.getName())) {
                return;
            }
            runOnEvents("serviceRemoved " + event.getName(), new Runnable() {
                @Override
                public void run() {
                    JmdnsServiceManager manager = getServiceManager();
                    if (manager != null) {
                        manager.processServiceRemoved(event.getName());
                    }
                }
            });
        }

        @Override
        public void serviceResolved(final ServiceEvent event) {
            Log.debug(TAG, "serviceResolved " + event.getName());
            if (isLocalInstance(event.getName())) {
                return;
            }
            // JmDNS may report an instance resolved before its TXT record arrived; the complete
            // resolution follows as another event.
            ServiceInfo info = event.getInfo();
            // Requires at least one TXT property and one IPv4 address before processing; otherwise
            // the event is skipped and a fuller one is awaited.
            if (info == null || !info.getPropertyNames().hasMoreElements() || info.getInet4Addresses().length == 0) {
                Log.debug(TAG, "Partly resolved, waiting for the rest: " + event.getName());
                return;
            }
            runOnEvents("serviceResolved " + event.getName(), new Runnable() {
                @Override
                public void run() {
                    JmdnsServiceManager manager = getServiceManager();
                    if (manager == null) {
                        return;
                    }
                    String name = event.getName();
                    // An unknown name is first taken in as a new record; if the manager rejects
                    // it, the resolution is ignored.
                    if (!manager.hasRecord(name) && !manager.processNewResolvedService(name)) {
                        return;
                    }
                    manager.processServiceResolved(event);
                }
            });
        }
    }
}
