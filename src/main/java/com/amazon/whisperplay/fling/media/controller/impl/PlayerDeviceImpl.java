/*
 * Wraps one remote device as a media player that callers drive through futures. Each public
 * operation packs its remote call into a ClientConnected callback and hands it to callService.
 * callService queues the callback on a one-thread executor, opens a connection through
 * WhisperplayControllerAdaptor, runs the callback, turns failures into standard exceptions and
 * closes the connection. The returned futures are AsyncFutureTask objects, so callers can block on
 * get or register a listener with getAsync. Status listeners are kept in mListeners after the
 * device callback is registered and this instance is recorded in the adaptor's listener map;
 * statusChange converts each SimplePlayerStatus and hands it to those listeners.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.os.Build;
import android.util.Log;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerCondition;
import com.amazon.whisperlink.service.fling.media.SimplePlayerError;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import com.amazon.whisperlink.service.fling.media.SimplePlayerMediaInfo;
import com.amazon.whisperlink.service.fling.media.SimplePlayerSeekMode;
import com.amazon.whisperlink.service.fling.media.SimplePlayerState;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.PlayerSeekMode;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.StatusListener;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is the device UUID, so two instances that wrap the same device are equal and hash
 * alike, and either can be used as a map key for that device.
 */
class PlayerDeviceImpl implements RemoteMediaPlayer {
    private static final String TAG = "PlayerDeviceImpl";

    /**
     * Its UUID drives equals, hashCode and the key in the adaptor's listener map, and every
     * callService task connects to it.
     */
    private Device mWPDevice;

    /**
     * A PlayerExecutor with one thread and an unbounded queue, so this player's remote calls run
     * one at a time in submission order. A call that hangs delays every call queued after it.
     */
    private ExecutorService mExecServ;
    /**
     * Copy-on-write: statusChange walks a snapshot, so a listener may add or remove listeners, on
     * its own thread or in its callback, while the others are being told.
     */
    private List<StatusListener> mListeners = new CopyOnWriteArrayList<StatusListener>();

    /**
     * JSON keys for the metrics object that setMediaSource sends along with the media source.
     */
    private static final String METRICS_CLIENT_MANUFACTURER_NAME = "Manufacturer";
    private static final String METRICS_CLIENT_MODEL_NAME = "DeviceModel";
    private static final String METRICS_CLIENT_PACKAGE_NAME = "PackageName";
    private static final String METRICS_CLIENT_OPERATION_SYSTEM_VERSION = "OSVersion";
    private static final String METRICS_CLIENT_USER_ID = "Uuid";

    /**
     * Floor for setPositionUpdateInterval: any request below this value is raised to it.
     */
    private static final long MIN_UPDATE_INTERVAL_MS = 1000L;

