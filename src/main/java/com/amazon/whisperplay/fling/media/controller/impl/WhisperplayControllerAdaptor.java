/*
 * Connects a media-controller client to device discovery through static state shared by all
 * callers. initialize stores the service id, client listener and a service-id filter, then binds
 * the platform. On a worker thread, onConnected starts a callback server with two processors,
 * registers for registrar events, starts a search and reports already known devices, and only then
 * flags availability. Registrar events come back through deviceAdded, deviceRemoved and
 * statusChange, which find players in a UUID-keyed map. getHandler blocks callers until that setup
 * finishes or is known never to finish, and teardown reverses the setup and wakes any waiters.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * Every member is static, so the whole process shares one adapter state; a second initialize
 * clears the player map and replaces the service id and listener.
 */
public class WhisperplayControllerAdaptor {
    private static final String TAG = "WPControllerAdapter";
    /**
     * Thread count passed to createDefaultServer for the server that serves both registrar and
     * player-status callbacks.
     */
    private static final int MAX_SERVER_THREADS = 12;

    /**
     * Created and started in onConnected and set to null in shutdownAdapter; getHandler and the
     * registrar helpers check it for null before use.
     */
    private static WPServer mCallbackHandler;
    private static String mServiceId;

    /**
     * Keyed by device UUID and returned as is by getListenerMap. deviceRemoved and
     * unregisterHandlerForDevice drop entries, and registerHandlerForDevice treats a present key
     * as already registered.
     */
    private static Map<String, PlayerDeviceImpl> mListenerMap = new HashMap<String, PlayerDeviceImpl>();
    private static DiscoveryController.IDiscoveryListener mDiscoveryListener;
    private static DescriptionFilter mIdFilter;
    private static String mClientPackageName;

    /**
     * Held while the registrar listener is added and the search runs, and while it is
     * deregistered, so those two sequences don't interleave.
     */
    private static Object mRegistrarCallbackLock = new Object();
    /**
     * Monitor for both availability flags: they change under it, and getHandler waits on it for
     * notifyAll.
     */
    private static Object mWhisperPlayAvailableLock = new Object();

    /**
     * Set true only at the end of a successful onConnected setup, after the registrar listener is
     * in place; only teardown resets it.
     */
    private static volatile boolean mWhisperPlayAvailable = false;

    /**
     * True from initialize until the connect fails, setup throws or teardown runs: getHandler
     * waits only while a connect is still to come.
     */
    private static volatile boolean mWhisperPlayPending = false;

