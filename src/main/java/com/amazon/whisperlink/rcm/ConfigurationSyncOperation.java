package com.amazon.whisperlink.rcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Keeps a single remote configuration sync in flight and spreads later syncs over a random window,
 * so that many clients do not sync at the same moment.
 */
public class ConfigurationSyncOperation {
    private static final String TAG = ConfigurationSyncOperation.class
            .getSimpleName();
    public static final String KEY_NEXT_EXPECTED_SYNC_MILLIS = "nextExpectedSyncMillis";
    /**
     * Interval for the next configuration sync attempt is calculated starting
     * from the failure time adding a random time between min and max interval below
     * If the sync failed interval is divided by the value below
     */
    public static final String KEY_SYNC_FAILED_INTERVAL_DIVISOR =
            "configSyncFailedIntervalDivisor";
    public static final int DEFAULT_SYNC_FAILED_INTERVAL_DIVISOR = 3;

    /**
     * If RCM returns success, the minimum interval that will be added to
     * current time and be used as the next sync time.
     */
    public static final String KEY_SYNC_MIN_INTERVAL_MILLIS = "configSyncMinIntervalMillis";
    public static final long DEFAULT_SYNC_MIN_INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(12,
            TimeUnit.HOURS);
    /**
     * If RCM returns success, the maximum interval that will be added to
     * current time and be used as the next sync time. The actual interval will
     * be a random number between min and max values
     */
    public static final String KEY_SYNC_MAX_INTERVAL_MILLIS = "configSyncMaxIntervalMillis";
    public static final long DEFAULT_SYNC_MAX_INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(36,
            TimeUnit.HOURS);
    private long minSyncInterval;
    private long maxSyncInterval;
    private int syncIntervalDivisor;

    private RemoteConfigurationManager mManager;
    private TimerTask mScheduledSyncTask;
    private RemoteConfiguration.Listener listener;

    /**
     * If mPeriodicSync is true, this operation schedules periodic sync calls itself.
     * Otherwise, the caller is responsible for triggering sync calls.
     */
    private boolean mPeriodicSync;
    private Context mContext;
    private boolean anySyncSucceeded;
    private boolean isSyncFinished;

    /** Timer that runs scheduled sync tasks. */
    private Timer mTimer;

    /**
     * @param manager      The manager used to sync configurations with RCM
     * @param context      The context passed in
     * @param periodicSync If true, this operation is responsible for issuing
     *                     periodic sync calls to RCM
     */
    public ConfigurationSyncOperation(RemoteConfigurationManager manager, Context context,
                                      boolean periodicSync) {
        mManager = manager;
        mContext = context;
        mPeriodicSync = periodicSync;
        isSyncFinished = true;
        anySyncSucceeded = false;
        // The interval settings are read once, as top-level keys of the stored configuration, so a
        // change synced later only takes effect when a new operation is constructed.
        JSONObject cfgJson = mManager.openConfiguration().getAsJsonObject();

        minSyncInterval = cfgJson.optLong(KEY_SYNC_MIN_INTERVAL_MILLIS,
                DEFAULT_SYNC_MIN_INTERVAL_MILLIS);

        maxSyncInterval = cfgJson.optLong(KEY_SYNC_MAX_INTERVAL_MILLIS,
                DEFAULT_SYNC_MAX_INTERVAL_MILLIS);

        syncIntervalDivisor = cfgJson.optInt(KEY_SYNC_FAILED_INTERVAL_DIVISOR,
                DEFAULT_SYNC_FAILED_INTERVAL_DIVISOR);


        if (mPeriodicSync) {
            // if we have not synced yet
            if (!hasAnySyncSucceeded()) {
                startSync();
            } else {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(mContext
                                .getApplicationContext());
                // A missing preference reads as 0, which is always in the past, so the sync starts
                // at once.
                long nextSync = preferences.getLong(KEY_NEXT_EXPECTED_SYNC_MILLIS, 0);
                if (nextSync > System.currentTimeMillis()) {
                    // The sync is scheduled for the remaining time. For example, if it is due at
                    // 10:00 and it is now 09:00, it runs in one hour.
                    scheduleNextSync(nextSync - System.currentTimeMillis());
                } else {
                    startSync();
                }
            }
        }
    }

    public synchronized void onNetworkEvent(NetworkStateSnapshot networkStateSnapshot) {
        // Network events only trigger a sync until one has succeeded. After that, syncs are left
        // to the timer or to callers.
        if (!hasAnySyncSucceeded() && networkStateSnapshot.isWifiOrEthernetOrMobileConnected()) {
            // Cancel if scheduled one does exist
            if (mScheduledSyncTask != null) {
                mScheduledSyncTask.cancel();
            }

            startSync();
        }
    }

