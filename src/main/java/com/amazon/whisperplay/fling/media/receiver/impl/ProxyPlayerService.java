/*
 * ProxyPlayerService exposes an app-supplied CustomMediaPlayer as a Thrift SimplePlayer service.
 * Each remote call forwards to mProxy and turns any failure into a SimplePlayerException whose
 * error code depends on the exception type. Status callbacks take a second path. addStatusCallback
 * registers a remote DeviceCallback and, for the first one, attaches a single StatusListener to
 * the player. Each status change fans out through invokeCallback as one executor task per
 * registered callback. Every task connects, delivers the converted status and counts consecutive
 * connect failures under mCallbackCountUpdateLock, which also guards the add and remove paths.
 * setMediaSource records sender metrics through the inner MetricsClient, and both it and play try
 * to switch the TV on through the HDMI service.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import android.content.Context;
import android.util.Log;

import com.amazon.android.service.hdmi.AmazonHdmiServiceManager;
import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerCondition;
import com.amazon.whisperlink.service.fling.media.SimplePlayerError;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import com.amazon.whisperlink.service.fling.media.SimplePlayerMediaInfo;
import com.amazon.whisperlink.service.fling.media.SimplePlayerSeekMode;
import com.amazon.whisperlink.service.fling.media.SimplePlayerState;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatusCb;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.utils.FlingProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransportException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is both the SimplePlayer handler and the processor implementation given to the base
 * service, so every incoming Thrift call lands on the Iface methods below.
 */
