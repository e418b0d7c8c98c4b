package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.AccountChangeListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.thrift.ConnectionV2;
import com.amazon.whisperlink.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks open connections, periodically auto-closes idle ones and reacts to
 * system time and account changes.
 */
public class ConnectionManager implements TimeChangeEventListener, AccountChangeListener {

    private static final String TAG = "ConnectionManager";

    /**
     * Two minutes (2 * 60 * 1000 = 120000 ms). It is used both as the delay before the first idle
     * check and as the period between checks.
     */
    private static final int DEFAULT_SCHEDULE_TIME_IN_MILLIS = 2 * 60 * 1000;

    /**
     * The synchronized wrapper guards single calls only. Iterating over it needs an explicit lock
     * on the set, as the snapshot copies take.
     */
    private final Set<ConnectionV2> managedConnections = Collections
            .synchronizedSet(new HashSet<ConnectionV2>());

    private final Object timerLock = new Object();

    @Concurrency.GuardedBy("timerLock")
    private Timer timer;

    private int checkFrequency;

    private ConnectionManager() {
        checkFrequency = DEFAULT_SCHEDULE_TIME_IN_MILLIS;
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * makes creating the single instance thread-safe.
     */
    private static class SingletonHolder {
        private static final ConnectionManager INSTANCE = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Starts the connection manager to register to account and time change listeners.
     */
    public void start() {
        PlatformManager.getPlatformManager().registerListener(this);
    }

    /**
     * Shuts down the Connection Manager by deregistering listeners, cleaning up timers and
     * disconnecting services.
     */
    public void shutDown() {
        PlatformManager.getPlatformManager().deregisterListener(this);
        cancelTimer();
        // Connections are closed from a snapshot, and the tracked set is cleared only after every
        // close attempt.
        Set<ConnectionV2> connections;
        synchronized (managedConnections) {
            connections = new HashSet<>(managedConnections);
        }
        closeAllConnections(connections);
        managedConnections.clear();
    }

    private void closeAuthenticatedConnections() {
        Set<ConnectionV2> connections;
        synchronized (managedConnections) {
            // Connection callbacks run on a snapshot so the set's lock is not held while they run.
            connections = new HashSet<>(managedConnections);
        }

        // An exception from one connection is logged, and the remaining connections still receive
        // the event.
        for (ConnectionV2 connection : connections) {
            try {
                connection.onEvent(ConnectionV2.ConnectionEvent.AUTHENTICATION_LOST);
            } catch (Exception ex) {
                Log.error(TAG, "Error closing all authenticated connections.", ex);
            }
        }
    }

    /**
     * Adds connection to the list of connections managed by the manager.
     *
     * @param connection The connection that needs to be watched for idle time to auto-disconnect.
     */
    public void startTracking(@NotNull final ConnectionV2 connection) {
        managedConnections.add(connection);
        // One timer is shared by all connections, and only a connection with an idle timeout
        // starts it.
        if (connection.hasIdleTimeout()) {
            setUpTimer();
        }
    }

    /**
     * Removes connection from the list of connections managed by the manager.
     *
     * @param connection The connection that doesn't need to be watched for idle time to
     *                   auto-disconnect. There are possible cases when the connection might already
     *                   have been removed from this set. The removal method handles such case.
     */
    public void stopTracking(@NotNull final ConnectionV2 connection) {
        managedConnections.remove(connection);
        // The timer stops only when nothing is tracked at all. The check and the cancel hold
        // timerLock, so a connection tracked meanwhile sets up a fresh timer after the cancel.
        synchronized (timerLock) {
            if (managedConnections.isEmpty()) {
                cancelTimer();
            }
        }
    }

    private void setUpTimer() {
        synchronized (timerLock) {
            // Repeated calls do nothing while a timer is already scheduled.
            if (null == timer) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new AutoCloseConnectionsTask(), checkFrequency,
                        checkFrequency);
                Log.debug(TAG, "scheduled timer to run every " + checkFrequency);
            }
        }
    }

    private void cancelTimer() {
        synchronized (timerLock) {
            if (null != timer) {
                timer.cancel();
                // A cancelled java.util.Timer cannot be rescheduled. Clearing the field lets
                // setUpTimer create a fresh one.
                timer = null;
                Log.debug(TAG, "canceled timer");
            }
        }
    }

    @Override
    public void handleSystemTimeChange() {
        Log.debug(TAG, "Sytem time changed");
        Set<ConnectionV2> connections;
        synchronized (managedConnections) {
            // A snapshot, as a closing connection holds its own lock while it stops being tracked.
            connections = new HashSet<>(managedConnections);
        }
        for (ConnectionV2 connection : connections) {
            connection.handleSystemTimeChange();
        }
    }

    @Override
    public void accountChanged() {
        Log.debug(TAG, "accountChanged() closeAuthenticatedConnections");
        closeAuthenticatedConnections();
    }

    private void closeAllConnections(Set<ConnectionV2> connections) {
        synchronized (connections) {
            for (ConnectionV2 connection : connections) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    Log.warning(TAG, "Error closing all connections", ex);
                }
            }
        }
    }

    /**
     * Runs on the Timer's single background thread, once per checkFrequency.
     */
    private class AutoCloseConnectionsTask extends TimerTask {

        @Override
        public void run() {
            Set<ConnectionV2> connections;
            synchronized (managedConnections) {
                // This snapshot lets checkAndAutoClose run without holding the set's lock.
                connections = new HashSet<>(managedConnections);
            }
            for (final ConnectionV2 connection : connections) {
                connection.checkAndAutoClose();
            }
            Log.debug(TAG, "CloseConnectionTask completed: new set =" + managedConnections);
        }
    }
}