    /**
     * Each instance owns its own executor, so calls to different devices do not queue behind each
     * other.
     */
    PlayerDeviceImpl(Device dev) {
        mWPDevice = dev;
        mExecServ = new PlayerExecutor();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares with any RemoteMediaPlayer implementation by unique identifier; null or
        // unrelated objects fail instanceof and give false.
        if (obj instanceof RemoteMediaPlayer) {
            return getUniqueIdentifier().equals(((RemoteMediaPlayer) obj).getUniqueIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same UUID.
        return getUniqueIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return mWPDevice.getFriendlyName() + " (" + mWPDevice.getUuid() + ")";
    }

    public String getName() {
        return mWPDevice.getFriendlyName();
    }

    public String getUniqueIdentifier() {
        return mWPDevice.getUuid();
    }

    /**
     * Returns at once. The value or failure arrives through the future, and get wraps an exception
     * thrown by the task in an ExecutionException.
     */
    public AsyncFuture<Double> getVolume() {
        return callService(new ClientConnected<Double>() {
            @Override
            public Double connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                return Double.valueOf(client.getVolume());
            }
        }, "Cannot get Volume from media device");
    }

    public AsyncFuture<Void> setVolume(final double volume) {
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                client.setVolume(volume);
                return null;
            }
        }, "Cannot set Volume on media device");
    }

    public AsyncFuture<Boolean> isMute() {
        return callService(new ClientConnected<Boolean>() {
            @Override
            public Boolean connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                return Boolean.valueOf(client.isMute());
            }
        }, "Cannot get Mute from media device");
    }

    public AsyncFuture<Void> setMute(final boolean mute) {
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                client.setMute(mute);
                return null;
            }
        }, "Cannot set Mute on media device");
    }

    public AsyncFuture<Long> getPosition() {
        return callService(new ClientConnected<Long>() {
            @Override
            public Long connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                // The remote long is autoboxed to fill the future.
                return client.getPosition();
            }
        }, "Cannot get Position from media device");
    }

    public AsyncFuture<Long> getDuration() {
        return callService(new ClientConnected<Long>() {
            @Override
            public Long connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                return client.getDuration();
            }
        }, "Cannot get Duration from media device");
    }

    public AsyncFuture<MediaPlayerStatus> getStatus() {
        return callService(new ClientConnected<MediaPlayerStatus>() {
            @Override
            public MediaPlayerStatus connected(SimplePlayer.Iface client)
                    throws SimplePlayerException, TException {
                // The Thrift status is converted on the worker thread, so callers only ever see
                // MediaPlayerStatus values.
                SimplePlayerStatus status = client.getStatus();
                return convertStatus(status);
            }
        }, "Cannot get Status from media device");
    }

    @Override
    public AsyncFuture<Boolean> isMimeTypeSupported(final String mimeType) {
        // Checked on the caller thread before anything is queued, so a null fails at once instead
        // of through the future.
        if (mimeType == null) {
            throw new NullPointerException("mimeType is null");
        }

        return callService(new ClientConnected<Boolean>() {
            @Override
            public Boolean connected(SimplePlayer.Iface client)
                    throws SimplePlayerException, TException {
                return client.isMimeTypeSupported(mimeType);
            }
        }, "Cannot determine if MimeType is supported on media device");
    }

    public AsyncFuture<Void> pause() {
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                client.pause();
                return null;
            }
        }, "Cannot pause media device");
    }

    public AsyncFuture<Void> play() {
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                client.play();
                return null;
            }
        }, "Cannot play media device");
    }

    public AsyncFuture<Void> stop() {
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                client.stop();
                return null;
            }
        }, "Cannot stop media device");
    }

    public AsyncFuture<Void> seek(final PlayerSeekMode mode, final long positionMilliseconds) {
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                // Absolute maps to ABSOLUTE and every other mode maps to RELATIVE.
                client.seek(mode == PlayerSeekMode.Absolute ? SimplePlayerSeekMode.ABSOLUTE
                        : SimplePlayerSeekMode.RELATIVE, positionMilliseconds);
                return null;
            }
        }, "Cannot seek on media device");
    }

    public AsyncFuture<Void> setMediaSource(final String mediaLoc, final String mediaTitle,
           final boolean autoPlay, final boolean playInBg) {
        // Only the location is checked for null; mediaTitle is passed to the device as it is.
        if(mediaLoc == null) {
            throw new NullPointerException("mediaLoc is null");
        }

        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                // Built on the worker thread each time the call runs, describing this client for
                // the receiving device.
                JSONObject metricsInfo = new JSONObject();

                try {
                    metricsInfo.put(METRICS_CLIENT_MANUFACTURER_NAME, Build.MANUFACTURER);
                    metricsInfo.put(METRICS_CLIENT_MODEL_NAME, Build.MODEL);
                    metricsInfo.put(METRICS_CLIENT_OPERATION_SYSTEM_VERSION, "Android-" +
                            Build.VERSION.RELEASE);
                    metricsInfo.put(METRICS_CLIENT_PACKAGE_NAME, "Android-" +
                            WhisperplayControllerAdaptor.getClientPackageName());
                    metricsInfo.put("FlingSDKVersion",
                            "Android-" + AmazonFlingVersion.VERSION);
                    metricsInfo.put(METRICS_CLIENT_USER_ID, WhisperLinkUtil.getLocalDeviceUUID());
                }
                catch (JSONException e) {
                    // If a put fails, the keys added before it stay in the object, and that
                    // partial object is still sent below.
                    Log.e(TAG, "setMediaSource info error");
                }

                client.setMediaSource(mediaLoc, mediaTitle, autoPlay, playInBg,
                        metricsInfo.toString());

                return null;
            }
        }, "Cannot set Url on media device");
    }

    public AsyncFuture<Void> setPlayerStyle(final String styleJson) {
        if (styleJson == null) {
            throw new NullPointerException("styleJson is null");
        }
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                client.setPlayerStyle(styleJson);
                return null;
            }
        }, "Cannot set style data on media device");
    }

    @Override
    public AsyncFuture<Void> addStatusListener(final StatusListener statusListener) {

        // The else branch handles a null result. Registration is attempted on the caller thread
        // before any remote call is queued.
        final DeviceCallback devCallback = WhisperplayControllerAdaptor
                .registerHandlerForDevice(mWPDevice);

        Log.d(TAG, "addStatusListener - cb:" + devCallback);
        // A null callback means no remote registration happens. The listener is still added when
        // the device already sends its status to this player and it is not in the list yet;
        // otherwise it is not added.
        if (devCallback != null) {
            // This branch adds the listener without the contains check used in the else branch, so
            // adding the same listener twice here makes statusChange call it twice. The map entry
            // and the list entry are only written after addStatusCallback returns; if that call
            // throws, neither changes and the future fails.
            return callService(new ClientConnected<Void>() {
                @Override
                public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                        TException {
                    Log.d(TAG, "addStatusListener - connected, calling client" + client);
                    client.addStatusCallback(devCallback);
                    // The entry maps the UUID to this exact instance. The else branch compares it
                    // with ==, so another PlayerDeviceImpl for the same device does not match.
                    WhisperplayControllerAdaptor.getListenerMap().put(mWPDevice.getUuid(),
                            PlayerDeviceImpl.this);
                    mListeners.add(statusListener);
                    Log.d(TAG, "addStatusListener - returning");
                    return null;
                }
            }, "Cannot add StatusListener");
        }
        else {
            Log.d(TAG, "addStatusListener - skipping call");
            if (WhisperplayControllerAdaptor.getListenerMap().get(mWPDevice.getUuid()) == this
                    && !mListeners.contains(statusListener)) {
                mListeners.add(statusListener);
            }

            // To avoid returning 'null' from this API call we will return
            // an AsyncFutureTask that's empty, but mark it as 'done' so
            // the client can safely ignore this call.
            final AsyncFutureTask<Void> dummy = new AsyncFutureTask<Void>(new Runnable() {
                @Override
                public void run() {
                    // do nothing
                }
            }, null);

            // Running the no-op task here completes it before it is returned, so get returns null
            // without blocking and getAsync calls its listener at once on the calling thread.
            dummy.run();
            return dummy;
        }
    }

    @Override
    public AsyncFuture<Void> removeStatusListener(final StatusListener statusListener) {
        // Removal is immediate, on the caller thread. Removing a listener that is not present
        // leaves the list as it is but still reaches the empty check below.
        mListeners.remove(statusListener);

        // The handler is fetched without a device argument, unlike registerHandlerForDevice in
        // addStatusListener.
        final DeviceCallback deviceCallback = WhisperplayControllerAdaptor.getHandler();

        // The remote registration is only torn down when the last listener goes; with listeners
        // remaining, control falls through to the completed no-op future.
        if (mListeners.isEmpty()) {
            if (null != deviceCallback) {
                // The local unregister runs now on the caller thread, while the remote
                // removeStatusCallback waits its turn on the executor behind any calls queued
                // earlier.
                WhisperplayControllerAdaptor.unregisterHandlerForDevice(mWPDevice);
                return callService(new ClientConnected<Void>() {
                    @Override
                    public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                            TException {
                        Log.d(TAG, "removeStatusListener - connected, calling client" + client);
                        client.removeStatusCallback(deviceCallback);
                        Log.d(TAG, "removeStatusListener - returning");
                        return null;
                    }
                }, "Cannot remove StatusListener");
            }
            else {
                Log.d(TAG, "removeStatusListener - skipping call");

                // To avoid returning 'null' from this API call we will return
                // an AsyncFutureTask that's empty, but mark it as 'done' so
                // the client can safely ignore this call.
                final AsyncFutureTask<Void> dummy = new AsyncFutureTask<Void>(new Runnable() {
                    @Override
                    public void run() {
                        // do nothing
                    }
                }, null);

                dummy.run();

                return dummy;
            }
        }

        // To avoid returning 'null' from this API call we will return
        // an AsyncFutureTask that's empty, but mark it as 'done' so
        // the client can safely ignore this call.
        final AsyncFutureTask<Void> dummy = new AsyncFutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        }, null);

        dummy.run();

        return dummy;
    }

    public AsyncFuture<Void> setPositionUpdateInterval(final long freqMs) {
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                // Clamps to the floor: a request of 200 sends 1000, zero or a negative value also
                // sends 1000, and 5000 is sent unchanged.
                if (freqMs < MIN_UPDATE_INTERVAL_MS) {
                    client.setPositionUpdateInterval(MIN_UPDATE_INTERVAL_MS);
                } else {
                    client.setPositionUpdateInterval(freqMs);
                }
                return null;
            }
        }, "Error setting update interval");
    }

    public AsyncFuture<Void> sendCommand(final String command) {
        return callService(new ClientConnected<Void>() {
            @Override
            public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                // The command string is forwarded unchanged and unchecked, including null.
                client.sendCommand(command);
                return null;
            }
        }, "Error sending command");
    }

    public AsyncFuture<MediaPlayerInfo> getMediaInfo() {
        return callService(new ClientConnected<MediaPlayerInfo>() {
            @Override
            public MediaPlayerInfo connected(SimplePlayer.Iface client) throws SimplePlayerException,
                    TException {
                // Copies source, metadata and extra from the Thrift result into the public info
                // type.
                SimplePlayerMediaInfo smi = client.getMediaInfo();
                return new MediaPlayerInfo(smi.getSource(),
                        smi.getMetadata(),
                        smi.getExtra());
            }
        }, "Cannot get Media info from media device");
    }

    /**
     * One remote operation run against a connected client. Any exception it throws is converted by
     * callService, so implementations just let failures propagate.
     */
    private interface ClientConnected<T> {
        public T connected(SimplePlayer.Iface client) throws SimplePlayerException, Exception;
    }

    private <T> AsyncFuture<T> callService(final ClientConnected<T> callback, final String errMsg) {
        // The cast holds because PlayerExecutor.newTaskFor returns an AsyncFutureTask for every
        // submission. The method returns before the work runs.
        return (AsyncFuture<T>) mExecServ.submit(new Callable<T>() {
            public T call() throws IOException, IllegalArgumentException, IllegalStateException {

                // A connection is fetched for each call and closed in finally, so no client is
                // reused between operations.
                final Connection<SimplePlayer.Iface, SimplePlayer.Client> connection =
                        WhisperplayControllerAdaptor.getConnection(mWPDevice);

                Log.d(TAG, "callService.run() - connection=" + connection);

                try {
                    final SimplePlayer.Iface client = connection.connect();
                    Log.d(TAG, "callService.run() - client=" + client);

                    return callback.connected(client);
                } catch (SimplePlayerException e) {
                    Log.e(TAG, "SimplePlayerException: ", e);
                    // Example: an ILLEGAL_ARGUMENT error becomes IllegalArgumentException with the
                    // remote message, ILLEGAL_STATE becomes IllegalStateException, and any other
                    // code becomes IOException carrying errMsg with the original as its cause.
                    if (e.getError() == SimplePlayerError.ILLEGAL_ARGUMENT) {
                        throw new IllegalArgumentException(e.getMessage());
                    } else if (e.getError() == SimplePlayerError.ILLEGAL_STATE) {
                        throw new IllegalStateException(e.getMessage());
                    } else {
                        throw new IOException(errMsg, e);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception: ", e);
                    throw new IOException(errMsg, e);
                } finally {
                    // Runs after success and after every failure path, including a failed connect.
                    connection.close();
                }
            };
        });
    }

    /**
     * A FutureTask that also supports one completion listener. FutureTask calls done once, after
     * the task finishes, fails or is cancelled.
     */
    private class AsyncFutureTask<T> extends FutureTask<T> implements AsyncFuture<T> {
        private FutureListener<T> mListener;

        public AsyncFutureTask(Runnable runnable, T result) {
            super(runnable, result);
        }
        public AsyncFutureTask(Callable<T> callable) {
            super(callable);
        }

        @Override
        protected synchronized void done() {
            if (mListener != null) {
                mListener.futureIsNow(this);
            }
        }

        /**
         * Only one listener is kept, so a second call before completion replaces the first, and
         * the replaced listener is never called.
         */
        public synchronized void getAsync(FutureListener<T> listener) {
            if (isDone()) {
                listener.futureIsNow(this);
            }
            else {
                mListener = listener;
            }
        }
    }

    /**
     * Core and maximum size are both 1, with an unbounded queue, so one worker serves every task
     * in FIFO order and submissions are never rejected for capacity.
     */
    private class PlayerExecutor extends ThreadPoolExecutor {

        public PlayerExecutor() {
            super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        public void finalize() {
            // shutdown lets queued tasks finish but accepts no new ones.
            shutdown();
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
            // These overrides make submit return an AsyncFutureTask, which the cast in callService
            // relies on.
            return new AsyncFutureTask<T>(callable);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new AsyncFutureTask<T>(runnable, value);
        }
    };

    /**
     * Runs on the caller's thread. Each listener gets its own converted MediaPlayerStatus, and an
     * exception from one listener is logged and does not stop the rest from being told.
     */
    final void statusChange(SimplePlayerStatus status, long position) {
        for (StatusListener listener : mListeners) {
            try {
                listener.onStatusChange(convertStatus(status), position);
            } catch (Exception e) {
                Log.e(TAG, "Error calling status listener", e);
            }
        }
    }

    /**
     * Maps the Thrift status to the public one. Example: PLAYING with WARN_BANDWIDTH gives Playing
     * with WarningBandwidth.
     */
    private MediaPlayerStatus convertStatus(SimplePlayerStatus status) {
        MediaState mstate;
        SimplePlayerState state = status.getState();
        if (state == SimplePlayerState.NO_MEDIA) {
            mstate = MediaState.NoSource;
        } else if (state == SimplePlayerState.PREPARING_MEDIA) {
            mstate = MediaState.PreparingMedia;
        } else if (state == SimplePlayerState.READY_TO_PLAY) {
            mstate = MediaState.ReadyToPlay;
        } else if (state == SimplePlayerState.PLAYING) {
            mstate = MediaState.Playing;
        } else if (state == SimplePlayerState.PAUSED) {
            mstate = MediaState.Paused;
        } else if (state == SimplePlayerState.SEEKING) {
            mstate = MediaState.Seeking;
        } else if (state == SimplePlayerState.DONE) {
            mstate = MediaState.Finished;
        } else {
            // Any state not matched above, including null, is reported as Error.
            mstate = MediaState.Error;
        }

        MediaCondition mcond;
        SimplePlayerCondition condition = status.getCondition();
        if (condition == SimplePlayerCondition.ERROR_CHANNEL) {
            mcond = MediaCondition.ErrorChannel;
        } else if (condition == SimplePlayerCondition.ERROR_CONTENT) {
            mcond = MediaCondition.ErrorContent;
        } else if (condition == SimplePlayerCondition.WARN_CONTENT) {
            mcond = MediaCondition.WarningContent;
        } else if (condition == SimplePlayerCondition.WARN_BANDWIDTH) {
            mcond = MediaCondition.WarningBandwidth;
        } else if (condition == SimplePlayerCondition.ERROR_UNKNOWN) {
            mcond = MediaCondition.ErrorUnknown;
        } else {
            // Any condition not matched above, including null, is reported as Good, so only the
            // listed codes signal a problem.
            mcond = MediaCondition.Good;
        }

        MediaPlayerStatus mediaPlayerStatus = new MediaPlayerStatus(mstate, mcond);

        // Mute and volume are copied only when the Thrift fields are set; otherwise whatever
        // MediaPlayerStatus holds by default is kept.
        if (status.isSetMute()) {
            mediaPlayerStatus.setMute(status.isMute());
        }

        if (status.isSetVolume()) {
            mediaPlayerStatus.setVolume(status.getVolume());
        }

        return mediaPlayerStatus;
    }

}
