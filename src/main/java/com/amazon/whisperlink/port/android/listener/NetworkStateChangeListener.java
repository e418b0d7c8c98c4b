/*
 * Receives Android broadcasts for connectivity, Bluetooth adapter state and a mobile-allowed
 * intent, folds them into one NetworkStateSnapshot, and posts new snapshots built from it on a
 * handler to PlatformManager and RemoteConfiguration. lastKnownActiveNetwork holds the network
 * type last seen connected, with TYPE_DUMMY meaning none; connectivity is posted only when that
 * network is lost or a new one connects. For Wi-Fi or Ethernet the post waits on an
 * IPv4AddressWaiter worker task, cancelled if the network drops first. With the deprecated no-arg
 * constructor, start() must create the handler before any broadcast arrives, since posts use it
 * directly.
 */
package com.amazon.whisperlink.port.android.listener;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.rcm.RemoteConfiguration;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.ThreadUtils;

import java.util.concurrent.Future;

/**
 * Register listener for changes in network connectivity. Monitors network connectivity type.
 */
public class NetworkStateChangeListener extends BroadcastReceiver {
    private static final String TAG = "NetworkStateChangeListener";

    private static final String MOBILE_CONNECTION_ALLOWED_ACTION = "com.amazon.whisperplay.intent.mobile";
    private static final String EXTRA_MOBILE_CONNECTION_ALLOWED = "com.amazon.whisperplay.intent.mobile.extra";

    /**
     * TYPE_DUMMY stands for no usable network; any other value is a Wi-Fi, Ethernet or allowed
     * mobile type seen connected.
     */
    private int lastKnownActiveNetwork = ConnectivityManager.TYPE_DUMMY;
    private Handler handler;
    /**
     * True only for the no-arg constructor; start and stop act only then.
     */
    private volatile boolean createNewHandler = false;
    private HandlerThread handlerThread;
    /**
     * Starts false, so a mobile-allowed intent arriving before any connectivity broadcast is
     * handled as no connectivity.
     */
    private boolean networkConnectivity = false;
    /**
     * Pending IPv4 wait; cancelled and cleared whenever the state drops to TYPE_DUMMY so a stale
     * post cannot follow the drop.
     */
    private Future<Object> waiterTask = null;

    /**
     * Live, mutable state; each post passes a new snapshot built from this one rather than this
     * object.
     */
    protected NetworkStateSnapshot networkStateSnapshot;

    /**
     * Constructor using a supplied handler.
     *
     * @param handler handler on which connectivity changes are posted.
     */
    public NetworkStateChangeListener(Context context, Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Input handler is null");
        }