    public synchronized void sync(RemoteConfiguration.Listener listener) {
        this.listener = listener;
        startSync();
    }

    /**
     * The manager persists the configuration, so a non-empty stored configuration
     * also counts as a previous successful sync.
     */
    private boolean hasAnySyncSucceeded() {
        // Once true, this is cached and never reset, so the stored configuration is not inspected
        // again.
        if (!anySyncSucceeded) {
            JSONObject configuration = mManager.openConfiguration().getAsJsonObject();
            if (configuration != null && configuration.length() > 0) {
                anySyncSucceeded = true;
            }
        }
        return anySyncSucceeded;
    }

    private synchronized void startSync() {
        // Every sync callback sets isSyncFinished back to true. Calls made while a sync is in
        // flight are dropped, not queued.
        if (!isSyncFinished) {
            Log.info(TAG, "Last sync operation is not finished yet.");
            return;
        }

        // Cancels any pending timed sync so that a sync started here does not run a second time
        // when that timer fires.
        unScheduleNextSync();
        isSyncFinished = false;
        Log.info(TAG, "Start sync");
        mManager.sync(new ConfigurationSyncCallback() {
            @Override
            public void onConfigurationModified(Configuration syncedConfiguration) {
                Log.info(TAG, "Sync successful. Received a modified configuration");
                Log.debug(TAG, "New configuration:\n" + syncedConfiguration.getAsJsonString());
                registerLastSyncTime(true);
                //notify all listeners
                RemoteConfiguration.getInstance().configurationUpdated(
                        syncedConfiguration.getAsJsonString());
            }

            @Override
            public void onConfigurationUnmodified(Configuration syncedConfiguration) {
                Log.info(TAG, "Sync successful. Received an unmodified configuration");
                registerLastSyncTime(true);
            }

            @Override
            public void onThrottle(long waitPeriodMillis) {
                Log.warning(TAG, "Sync was throttled. Request ignored after exceeding frequency " +
                        "limit");
                registerLastSyncTime(false);
            }

            @Override
            public void onFailure(Exception e) {
                Log.warning(TAG, "Synchronization failed", e);
                registerLastSyncTime(false);
            }
        });
    }

    private void scheduleNextSync(long nextSyncTimeInterval) {
        Log.debug(TAG, "scheduleNextSync() time interval: " + nextSyncTimeInterval);
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // Cancel the existing scheduled task.
        unScheduleNextSync();

        // A cancelled or used TimerTask cannot be scheduled again, so each scheduling creates a
        // new task.
        mScheduledSyncTask = new TimerTask() {
            @Override
            public void run() {
                ConfigurationSyncOperation.this.startSync();
            }
        };

        // The task runs on the Timer's own thread. startSync is synchronized against calls from
        // other threads.
        mTimer.schedule(mScheduledSyncTask, nextSyncTimeInterval);

    }

    private void unScheduleNextSync() {
        if (mScheduledSyncTask != null) {
            mScheduledSyncTask.cancel();
        }
    }

    /**
     * Store last sync time on shared preferences. Calculate the next sync time and schedule
     * sync on a timer thread
     */
    private void registerLastSyncTime(boolean result) {
        // This is reset before the retry is scheduled so that the timer's startSync call is not
        // rejected as still running.
        isSyncFinished = true;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext
                        .getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        long nextSyncTime = System.currentTimeMillis();
        // The interval is chosen uniformly between min and max. With the defaults of 12h and 36h
        // and a draw of 0.5, it is 24h.
        long randomTime = minSyncInterval
                + (long) ((maxSyncInterval - minSyncInterval) * (new Random()
                .nextDouble()));
        // If the result is not successful, do not wait for the full interval.
        if (!result) {
            // With the default divisor of 3, that 24h becomes 8h, and the failure window is 4h to
            // 12h. The configured divisor must be non-zero, because long division by zero throws
            // ArithmeticException.
            randomTime = randomTime / syncIntervalDivisor;
        }
        nextSyncTime = nextSyncTime + randomTime;
        editor.putLong(KEY_NEXT_EXPECTED_SYNC_MILLIS, nextSyncTime);
        editor.commit();
        // no need to set next sync if we are not in periodic mode
        if (mPeriodicSync || !result) {
            scheduleNextSync(randomTime);
        }

        // The last listener passed to sync is kept. It is told about every outcome, failure
        // included, and it receives the stored configuration, not the synced one.
        if (listener != null) {
            listener.onConfigurationUpdated(mManager.openConfiguration().getAsJsonString());
        }

    }

}
