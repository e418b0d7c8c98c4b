package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.impl.ConnectionManager;
import com.amazon.whisperlink.platform.listener.AccountChangeListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.rcm.RemoteConfiguration;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The platform: one per process. It holds the platform object, the local device, the
 * communication channels and the features its initializer created, the listeners for account and
 * system time changes, and the remote settings. Subclasses run the system services on it.
 */
public abstract class PlatformManager {
    private static final String TAG = "PlatformManager";

    /**
     * The platform of the process; null until initialized.
     */
    protected static volatile PlatformManager mPlatformManager;

    /**
     * Channels to other devices, keyed by channel id.
     */
    protected Map<String, TExternalCommunicationChannelFactory> mExternalChannels =
            new ConcurrentHashMap<String, TExternalCommunicationChannelFactory>();

    /**
     * In-process channels, keyed by channel id.
     */
    protected Map<String, TInternalCommunicationChannelFactory> mInternalChannels =
            new ConcurrentHashMap<String, TInternalCommunicationChannelFactory>();

    private PlatformInitializer<?> mInitializer;
    private WPPlatform<?> mPlatform;
    private Device mLocalDevice;

    private final Set<AccountChangeListener> mAccountChangeListeners =
            new CopyOnWriteArraySet<AccountChangeListener>();
    private final Set<TimeChangeEventListener> mTimeChangeListeners =
            new CopyOnWriteArraySet<TimeChangeEventListener>();

    /**
     * Hands configuration updates from the remote configuration to the remote settings monitor.
     */
    private final RemoteConfiguration.Listener mRemoteConfigurationListener = new RemoteConfiguration.Listener() {
        @Override
        public void onConfigurationUpdated(String newConfiguration) {
            getRemoteSettingsMonitor().onRemoteSettingsUpdated(newConfiguration);
        }
    };

    protected PlatformManager() {
    }

    /**
     * Returns the platform of the process, or null before it is initialized.
     */
    public static synchronized PlatformManager getPlatformManager() {
        return mPlatformManager;
    }

    /**
     * Same as {@link #getPlatformManager()}.
     */
    public static PlatformManager getPlatform() {
        return getPlatformManager();
    }

    /**
     * Initializes the platform of the process on Android with the given context.
     *
     * @throws InvalidParameterException if the platform is already initialized
     */
    public static synchronized void initialize(AndroidPlatformContext ctx) {
        if (mPlatformManager != null) {
            throw new InvalidParameterException("Platform already initialized!!");
        }
        if (ctx == null || ctx.androidContext == null) {
            throw new IllegalArgumentException("Android context is required");
        }
        PlatformInitializerAosp initializer = new PlatformInitializerAosp(ctx);
        PlatformManager manager = initializer.getNonInitializedPlatformManager();
        // Published first: initialization reads the channels and the local device through
        // getPlatformManager().
        mPlatformManager = manager;
        manager.doInitialization(initializer);
    }

    /**
     * Builds the platform from the initializer: the platform object and the local device, the
     * features, the channels, and the remote configuration.
     */
    public synchronized <T extends WPPlatform<?>> void doInitialization(PlatformInitializer<T> config) {
        mInitializer = config;
        T platform = config.createPlatform();
        mPlatform = platform;
        mLocalDevice = platform.createLocalDevice();
        config.createFeatures();
        mInternalChannels = config.createInternalChannels(platform);
        mExternalChannels = config.createExternalChannels(platform);
        Log.info(TAG, "Initialized, device=" + mLocalDevice.getUuid() + ", internal channels="
                + mInternalChannels.keySet() + ", external channels=" + mExternalChannels.keySet());
        platform.initializeRemoteConfiguration(mLocalDevice);
        whisperlinkConsumerInit();
    }

    /**
     * Called once at the end of initialization.
     */
    protected abstract void whisperlinkConsumerInit();

    /**
     * Starts the external channels, the platform's system event sources and the connection
     * manager, and syncs the remote configuration. Can be called again after {@link #stop()}.
     */
    public void start() throws Exception {
        for (TExternalCommunicationChannelFactory factory : mExternalChannels.values()) {
            factory.start();
        }
        updateLocalDeviceRoutes();
        mPlatform.start();
        ConnectionManager.getInstance().start();
        RemoteConfiguration remoteConfiguration = RemoteConfiguration.getInstance();
        // Registers the listener for updates before the sync, which may bring one.
        remoteConfiguration.getConfiguration(mRemoteConfigurationListener);
        try {
            remoteConfiguration.startSync(null);
        } catch (Exception e) {
            Log.warning(TAG, "Remote configuration not synced", e);
        }
    }

    /**
     * Stops what {@link #start()} started.
     */
    public void stop() {
        RemoteConfiguration.getInstance().deregisterListener(mRemoteConfigurationListener);
        ConnectionManager.getInstance().shutDown();
        mPlatform.stop();
        for (TExternalCommunicationChannelFactory factory : mExternalChannels.values()) {
            factory.stop();
        }
    }