class ProxyPlayerService extends DefaultService
		implements SimplePlayer.Iface {

	private static final String TAG = "ProxyPlayerService";

	/**
	 * The player that every remote call is forwarded to. It is set once in the constructor.
	 */
	private final CustomMediaPlayer mProxy;

	/**
	 * Builds the SimplePlayerStatusCb clients that each delivery task's Connection uses to reach a
	 * remote callback.
	 */
	private final SimplePlayerStatusCb.Client.Factory mFactory
			= new SimplePlayerStatusCb.Client.Factory();

	/**
	 * The one listener attached to mProxy while callbacks are registered. It is created in
	 * addStatusCallback and nulled in removeStatusCallback, both under mCallbackCountUpdateLock.
	 */
	private CustomMediaPlayer.StatusListener mListener;

	/**
	 * Guards mCallbackCountMap and mListener. Because every delivery task holds it while
	 * connecting, deliveries run one at a time, and add or remove waits for any delivery in
	 * progress.
	 */
	private Object mCallbackCountUpdateLock = new Object();

	/**
	 * Holds the consecutive counted connect failures per callback. A key's presence is required
	 * for delivery. A successful delivery resets the count to 0, and a callback whose count passes
	 * MAX_CALLBACK_FAILURE_COUNT is dropped.
	 */
	private Map<DeviceCallback, Integer> mCallbackCountMap = new HashMap<DeviceCallback, Integer>();

	/**
	 * Used to create MetricsClient instances and to look up the HDMI system service.
	 */
	private Context mContext;

	/** Maximum allowed failures per deviceCallback.
	 * If deviceCallback fails to connect more than this number of times it will be removed from deviceCallbackRegistry
	 * */
	private static final int MAX_CALLBACK_FAILURE_COUNT = 10;

	ProxyPlayerService(Context ctx, String name, CustomMediaPlayer proxy) {
		super(name);
		this.mContext = ctx;
		this.mProxy = proxy;
	}

	@Override
	public Object getProcessorImpl() {
		return this;
	}

    @Override
    public TProcessor createProcessor() {
		// Wraps this instance in a SimplePlayer Processor, which decodes incoming Thrift requests
		// and dispatches them to the methods below.
		return new SimplePlayer.Processor<>(this);
	}

    @Override
	protected Class<?>[] getCallbackInterfaces() {
		// Declares StatusListener as the callback interface. addListener, removeListener and
		// deviceCallbackRegistry all key status callbacks on this same class.
		return new Class[] {
				CustomMediaPlayer.StatusListener.class
		};
	}

    @Override
    public double getVolume() throws SimplePlayerException, TException {
        try {
            return mProxy.getVolume();
        } catch (Exception e) {
            // Any failure, of any type, reaches the caller as UNKNOWN, with only the exception
            // message carried across.
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void setVolume(double volume) throws SimplePlayerException, TException {
        try {
            mProxy.setVolume(volume);
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public boolean isMute() throws SimplePlayerException, TException {
        try {
            return mProxy.isMute();
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void setMute(boolean mute) throws SimplePlayerException, TException {
        try {
            mProxy.setMute(mute);
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public long getPosition() throws SimplePlayerException, TException {
        try {
            return mProxy.getPosition();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public long getDuration() throws SimplePlayerException, TException {
        try {
            return mProxy.getDuration();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public SimplePlayerStatus getStatus() throws SimplePlayerException, TException {
        try {
            // A null status, or a null state or condition inside it, throws inside the conversions
            // and is reported as UNKNOWN.
            MediaPlayerStatus ms = mProxy.getStatus();
            SimplePlayerStatus simplePlayerStatus =
                    new SimplePlayerStatus(convertMediaState(ms.getState()), convertMediaCond(ms.getCondition()));
            // Mute and volume are copied only when the player marked them as set. Otherwise the
            // Thrift fields stay unset rather than false or 0.
            if (ms.isMuteSet()) {
                simplePlayerStatus.setMute(ms.isMute());
            }
            if (ms.isVolumeSet()) {
                simplePlayerStatus.setVolume(ms.getVolume());
            }
            return simplePlayerStatus;
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    /**
     * Maps the five named conditions one to one. Any other condition value falls to the default
     * and becomes GOOD.
     */
    private SimplePlayerCondition convertMediaCond(MediaPlayerStatus.MediaCondition cond) {
        switch (cond) {
            case ErrorContent:
                return SimplePlayerCondition.ERROR_CONTENT;
            case WarningContent:
                return SimplePlayerCondition.WARN_CONTENT;
            case WarningBandwidth:
                return SimplePlayerCondition.WARN_BANDWIDTH;
            case ErrorChannel:
                return SimplePlayerCondition.ERROR_CHANNEL;
            case ErrorUnknown:
                return SimplePlayerCondition.ERROR_UNKNOWN;
            default:
                return SimplePlayerCondition.GOOD;
        }
    }

    /**
     * Finished maps to DONE. Any state not listed maps to ERROR, as Error itself does.
     */
    private SimplePlayerState convertMediaState(MediaPlayerStatus.MediaState state) {
        switch (state) {
            case NoSource:
                return SimplePlayerState.NO_MEDIA;
            case PreparingMedia:
                return SimplePlayerState.PREPARING_MEDIA;
            case ReadyToPlay:
                return SimplePlayerState.READY_TO_PLAY;
            case Playing:
                return SimplePlayerState.PLAYING;
            case Paused:
                return SimplePlayerState.PAUSED;
            case Seeking:
                return SimplePlayerState.SEEKING;
            case Finished:
                return SimplePlayerState.DONE;
            case Error:
                return SimplePlayerState.ERROR;
            default:
                return SimplePlayerState.ERROR;
        }
    }

    @Override
    public boolean isMimeTypeSupported(String mimeType) throws SimplePlayerException, TException {
        try {
            return mProxy.isMimeTypeSupported(mimeType);
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void pause() throws SimplePlayerException, TException {
        try {
            mProxy.pause();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void play() throws SimplePlayerException, TException {
        try {
            // The TV turn-on runs only after play returns normally. An exception thrown by it is
            // caught by the generic handler below and reported as UNKNOWN.
            mProxy.play();
            turnOnTVIfSupported();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void stop() throws SimplePlayerException, TException {
        try {
            mProxy.stop();
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void seek(SimplePlayerSeekMode mode, long positionMilliseconds) throws SimplePlayerException, TException {
        try {
            // Only ABSOLUTE selects Absolute. Every other mode, including a null mode, becomes
            // Relative.
            mProxy.seek((mode == SimplePlayerSeekMode.ABSOLUTE)
                        ? CustomMediaPlayer.PlayerSeekMode.Absolute
                        : CustomMediaPlayer.PlayerSeekMode.Relative,
                    positionMilliseconds);
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void setMediaSource(String source, String metadataJson, boolean autoplay, boolean background, String deviceInfo) throws SimplePlayerException, TException {
        try {
			// Metrics are collected before the player is called, so they are recorded even when
			// setMediaSource then throws. collectFlingMetrics does nothing when deviceInfo is
			// null.
			MetricsClient mc = new MetricsClient(mContext);
			mc.collectFlingMetrics(deviceInfo);
            mProxy.setMediaSource(source, metadataJson, autoplay, background);
            // Runs only if the player accepted the source without throwing.
            turnOnTVIfSupported();
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void setPlayerStyle(String styleJson) throws SimplePlayerException, TException {
        try {
            // The style JSON is passed through unparsed, so validation is left to the player,
            // which signals bad input with IllegalArgumentException.
            mProxy.setPlayerStyle(styleJson);
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

	@Override
	public void addStatusCallback(final DeviceCallback cb) {
        // A duplicate add returns before the metrics and addListener steps, so each callback is
        // counted and registered once. The map entry must exist before delivery, or queued tasks
        // skip the callback. The lock is held through addListener, so a removeStatusCallback
        // cannot detach the player listener between this add's check of it and its registration.
        synchronized (mCallbackCountUpdateLock) {
            if (mCallbackCountMap.containsKey(cb)) {
                Log.d(TAG, "addStatusCallback - already included. cb=" + cb.toString());
                return;
            } else {
                Log.d(TAG, "addStatusCallback - mCallbackCountMap added. cb=" + cb.toString());
                mCallbackCountMap.put(cb, 0);
            }

		// Runs only for a newly added callback, inside the lock. It counts a DeviceType event when
		// the sender has extended info and either no capabilities at all or no FlingSDKVersion
		// capability entry. The event name has the form DeviceType:<service
		// sid>:<manufacturer>:<model>.
		if (cb.device.getExInfo() != null) {
			MetricsClient mc = new MetricsClient(mContext);
			if (cb.device.getExInfo().getCapabilities() != null) {
				if (cb.device.getExInfo().getCapabilities().getEntries().get("FlingSDKVersion") == null) {
					mc.increaseEventCounterAndRecord("DeviceType:" + this.description.getSid() + ":" +
							cb.device.getExInfo().getManufacturer() + ":" +
							cb.device.getExInfo().model);
				}
			} else {
				mc.increaseEventCounterAndRecord("DeviceType:" + this.description.getSid() + ":" +
						cb.device.getExInfo().getManufacturer() + ":" +
						cb.device.getExInfo().model);
			}
		}

		// All callbacks share one listener. Each status change builds one handler that
		// invokeCallback reuses for every registered callback.
		if (mListener == null) {
			mListener = new CustomMediaPlayer.StatusListener() {
                @Override
                public void onStatusChange(final MediaPlayerStatus status, final long position) {
					Log.d(TAG, "status change - invoking callbacks");
                    // Runs on whatever thread the player reports from. invokeCallback only queues
                    // tasks, so the player is not held while remote clients are contacted.
                    invokeCallback(CustomMediaPlayer.StatusListener.class, mFactory,
							new Connection.ConnectCompleteHandler<SimplePlayerStatusCb.Iface>() {
						        // Only logs. Failure counting happens in the WPTException handler
						        // of invokeCallbackForFlingDevice.
						        public void connectFail(int reason) throws TException {
							        Log.e(TAG, "Error calling status callback");
						        }

						@Override
						public void connectSuccess(SimplePlayerStatusCb.Iface client) throws TException {
							Log.d(TAG, "calling client status change callback");
                            // Builds the status the same way getStatus does, including leaving
                            // mute and volume unset when the player did not set them.
                            SimplePlayerStatus simplePlayerStatus =
                                    new SimplePlayerStatus(convertMediaState(status.getState()),
                                            convertMediaCond(status.getCondition()));

                            if (status.isMuteSet()) {
                                simplePlayerStatus.setMute(status.isMute());
                            }
                            if (status.isVolumeSet()) {
                                simplePlayerStatus.setVolume(status.getVolume());
                            }
							// Sends the local device's UUID with each status, so the client
							// receives the sender identity along with the status and position.
							client.onStatusChanged(
									WhisperLinkUtil.getLocalDevice(false).getUuid(),
                                    simplePlayerStatus,
                                    position);
						    }
					    });
				    }
			    };
            // Attached only when mListener was null, so the player never gets two listeners from
            // this service.
            mProxy.addStatusListener(mListener);
	    }
		// Registers cb under StatusListener, and invokeCallback reads exactly that registration.
		// Together with the map entry added above, this makes cb eligible for delivery.
		addListener(CustomMediaPlayer.StatusListener.class, cb);
        } // mCallbackCountUpdateLock
	}

	@Override
	public void removeStatusCallback(DeviceCallback cb) {
		// Removing it from the registry first means tasks already queued for this callback return
		// at the guard in invokeCallbackForFlingDevice. The lock, held to the end, keeps an
		// addStatusCallback from running between the empty check and the detach below.
        synchronized (mCallbackCountUpdateLock) {
		removeListener(CustomMediaPlayer.StatusListener.class, cb);
            mCallbackCountMap.remove(cb);
            Log.d(TAG, "removeStatusCallback - removed. cb=" + cb.toString());

		// no status callback in registry, removing status listener to avoid
		// unnecessary notifications to applications.
		final Set<DeviceCallback> callbacks = deviceCallbackRegistry
				.getDeviceCallbacks(CustomMediaPlayer.StatusListener.class);

		// A null or empty set both mean no status callbacks remain. Nulling mListener makes the
		// next addStatusCallback create and attach a fresh listener.
		if (callbacks == null || callbacks.isEmpty()) {
            mProxy.removeStatusListener(mListener);
            Log.d(TAG, "removeStatusCallback - call player to remove listener.");
			mListener = null;
	    }
        } // mCallbackCountUpdateLock
    }

    @Override
	public void setPositionUpdateInterval(long freqMs)
			throws SimplePlayerException, TException {
		try {
			// freqMs is forwarded without checks, and any failure is reported as UNKNOWN.
			mProxy.setPositionUpdateInterval(freqMs);
		} catch (Exception e) {
			throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
		}
	}

    @Override
    public void sendCommand(String command) throws SimplePlayerException, TException {
        try {
            // The command string is passed through unchanged. Argument and state errors from the
            // player keep their own codes.
            mProxy.sendCommand(command);
        } catch (IllegalArgumentException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT, e.getMessage());
        } catch (IllegalStateException e) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, e.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
        }
    }

	@Override
	public SimplePlayerMediaInfo getMediaInfo() throws SimplePlayerException, TException {
		try {
			// Copies source, metadata and extra into the Thrift struct. A null result from the
			// player throws here and is reported as UNKNOWN.
			MediaPlayerInfo mi = mProxy.getMediaInfo();
			return new SimplePlayerMediaInfo(
					mi.getSource(),
					mi.getMetadata(),
					mi.getExtra());
		} catch (Exception e) {
			throw new SimplePlayerException(SimplePlayerError.UNKNOWN, e.getMessage());
		}
	}

    // Improved invokeCallback() implementation,
    // that keeps track on cases connection to the callback fails.
	protected synchronized <N, T extends TServiceClient> void invokeCallback(
			@NotNull Class<?> callbackInterface,
			@NotNull TServiceClientFactory<T> factory,
			@NotNull Connection.ConnectCompleteHandler<N> cch) {
		// The executor is created lazily here and again in invokeCallbackForFlingDevice, since
		// that method can also be called directly.
		if (executor == null) {
			initExecutor();
        }
        final Set<DeviceCallback> callbacks = deviceCallbackRegistry.getDeviceCallbacks(callbackInterface);
        Log.d(TAG, "Invoke callback, number of callbacks=" + callbacks.size());

        // Each callback gets its own task. Because every task takes mCallbackCountUpdateLock, the
        // callbacks are still contacted one after another.
        for (DeviceCallback cb : callbacks) {
            invokeCallbackForFlingDevice(callbackInterface, cb, factory, cch);
		}
	}

	protected final <N, T extends TServiceClient> void invokeCallbackForFlingDevice(
			@NotNull final Class<?> callbackInterface,
			@NotNull final DeviceCallback cb,
			@NotNull final TServiceClientFactory<T> factory,
			@NotNull final Connection.ConnectCompleteHandler<N> cch) {

		if (executor == null) {
			initExecutor();
		}

		try {
			executor.execute(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {

					// The guard, the connect, the delivery and the count update all run under one
					// lock. A callback removed after its task was queued is therefore skipped,
					// never contacted.
					synchronized (mCallbackCountUpdateLock) {
                        /*
                        Making sure we do not attempt to connect to callback if it was removed from
                        deviceCallbackRegistry or from mCallbackCountMap due to multiple failures.
                         */
						if (!deviceCallbackRegistry.hasDeviceCallback(callbackInterface, cb) ||
								!mCallbackCountMap.containsKey(cb)) {
							return;
						}

						// A new connection is opened for each delivery and closed in the finally
						// block, whether delivery succeeded or failed.
						@SuppressWarnings("rawtypes") Connection conn = new Connection(cb, factory);
						try {
							N client = (N) conn.connect();
							cch.connectSuccess(client);
							// The reset means only consecutive failures count toward the limit.
							// Ten failures, then one success, then ten more never remove the
							// callback.
							mCallbackCountMap.put(cb, 0);
						} catch (WPTException e) {
							Log.e(TAG, "Exception, when attempting to connect to callback:" + WhisperLinkUtil.getFormattedDeviceCallback(cb) + ", reason="
									+ e.getType() + ", message=" + e.getMessage());
							// If there are failures on establishing connection to callback we will remove it from deviceCallbackRegistry list
							if (e.getType() == 1006 || e.getType() == 1003 || e.getType() == 1) {
								mCallbackCountMap.put(cb, mCallbackCountMap.get(cb) + 1);
								// With the limit at 10, counts 1 through 10 keep the callback. The
								// eleventh consecutive counted failure makes 11 > 10, and the
								// callback is removed from both the registry and the map. Any
								// tasks for it still queued then return at the guard.
								if (mCallbackCountMap.get(cb) > MAX_CALLBACK_FAILURE_COUNT) {
                                    Log.e(TAG, "Remove callback from deviceCallbackRegistry.");
                                    deviceCallbackRegistry.removeDeviceCallback(callbackInterface, cb);
                                    mCallbackCountMap.remove(cb);
								}
							}
						} catch (TTransportException e) {
							Log.e(TAG, "Exception, when attempting to connect to callback:" + WhisperLinkUtil.getFormattedDeviceCallback(cb) + ", reason="
									+ e.getType() + ", message=" + e.getMessage());
						} catch (Exception e) {
							Log.e(TAG, "Failed to notify listener", e);
						} finally {
							if (conn != null) {
								conn.close();
							}
						}
					}
				}
			});
		} catch (TTransportException e) {
			// Only logged. The callback misses this status change, but its failure count is not
			// touched.
			Log.e(TAG, "executor failed: " + e.getMessage());
		}
	}

	/*
     * If HDMI service exists on a WhisperPlay device turn on TV
     * via the CEC OTP protocol
     */
    private void turnOnTVIfSupported() {
        AmazonHdmiServiceManager hdmiManager = (AmazonHdmiServiceManager) mContext.getSystemService("AmazonHdmiService");
        // The lookup returns null on devices without the HDMI service. In that case nothing is
        // sent and only a warning is logged.
        if (hdmiManager != null) {
            hdmiManager.turnTvOn();
        } else {
            Log.w(TAG, "Could not turn on TV using CEC OTP");
        }
    }

    private class MetricsClient {
        private static final String TAG = "MetricsClient";
		private static final String PROGRAM_NAME = "AmazonFling";
		private static final String SOURCE_NAME = "AmazonFlingMetrics";
        private final MetricsFactory mMetricsFactory;

		private static final String METRICS_VALUE_UNKNOWN = "Unknown";
		private static final String METRICS_CLIENT_MANUFACTURER_NAME = "Manufacturer";
		private static final String METRICS_CLIENT_MODEL_NAME = "DeviceModel";
		private static final String METRICS_CLIENT_PACKAGE_NAME = "PackageName";
		private static final String METRICS_CLIENT_OPERATION_SYSTEM_VERSION = "OSVersion";
		private static final String METRICS_CLIENT_USER_ID = "Uuid";

		private MetricsClient(Context context) {
			// A MetricsClient is created for each use. If getInstance yields null,
			// increaseEventCounterAndRecord turns every record into a logged no-op.
			mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
		}

		// Constructing important metrics for Fling event
		private void collectFlingMetrics(String info) {
			// Every value starts as Unknown. optString falls back to it for missing keys, and only
			// the JSONObject constructor can throw, so malformed info leaves all six at Unknown
			// while the counters and properties below are still written.
			String manufacturer = METRICS_VALUE_UNKNOWN;
			String model = METRICS_VALUE_UNKNOWN;
			String clientPackageName = METRICS_VALUE_UNKNOWN;
			String clientFlingSDKVersion = METRICS_VALUE_UNKNOWN;
			String clientOSVersion = METRICS_VALUE_UNKNOWN;
			String clientUuid = METRICS_VALUE_UNKNOWN;

			if (info != null) {
				try {
					JSONObject object = new JSONObject(info);

					manufacturer = object.optString(METRICS_CLIENT_MANUFACTURER_NAME, METRICS_VALUE_UNKNOWN);
					model = object.optString(METRICS_CLIENT_MODEL_NAME, METRICS_VALUE_UNKNOWN);
					clientOSVersion = object.optString(METRICS_CLIENT_OPERATION_SYSTEM_VERSION, METRICS_VALUE_UNKNOWN);
					clientPackageName = object.optString(METRICS_CLIENT_PACKAGE_NAME, METRICS_VALUE_UNKNOWN);
					clientFlingSDKVersion = object.optString("FlingSDKVersion", METRICS_VALUE_UNKNOWN);

					// The Uuid is stored as a property below but never counted as an event.
					clientUuid = object.optString(METRICS_CLIENT_USER_ID, METRICS_VALUE_UNKNOWN);
				} catch (JSONException e) {
					Log.d(TAG, "Exception with writing FlingEvent");
				}

				// Five counters are recorded, one per field except Uuid. For info
				// {"Manufacturer":"Foo Bar"} the names are "Manufacturer: Foo Bar", "DeviceModel:
				// Unknown" and so on.
				increaseEventCounterAndRecord(METRICS_CLIENT_MANUFACTURER_NAME + ": " + manufacturer);
				increaseEventCounterAndRecord(METRICS_CLIENT_MODEL_NAME + ": " + model);
				increaseEventCounterAndRecord(METRICS_CLIENT_OPERATION_SYSTEM_VERSION + ": " + clientOSVersion);
				increaseEventCounterAndRecord(METRICS_CLIENT_PACKAGE_NAME + ": " + clientPackageName);
				increaseEventCounterAndRecord("FlingSDKVersion" + ": " + clientFlingSDKVersion);

				// Written on every call with non-null info, including fields that resolved to
				// Unknown.
				FlingProperty.setProperty(METRICS_CLIENT_MANUFACTURER_NAME, manufacturer);
				FlingProperty.setProperty(METRICS_CLIENT_MODEL_NAME, model);
				FlingProperty.setProperty(METRICS_CLIENT_OPERATION_SYSTEM_VERSION, clientOSVersion);
				FlingProperty.setProperty(METRICS_CLIENT_PACKAGE_NAME, clientPackageName);
				FlingProperty.setProperty("FlingSDKVersion", clientFlingSDKVersion);

				FlingProperty.setProperty(METRICS_CLIENT_USER_ID, clientUuid);
			}
		}

		private void increaseEventCounterAndRecord(String eventName) {
            // Without a factory no event can be created, so the counter is skipped after logging.
            if (mMetricsFactory == null) {
                Log.e(TAG, "Unable to set up event factory");
                return;
            }
			final MetricEvent concurrentEvent = mMetricsFactory.createConcurrentMetricEvent(PROGRAM_NAME, SOURCE_NAME);

			// Whitespace and commas become underscores. For example, "Manufacturer: Foo Bar" is
			// recorded as "Manufacturer:_Foo_Bar" with a count of 1.
			concurrentEvent.addCounter(eventName.replaceAll("\\s|,", "_"), 1);
			// Each counter is its own event and is recorded right away, not batched.
			mMetricsFactory.record(concurrentEvent);
            Log.d(TAG, "M-Event flushed");
		}
	}
}