    /**
     * Passed to both bind and unbind, so it must stay this one static instance for unbind to match
     * it.
     */
    private static final WhisperLinkPlatformListener mListener = new WhisperLinkPlatformListener() {

        @Override
        public void onConnected() {
            // Setup runs off the callback thread because it makes blocking registrar calls and may
            // call into the client.
            ThreadUtils.runInWorker(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.i(TAG, "WhisperLinkPlatform connected");
                                // One server hosts two processors: RegistrarListener for
                                // mServiceId and ProxyStatusCallback. getHandler and the registrar
                                // helpers later find each by its class.
                                mCallbackHandler =
                                        WhisperLinkUtil.createDefaultServer(
                                                new WPProcessor[] {
                                                    new RegistrarListener(mServiceId),
                                                    new ProxyStatusCallback()
                                                },
                                                MAX_SERVER_THREADS);

                                Log.i(
                                        TAG,
                                        "WhisperLinkPlatform connected - start callback handler");
                                // The server starts before the registrar listener is added, so the
                                // callback can be reached as soon as the registrar holds it.
                                mCallbackHandler.start();
                                Log.i(TAG, "WhisperLinkPlatform connected - init registrarListener");
                                // Throws on a registrar failure, which skips the availability flag
                                // below and takes the catch path instead.
                                initRegistrarListener();
                                // signal waiting getHandler callers that WhisperPlay is available
                                synchronized (mWhisperPlayAvailableLock) {
                                    Log.i(
                                            TAG,
                                            "WhisperLinkPlatform connected - synchronized enter");
                                    mWhisperPlayAvailable = true;
                                    mWhisperPlayAvailableLock.notifyAll();
                                    Log.i(
                                            TAG,
                                            "WhisperLinkPlatform connected - synchronized exit");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception: ", e);
                                // Setup failed: waiters and the client learn it as a failed connect.
                                onConnectFailed(1);
                            }
                        }
                    });
        }

        // No flag changes here; availability stays as it is until teardown.
        @Override
        public void onDisconnected() {}

        @Override
        public void onConnectFailed(int errorCode) {
            // Clearing only the pending flag lets getHandler waiters return null instead of
            // waiting forever; mWhisperPlayAvailable is left as it was.
            synchronized (mWhisperPlayAvailableLock) {
                mWhisperPlayPending = false;
                mWhisperPlayAvailableLock.notifyAll();
            }
            // The client is called outside the lock and its exceptions are logged, so a failing
            // client can't break the platform callback.
            if (mDiscoveryListener != null) {
                try {
                    mDiscoveryListener.discoveryFailure();
                } catch (Exception e) {
                    Log.e(TAG, "Exception in client discovery failure callback", e);
                }
            }
        }

        @Override
        public void onDisconnectFailed(int errorCode) {}
    };

    /**
     * Service id used by the two-argument initialize, and the id that the ServiceIdFilter matches
     * during initial discovery.
     */
    private static final String AMZN_THIN_PL_SERVICE_ID = "amzn.thin.pl";

    /**
     * Same as the three-argument form with the default service id.
     */
    public static final void initialize(
            Context ctx, DiscoveryController.IDiscoveryListener listener) {
        initialize(ctx, AMZN_THIN_PL_SERVICE_ID, listener);
    }

    /**
     * Fields are set before bind because onConnected reads mServiceId, mIdFilter and
     * mDiscoveryListener.
     */
    public static final void initialize(
            Context ctx, String serviceId, DiscoveryController.IDiscoveryListener listener) {
        mDiscoveryListener = listener;
        mServiceId = serviceId;
        // Kept only for getClientPackageName.
        mClientPackageName = ctx.getPackageName();
        mIdFilter = new SimpleFilter.ServiceIdFilter(mServiceId);
        // Players from an earlier session are dropped, so their UUIDs no longer make
        // registerHandlerForDevice return null.
        mListenerMap.clear();
        // Raised before bind, so a getHandler call made while the connect is in progress waits
        // instead of returning null.
        mWhisperPlayPending = true;
        WhisperLinkPlatform.bind(ctx, mListener);
    }

    /**
     * The listener is cleared first so device events arriving during shutdown reach no client. The
     * flags are reset so getHandler waits again only after the next initialize.
     */
    public static final void teardown() {
        mDiscoveryListener = null;
        // The registrar listener is removed and the server stopped while the platform is still
        // bound.
        shutdownAdapter();
        WhisperLinkPlatform.unbind(mListener);
        synchronized (mWhisperPlayAvailableLock) {
            mWhisperPlayAvailable = false;
            mWhisperPlayPending = false;
            mWhisperPlayAvailableLock.notifyAll();
        }
    }

    /**
     * Reuses the player already held for this UUID, so the client sees the same object; otherwise
     * it wraps the device in a new PlayerDeviceImpl. The map itself is not changed here.
     */
    static final void deviceAdded(Device dev) {
        if (mDiscoveryListener != null) {
            try {
                PlayerDeviceImpl player = mListenerMap.get(dev.getUuid());
                if (player == null) {
                    player = new PlayerDeviceImpl(dev);
                }
                mDiscoveryListener.playerDiscovered(player);
            } catch (Exception e) {
                Log.e(TAG, "Exception in client discovery callback", e);
            }
        }
    }

    /**
     * Removing the entry stops status delivery for that UUID and lets it register again. When no
     * entry existed, a fresh wrapper still gives playerLost a player.
     */
    static final void deviceRemoved(Device dev) {
        if (mDiscoveryListener != null) {
            try {
                PlayerDeviceImpl player = mListenerMap.remove(dev.getUuid());
                if (player == null) {
                    player = new PlayerDeviceImpl(dev);
                }
                mDiscoveryListener.playerLost(player);
            } catch (Exception e) {
                Log.e(TAG, "Exception in client discovery (removed) callback", e);
            }
        }
    }

    /**
     * Status for a UUID with no map entry is dropped without a log.
     */
    static final void statusChange(String deviceUuid, SimplePlayerStatus state, long pos) {
        PlayerDeviceImpl player = mListenerMap.get(deviceUuid);
        if (player != null) {
            player.statusChange(state, pos);
        }
    }

    /*
     * getter for listener map
     */
    protected static final Map<String, PlayerDeviceImpl> getListenerMap() {
        return mListenerMap;
    }

    /**
     * Returns null when the UUID is already tracked, and also when getHandler finds no callback
     * server or none is to come.
     */
    static final DeviceCallback registerHandlerForDevice(Device device) {
        // Example: a second register for the same UUID while the first entry is still in the map
        // returns null, so no second callback is handed out.
        if (mListenerMap.containsKey(device.getUuid())) {
            Log.i(TAG, "registerHandlerForDevice - already registered");
            return null;
        } else {
            Log.i(TAG, "registerHandlerForDevice - getting from processor");
            return getHandler();
        }
    }

    /**
     * Waits until onConnected has completed setup. The loop rechecks the flags after every wakeup.
     * Null comes back at once when no connect is to come (it failed, setup threw, or teardown ran),
     * and on an interrupt, which stays set for the caller.
     */
    static final DeviceCallback getHandler() {
        synchronized (mWhisperPlayAvailableLock) {
            while (!mWhisperPlayAvailable) {
                if (!mWhisperPlayPending) {
                    return null;
                }
                try {
                    Log.d(TAG, "getHandler - wait for WhisperPlayAvailable");
                    // Wait to be signaled that WhisperPlay is available
                    mWhisperPlayAvailableLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException msg=" + e);
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }

        // Every caller gets the same registered ProxyStatusCallback callback, and its device
        // description is edited in place on each call.
        if (mCallbackHandler != null) {
            DeviceCallback cb =
                    ((WPCallback) mCallbackHandler.findProcessor(ProxyStatusCallback.class))
                            .getRegisteredCallback();
            // ExtendedInfo is created only when absent, so fields already set survive.
            if (cb.device.getExInfo() == null) {
                cb.device.setExInfo(new ExtendedInfo());
            }
            // Build.MANUFACTURER and Build.MODEL describe the local Android device; the IsSet
            // calls mark these Thrift optional fields as present.
            cb.device.exInfo.setManufacturer(Build.MANUFACTURER);
            cb.device.exInfo.setModel(Build.MODEL);
            cb.device.exInfo.setManufacturerIsSet(true);
            cb.device.exInfo.setModelIsSet(true);
            Dictionary dictionary = new Dictionary();
            Map<String, String> entries = new HashMap<String, String>();
            // Existing capability entries are kept and extended; a new Dictionary or map is used
            // only where capabilities or its entries are null. Repeated calls overwrite the one
            // FlingSDKVersion key rather than adding more.
            if (cb.device.exInfo.getCapabilities() != null) {
                dictionary = cb.device.exInfo.getCapabilities();
                if (dictionary.getEntries() != null) {
                    entries = dictionary.getEntries();
                }
            }
            entries.put("FlingSDKVersion", AmazonFlingVersion.VERSION);
            dictionary.setEntries(entries);
            dictionary.setEntriesIsSet(true);
            cb.device.exInfo.setCapabilities(dictionary);
            cb.device.exInfo.setCapabilitiesIsSet(true);
            return cb;
        } else {
            Log.e(TAG, "getHandler - mCallbackHandler was null");
            return null;
        }
    }

    public static String getClientPackageName() {
        return mClientPackageName;
    }

    /**
     * Only the map entry goes; the shared callback server and its registered callback stay as they
     * are.
     */
    static final void unregisterHandlerForDevice(Device device) {
        Log.i(TAG, "unregisterHandlerForDevice - Removing device from the map");
        // Remove the player from the map
        mListenerMap.remove(device.getUuid());
    }

    /**
     * Looks up this device's service description by service id and device, then wraps it with a
     * SimplePlayer client factory; no connect is made here.
     */
    static final Connection<SimplePlayer.Iface, SimplePlayer.Client> getConnection(Device dev) {
        DescriptionFilter deviceIdFilter = new SimpleFilter.ServiceIdDeviceFilter(mServiceId, dev);
        Description playerService = WhisperLinkUtil.quickDescriptionLookup(deviceIdFilter);
        return new Connection<SimplePlayer.Iface, SimplePlayer.Client>(
                dev, playerService, new SimplePlayer.Client.Factory());
    }

    /**
     * Adds the RegistrarListener callback, starts a search and pushes known devices to the client,
     * all under mRegistrarCallbackLock; the registrar connection is closed on every path.
     */
    private static final void initRegistrarListener() throws TException {
        Connection<Registrar.Iface, Registrar.Client> regConn = null;
        Registrar.Iface registrar = null;

        try {
            regConn = WhisperLinkUtil.getRegistrarConnection();
            registrar = regConn.connect();
            if (mCallbackHandler != null) {
                synchronized (mRegistrarCallbackLock) {
                    registrar.addRegistrarListener(
                            ((WPCallback) mCallbackHandler.findProcessor(RegistrarListener.class))
                                    .getRegisteredCallback());

                    Log.i(TAG, "initRegistrarListener - searchAll");
                    // A null explorer list becomes an empty list, so searchAll always receives a
                    // list.
                    List<String> explorers = registrar.getAvailableExplorers();
                    if (explorers != null) {
                        // Skip the tcomm explorer
                        explorers.remove("tcomm");
                    } else {
                        explorers = new ArrayList<>();
                    }
                    registrar.searchAll(null, explorers, false);
                    // Get the initial devices
                    List<Device> devs = getKnownDevicesExceptTCOMMOnlyTransports(registrar, mIdFilter);

                    if (devs != null) {
                        for (Device dev : devs) {
                            try {
                                // Each client call is wrapped, so an exception for one device
                                // doesn't stop the remaining devices from being reported.
                                mDiscoveryListener.playerDiscovered(new PlayerDeviceImpl(dev));
                            } catch (Exception e) {
                                Log.e(TAG, "Exception in client discovery callback", e);
                            }
                        }
                    }

                    Log.i(
                            TAG,
                            "Number of initial devices supporting:"
                                    + (devs == null ? 0 : devs.size()));
                }
            } else {
                Log.e(TAG, "initRegistrar - CallbackHandler was null");
            }
        } catch (TException e) {
            Log.e(TAG, "TException connecting to registrar", e);
            // onConnected must not mark WhisperPlay available without the registrar listener.
            throw e;
        } finally {
            // regConn stays null when getRegistrarConnection throws, so close runs only on a
            // connection that was created.
            if (regConn != null) {
                regConn.close();
            }
        }
    }

    /**
     * Every exception is logged and swallowed, so teardown goes on to stop the server even when
     * deregistration fails.
     */
    private static void removeRegistrarListener() {
        try {
            Log.i(TAG, "removeRegistrarListener - Enter");
            Connection<Registrar.Iface, Registrar.Client> regConn = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface registrar = null;

            try {
                registrar = regConn.connect();
                if (mCallbackHandler != null) {
                    synchronized (mRegistrarCallbackLock) {
                        registrar.deregisterCallback(
                                ((WPCallback) mCallbackHandler.findProcessor(RegistrarListener.class))
                                        .getRegisteredCallback());
                        Log.i(TAG, "removeRegistrarListener - Exit");
                    }
                }
            } finally {
                regConn.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception msg= ", e);
        }
    }

    private static void cleanupCallbackHandler() {
        removeRegistrarListener();
        mCallbackHandler.stop();
    }

    /**
     * Does nothing when setup never created a server; otherwise it ends with the field set to
     * null, so getHandler and later registrar calls see no handler.
     */
    private static void shutdownAdapter() {
        Log.i(TAG, "shutdownAdapter - Init");
        if (mCallbackHandler != null) {
            Log.i(TAG, "shutdownAdapter - Enter");
            cleanupCallbackHandler();
            mCallbackHandler.stop();
            mCallbackHandler = null;
            Log.i(TAG, "shutdownAdapter - Exit");
        }
    }

    /**
     * Keeps the order of getKnownDevices and drops the devices that
     * isDeviceHasOnlyTCOMMRouteOrNone rejects; for example, a device with routes cloud and one
     * other key is kept.
     */
    private static List<Device> getKnownDevicesExceptTCOMMOnlyTransports(Registrar.Iface registrar, DescriptionFilter filter) throws TException {
        List<Device> knownDevices = registrar.getKnownDevices(filter);
        List<Device> knownDevicesOnViableRoutes = new ArrayList<>();

        for (Device device : knownDevices) {
            // skip devices whose only route is cloud, or that have no routes set
            if (isDeviceHasOnlyTCOMMRouteOrNone(device)) {
                continue;
            }
            knownDevicesOnViableRoutes.add(device);
        }

        return knownDevicesOnViableRoutes;
    }

    /**
     * Returns true when routes are unset or empty, or when cloud is the only key. Example: keys
     * [cloud] give size 1, so true; keys [cloud, x] give size 2, so false; any non-empty map
     * without cloud gives false.
     */
    private static boolean isDeviceHasOnlyTCOMMRouteOrNone(Device device) {
        if (device.isSetRoutes()) {
            final Map<String, Route> routes = device.getRoutes();
            Log.d(TAG, "device=" + device.getUuid() + " routes=" + routes.keySet().toString());
            if (routes.size() > 0) {
                if (routes.containsKey("cloud")) {
                    return routes.size() == 1;
                }
                return false;
            }
        }
        return true;
    }
}