    /**
     * The base platform has nothing to put to sleep; subclasses handle channels and services.
     */
    public void sleep() {
    }

    public void wakeUp() {
    }

    public boolean canPlatformSleep() {
        return mInitializer.canSleep();
    }

    /**
     * Takes a new network state: the routes of the local device are read again.
     */
    public void onNetworkEvent(NetworkStateSnapshot networkStateSnapshot) {
        Log.debug(TAG, "onNetworkEvent: " + networkStateSnapshot);
        updateLocalDeviceRoutes();
    }

    /**
     * Returns the live local device. Change it only while holding its lock.
     */
    public Device getDevice() {
        return mLocalDevice;
    }

    /**
     * Returns the id of the application the platform runs in.
     */
    public String getAppId() {
        return mPlatform.getAppId();
    }

    /**
     * Returns the external channel with the given id, or null.
     */
    public TExternalCommunicationChannelFactory getExternalChannel(String id) {
        return id == null ? null : mExternalChannels.get(id);
    }

    public Collection<TExternalCommunicationChannelFactory> getAllExternalChannels() {
        return Collections.unmodifiableCollection(mExternalChannels.values());
    }

    public Collection<TInternalCommunicationChannelFactory> getAllInternalChannels() {
        return Collections.unmodifiableCollection(mInternalChannels.values());
    }

    /**
     * Returns the internal channel with the given id, or null.
     *
     * @param description the service the channel is for; may be null
     */
    public TInternalCommunicationChannelFactory getInternalChannel(Description description, String id) {
        return id == null ? null : mInternalChannels.get(id);
    }

    /**
     * Returns the id of the internal channel services use by default.
     */
    public abstract String getDefaultInternalChannel();

    /**
     * Removes and stops the external channel with the given id.
     */
    public void removeExternalChannel(String channel) {
        TExternalCommunicationChannelFactory factory = mExternalChannels.remove(channel);
        if (factory != null) {
            factory.stop();
        }
        synchronized (mLocalDevice) {
            if (mLocalDevice.getRoutes() != null) {
                mLocalDevice.getRoutes().remove(channel);
            }
        }
    }

    public <F extends PlatformFeature> boolean isFeatureSupported(Class<F> feature) {
        return mInitializer.supportsFeature(feature);
    }

    /**
     * Returns the feature, or null if it is not supported.
     */
    public <F extends PlatformFeature> F getFeature(Class<F> feature) {
        return mInitializer.getFeature(feature);
    }

    public RemoteSettingsMonitor getRemoteSettingsMonitor() {
        return mInitializer.getRemoteSettingsMonitor();
    }

    /**
     * Returns the current remote settings as a JSON string. Later updates reach the remote
     * settings monitor.
     */
    public String getRemoteSettings() {
        return RemoteConfiguration.getInstance().getConfiguration(mRemoteConfigurationListener);
    }

    /**
     * Registers a listener for account changes ({@link AccountChangeListener}) and system time
     * changes ({@link TimeChangeEventListener}); an object of both kinds gets both.
     */
    public void registerListener(Object listener) {
        if (listener instanceof AccountChangeListener) {
            mAccountChangeListeners.add((AccountChangeListener) listener);
        }
        if (listener instanceof TimeChangeEventListener) {
            mTimeChangeListeners.add((TimeChangeEventListener) listener);
        }
    }

    public void deregisterListener(Object listener) {
        if (listener instanceof AccountChangeListener) {
            mAccountChangeListeners.remove(listener);
        }
        if (listener instanceof TimeChangeEventListener) {
            mTimeChangeListeners.remove(listener);
        }
    }

    /**
     * Tells the account change listeners that the account of the local device changed. The
     * connection manager is left out: the account feature tells it itself.
     */
    void notifyAccountChanged() {
        for (AccountChangeListener listener : mAccountChangeListeners) {
            if (listener == ConnectionManager.getInstance()) {
                continue;
            }
            try {
                listener.accountChanged();
            } catch (Exception e) {
                Log.error(TAG, "Account change listener failed: " + listener, e);
            }
        }
    }

    /**
     * Tells the time change listeners that the system time was changed.
     */
    void notifySystemTimeChanged() {
        for (TimeChangeEventListener listener : mTimeChangeListeners) {
            try {
                listener.handleSystemTimeChange();
            } catch (Exception e) {
                Log.error(TAG, "Time change listener failed: " + listener, e);
            }
        }
    }

    /**
     * Sets the route of the local device on every external channel that has a listening server
     * transport; a channel without one has no route.
     */
    private void updateLocalDeviceRoutes() {
        for (TExternalCommunicationChannelFactory factory : mExternalChannels.values()) {
            String channel = factory.getCommunicationChannelId();
            Route route = mPlatform.getLocalRoute(factory);
            synchronized (mLocalDevice) {
                if (route != null) {
                    mLocalDevice.putToRoutes(channel, route);
                } else if (mLocalDevice.getRoutes() != null) {
                    mLocalDevice.getRoutes().remove(channel);
                }
            }
            Log.debug(TAG, "Local route on " + channel + ": " + route);
        }
    }
}