        this.handler = handler;
        createNewHandler = false;
        networkStateSnapshot = new NetworkStateSnapshot();
        // Initial state: active type read from the system, Bluetooth taken as off and mobile as
        // disallowed until broadcasts say otherwise; one snapshot is posted at once.
        lastKnownActiveNetwork = getConnectivityType(context);
        setNetworkState(lastKnownActiveNetwork);
        setIsBluetoothConnected(BluetoothAdapter.STATE_OFF);
        setIsMobileConnectionAllowed(false);
        postConnectivityChange(new NetworkStateSnapshot(networkStateSnapshot));
    }

    /**
     * Constructor that creates its own handler thread on start().
     */
    @Deprecated
    public NetworkStateChangeListener() {
        createNewHandler = true;
        networkStateSnapshot = new NetworkStateSnapshot();
    }

    /**
     * Initializes the new handler thread.
     */
    @Deprecated
    public void start() {
        // Stopping any earlier thread first keeps a second start from leaving the old thread
        // running.
        if (createNewHandler) {
            stopOldHandlerThread();
            createHandler();
            Log.info(TAG, "started handlerThread, threadid: " + handlerThread.getThreadId());
        }
    }

    /**
     * Shuts down the handler thread. Does not remove the network change listener from context.
     */
    @Deprecated
    public void stop() {
        // After stop the handler is null, so start must run again before any post.
        if (createNewHandler) {
            stopOldHandlerThread();
            handler = null;
            Log.info(TAG, "handler is unset");
        }
    }

    /**
     * Returns the intent filter for the types of intents this receiver is intending to listen to.
     *
     * @return IntentFilter
     */
    public IntentFilter getIntentFilter() {
        // These three actions are exactly the ones onReceive branches on; the receiver must be
        // registered with this filter to get them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MOBILE_CONNECTION_ALLOWED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Handler for connectivity change intents
     *
     * @param context Context
     * @param intent  Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.info(TAG, "onReceive intent : " + action);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // A missing EXTRA_NO_CONNECTIVITY defaults to false, which counts as connectivity
            // present.
            setNetworkConnectivity(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        } else if (MOBILE_CONNECTION_ALLOWED_ACTION.equals(action)) {
            boolean isMobileConnectionAllowed = intent.getBooleanExtra(EXTRA_MOBILE_CONNECTION_ALLOWED, false);
            setIsMobileConnectionAllowed(isMobileConnectionAllowed);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing EXTRA_STATE gives -1, which like every state other than STATE_ON marks
            // Bluetooth off.
            setIsBluetoothConnected(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
        }

        // Runs after the fields above are set, so the handlers below see the updated snapshot.
        handleConnectionChanges(context, action);
    }

    protected void handleConnectionChanges(Context context, String action) {
        // A mobile-allowed change takes the network path because it decides whether a mobile
        // network counts as connected.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || MOBILE_CONNECTION_ALLOWED_ACTION.equals(action)) {
            handleNetworkStateChanges(context);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            handleBluetoothStateChanges(context);
        }
    }

    private void handleBluetoothStateChanges(Context context) {
        // Posts on every adapter state broadcast, including intermediate states such as turning
        // on.
        postConnectivityChange(new NetworkStateSnapshot(networkStateSnapshot));
    }

    private void handleNetworkStateChanges(Context context) {
        ConnectivityManager cm = null;
        // The connectivity manager is looked up only when connectivity is reported; a missing one
        // is treated as no connectivity.
        if (getNetworkConnectivity()) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                Log.error(TAG, "No connectivity manager found on platform");
            }
        }

        // With no connectivity, a post happens only if the last network was Wi-Fi, Ethernet or
        // allowed mobile; e.g. last TYPE_WIFI sets DUMMY, cancels the waiter and posts, while last
        // TYPE_DUMMY only resets and returns.
        if (!getNetworkConnectivity() || cm == null) {
            // Currently no connectivity
            if (lastKnownActiveNetwork == ConnectivityManager.TYPE_WIFI
                    || lastKnownActiveNetwork == ConnectivityManager.TYPE_ETHERNET
                    || (networkStateSnapshot.isMobileConnectionAllowed() && lastKnownActiveNetwork == ConnectivityManager.TYPE_MOBILE)) {
                setNetworkState(ConnectivityManager.TYPE_DUMMY);
                if (waiterTask != null) {
                    waiterTask.cancel(true);
                    waiterTask = null;
                }
                postConnectivityChange(new NetworkStateSnapshot(networkStateSnapshot));
            }

            lastKnownActiveNetwork = ConnectivityManager.TYPE_DUMMY;
            Log.debug(TAG, "No connectivity, returning");
            return;
        }

        // Check if the last known active network is in connected state. If it is still
        // in connected state then no need to notify listeners
        boolean isLastKnownActiveNetworkConnected = isNetworkConnected(lastKnownActiveNetwork, cm);
        Log.debug(TAG, "lastActiveNetwork, " + lastKnownActiveNetwork + ", is connected? " + isLastKnownActiveNetworkConnected);
        // The previous network is still up, e.g. Wi-Fi stays connected while mobile changes, so
        // nothing is posted.
        if (isLastKnownActiveNetworkConnected) {
            // no change in active network
            return;
        }

        // The previous network was lost while connectivity remains: a disconnected snapshot is
        // posted before looking for the new one, so a Wi-Fi to Ethernet switch yields two posts.
        if (lastKnownActiveNetwork != ConnectivityManager.TYPE_DUMMY) {
            lastKnownActiveNetwork = ConnectivityManager.TYPE_DUMMY;
            setNetworkState(lastKnownActiveNetwork);
            if (waiterTask != null) {
                waiterTask.cancel(true);
                waiterTask = null;
            }
            postConnectivityChange(new NetworkStateSnapshot(networkStateSnapshot));
        }

        NetworkInfo currActiveNetworkInfo = cm.getActiveNetworkInfo();
        // With no active network, the state stays TYPE_DUMMY and nothing more is posted.
        if (currActiveNetworkInfo != null) {
            Log.debug(TAG, "currActiveNetwork: " + currActiveNetworkInfo.getType() + " " + currActiveNetworkInfo.getTypeName());
            // The active network is adopted only if it is Wi-Fi, Ethernet or allowed mobile and
            // connected.
            if (isNetworkConnected(currActiveNetworkInfo.getType(), cm)) {
                Log.debug(TAG, "currActiveNetwork: " + currActiveNetworkInfo.getType() + " " + currActiveNetworkInfo.getTypeName() + " is connected");

                lastKnownActiveNetwork = currActiveNetworkInfo.getType();
                setNetworkState(lastKnownActiveNetwork);
                if (networkStateSnapshot.isWifiOrEthernetConnected()) {
                    // Wait for IPv4 address to be available on the interface before posting connectivity change
                    waiterTask = ThreadUtils.submitToWorker(TAG,
                            new IPv4AddressWaiter(new Runnable() {
                                @Override
                                public void run() {
                                    Log.info(TAG, "IPv4 address availability confirmed - posting connectivity change");
                                    postConnectivityChange(new NetworkStateSnapshot(networkStateSnapshot));
                                }
                            })
                    );
                } else {
                    // Mobile needs no IPv4 wait, so it is posted at once.
                    postConnectivityChange(new NetworkStateSnapshot(networkStateSnapshot));
                }
            }
        }

    }

    /**
     * Types other than Wi-Fi, Ethernet and allowed mobile return false without querying the
     * manager; e.g. TYPE_MOBILE with mobile disallowed is treated as absent.
     */
    private boolean isNetworkConnected(int networkType, ConnectivityManager cm) {
        //if it is "TYPE_MOBILE", before getting network info, we have to check if "TYPE_MOBILE" is still allowed
        if (networkType != ConnectivityManager.TYPE_WIFI) {
            if (networkType != ConnectivityManager.TYPE_ETHERNET) {
                if (networkType != ConnectivityManager.TYPE_MOBILE || !networkStateSnapshot.isMobileConnectionAllowed()) {
                    return false;
                }
            }
        }

        NetworkInfo currActiveNetworkInfo = cm.getNetworkInfo(networkType);
        return currActiveNetworkInfo != null && currActiveNetworkInfo.isConnected();
    }

    protected void postConnectivityChange(final NetworkStateSnapshot currentNetworkStateSnapshot) {
        // Each snapshot is delivered on the handler's thread, in the order posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setConnectivity(currentNetworkStateSnapshot);
            }
        });
    }

    /**
     * Handler for Connectivity change messages
     *
     * @param currentNetworkStateSnapshot snapshot of the network state to propagate
     */
    protected synchronized void setConnectivity(final NetworkStateSnapshot currentNetworkStateSnapshot) {
        // Delivers the snapshot to PlatformManager first, then RemoteConfiguration.
        Log.debug(TAG, networkStateSnapshot.toString());

        // Call PlatformManager
        PlatformManager.getPlatformManager().onNetworkEvent(currentNetworkStateSnapshot);

        // Call RemoteConfiguration
        RemoteConfiguration.getInstance().onNetworkEvent(currentNetworkStateSnapshot);
    }

    private void stopOldHandlerThread() {
        if (handlerThread != null) {
            int threadid = handlerThread.getThreadId();
            // quit stops the looper so no further posted runnables run on this thread.
            handlerThread.quit();
            handlerThread.interrupt();
            handlerThread = null;
            Log.info(TAG, "stopped handlerThread, threadid: " + threadid);
        }
    }

    private void createHandler() {
        handlerThread = new HandlerThread("NetworkStateChangeHandler");
        handlerThread.start();
        // Bound to the new thread's looper, so posted deliveries run on that thread.
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Sets the network state based on network type
     *
     * @param networkType connectivity type of the network
     */
    private void setNetworkState(int networkType) {
        // Reads the mobile-allowed flag from the snapshot, so that flag must be current; e.g.
        // TYPE_MOBILE with mobile allowed gives wifiOrEthernet false and wifiOrEthernetOrMobile
        // true, while TYPE_DUMMY clears both.
        if (networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET) {
            networkStateSnapshot.setWifiOrEthernetConnected(true);
        } else {
            networkStateSnapshot.setWifiOrEthernetConnected(false);
        }

        if (networkType == ConnectivityManager.TYPE_WIFI
                || networkType == ConnectivityManager.TYPE_ETHERNET
                || ((networkType == ConnectivityManager.TYPE_MOBILE) && (networkStateSnapshot.isMobileConnectionAllowed()))) {
            networkStateSnapshot.setWifiOrEthernetOrMobileConnected(true);
        } else {
            networkStateSnapshot.setWifiOrEthernetOrMobileConnected(false);
        }
    }

    /**
     * Sets the bluetooth state based on the bluetooth adapter state
     *
     * @param bluetoothState bluetooth adapter state
     */
    protected void setIsBluetoothConnected(int bluetoothState) {
        if (bluetoothState == BluetoothAdapter.STATE_ON) {
            networkStateSnapshot.setBluetoothConnected(true);
        } else {
            networkStateSnapshot.setBluetoothConnected(false);
        }
    }

    /**
     * Sets the mobile network configuration
     *
     * @param isMobileConnectionAllowed whether mobile connections are allowed
     */
    protected void setIsMobileConnectionAllowed(boolean isMobileConnectionAllowed) {
        Log.info(TAG, "setIsMobileConnectionAllowed " + isMobileConnectionAllowed);
        // Only records the flag; the connected flags are recomputed later by
        // handleNetworkStateChanges via setNetworkState.
        networkStateSnapshot.setMobileConnectionAllowed(isMobileConnectionAllowed);
    }

    /**
     * Gets the network connectivity info
     *
     * @return networkConnectivity
     */
    protected boolean getNetworkConnectivity() {
        return networkConnectivity;
    }

    /**
     * Sets the network connectivity info
     *
     * @param networkConnectivity whether there is network connectivity
     */
    protected void setNetworkConnectivity(boolean networkConnectivity) {
        this.networkConnectivity = networkConnectivity;
    }

    /**
     * Helper API to get the current network that is active
     *
     * @param context Context
     * @return int current active network
     */
    protected int getConnectivityType(Context context) {
        // A null context gives TYPE_DUMMY, so the constructor starts with no active network.
        if (context == null) {
            return ConnectivityManager.TYPE_DUMMY;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.error(TAG, "isWifiOrEthernetConnected: returning false: No connectivity manager found");
            return ConnectivityManager.TYPE_DUMMY;
        }

        NetworkInfo currActiveNetworkInfo = cm.getActiveNetworkInfo();
        if (currActiveNetworkInfo == null) {
            Log.debug(TAG, "isWifiOrEthernetConnected: returning false: No active network");
            return ConnectivityManager.TYPE_DUMMY;
        }

        // Returned without checking isConnected or the type; setNetworkState clears both connected
        // flags for types other than Wi-Fi, Ethernet and allowed mobile.
        int type = currActiveNetworkInfo.getType();
        Log.debug(TAG, "isWifiOrEthernetConnected: current active network: " + type);
        return type;
    }

}
