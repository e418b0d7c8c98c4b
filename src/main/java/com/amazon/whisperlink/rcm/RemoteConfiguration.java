package com.amazon.whisperlink.rcm;

import android.content.Context;

import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.StringUtil;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * RemoteConfiguration provides an interface to interact with Remote Settings.
 * 
 */
public class RemoteConfiguration {
	private static final String APP_CONFIG_ID = "arn:aws:remote-config:us-west-2:ACCOUNT_ID:appConfig:APP_CONFIG_ID";
	private static final String TAG = RemoteConfiguration.class.getSimpleName();
	private static final String NULL_CONFIGURATION = "NULL";
	public static final String ATTRIBUTE_SSO_TYPE = "sso_type";
	public static final String ATTRIBUTE_DEVICE_ID = "device_id";
	public static final String ATTRIBUTE_ANDROID_VERSION = "android_version";
	public static final String ATTRIBUTE_WP_VERSION = "wp_version";

	private RemoteConfigurationManager mManager = null;
	private final List<Listener> listeners;
	private ConfigurationSyncOperation mSyncOperation;

	private RemoteConfiguration() {
		listeners = new LinkedList<Listener>();
	}

    private static class RemoteConfigurationHolder {
        // Initialization-on-demand holder idiom
        private static final RemoteConfiguration INSTANCE = new RemoteConfiguration();
    }

	public interface Listener {
        void onConfigurationUpdated(String newConfiguration);
	}

	/**
	 * Get the single instance of remote configuration.
	 * 
	 * @return A reference to the singleton object of remote configuration.
	 */
    public static RemoteConfiguration getInstance() {
        return RemoteConfigurationHolder.INSTANCE;
    }

	/**
	 * Get a string value from this configuration.
	 * 
	 * @param configuration
	 *            The configuration as a JSON string.
	 * @param namespace
	 *            A namespace (category) to retrieve.
	 * @param key
	 *            The key in an applicable namespace to retrieve.
	 * @param defaultValue
	 *            The value to return in case of a lookup failure.
	 * @return The requested value, or a default value on failure.
	 */
    public static String getValue(String configuration, RemoteSettingsMonitor.Namespace namespace, String key, String defaultValue) {
		// The message is built outside the try, so a null namespace throws NullPointerException to
		// the caller instead of returning the default.
		final String msg = "getValue(): " + "ns=" + namespace.name() + " key="
				+ key + " def=" + defaultValue + " val=";
        try {
            if (null == configuration) {
                Log.debug(TAG, msg + "<null config>");
                return defaultValue;
            }

            JSONObject configObject = new JSONObject(configuration);
            // isNull is true both for a missing namespace and for a JSON null, and both give the
            // default. A missing key inside the namespace makes getString throw, which also gives
            // the default.
            if (configObject.isNull(namespace.name())) {
                Log.debug(TAG, msg + "<cannot find>");
                return defaultValue;
            } else {
                final String value = configObject.getJSONObject(namespace.name()).getString(key);
                Log.debug(TAG, msg + value);
                // The literal value "NULL" yields null, so the configuration can deliberately
                // clear a value instead of falling back to the default.
                return StringUtil.sameString(value, NULL_CONFIGURATION) ? null : value;
            }
        } catch (Exception e) {
            Log.error(TAG, msg + "<exception> " + e.getMessage());
            return defaultValue;
        }
	}

	/**
	 * Initialize the Amazon Remote Configuration Client with app context.
	 * 
	 * @param context
	 *            The context of application.
	 * @param attributes
	 *            Contains the attributes to be synced with RCM
	 * @param periodicSync
	 *            Flag to indicate if periodic syncs are needed.
	 */
	public synchronized void initializeConfiguration(Context context, Map<String, String> attributes,
			boolean periodicSync) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		// Only the first successful call takes effect. Later attributes and periodicSync flags are
		// ignored.
		if (mManager != null) {
			Log.info(TAG, "RemoteConfigurationManager available");
		} else {
			Log.info(TAG,
					"RemoteConfigurationManager unavailable. Requesting createOrGet()");
			try {
				JSONObject config = new JSONObject();
				// An empty default configuration means "no sync yet" to ConfigurationSyncOperation
				// until real data is stored.
				mManager = RemoteConfigurationManager
						.forAppId(context, APP_CONFIG_ID)
						.withDefaultConfiguration(config)
						.createOrGet();

				// attributes must be non-null. Any exception after mManager is assigned leaves it
				// set while mSyncOperation stays null, and later calls skip creation.
				for (String key : attributes.keySet()) {
					mManager.openAttributes().addAttribute(
							key, attributes.get(key));
				}

				Log.debug(TAG,
						"configuration attributes: "
								+ mManager.openAttributes().getAllAttributes()
										.toString());
				mSyncOperation = new ConfigurationSyncOperation(mManager,
						context, periodicSync);
			} catch (Exception e) {
				Log.error(TAG, "Unable to initialize configuration manager: ",
						e);
			}
		}
	}

	/**
	 * This throws NullPointerException unless initializeConfiguration has created mSyncOperation.
	 */
	public void startSync(Listener listener) {
		mSyncOperation.sync(listener);
	}

	public synchronized void onNetworkEvent(NetworkStateSnapshot networkStateSnapshot) {
        if (mSyncOperation != null) {
            mSyncOperation.onNetworkEvent(networkStateSnapshot);
        }
	}

	/**
	 * Returns the current configuration as a JSON String
	 * 
	 * @return the current configuration as a JSON String
	 */
	public String getConfiguration(Listener listener) {
		if (listener != null) {
			synchronized (listeners) {
				// The duplicate check means each listener is notified once per update, however
				// often getConfiguration is called with it.
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}

		try {
			final String configuration = mManager.openConfiguration()
					.getAsJsonString();
			Log.debug(TAG, " getConfiguration(): " + configuration);

			return configuration;
		} catch (Exception e) {
			// Could happen if the manager has not been initialized.
			Log.error(TAG, "Exception obtaining value from remote settings: "
					+ e);
		}

		// "{}" is also returned before initialization, because mManager is then null.
		return "{}";
	}

	/**
	 * Removes the specified Listener from the set of listeners for this object.
	 * 
	 * @param listener
	 *            the Listener to be removed.
	 */
	public void deregisterListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void configurationUpdated(final String newConfiguration) {
		// Callbacks run while the lock is held. A listener must not register or deregister from
		// within onConfigurationUpdated, because a LinkedList changed during iteration throws
		// ConcurrentModificationException.
		synchronized (listeners) {
			for (Listener listener : listeners) {
				listener.onConfigurationUpdated(newConfiguration);
			}
		}
	}
}
