package com.amazon.whisperlink.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.amazon.whisperlink.android.common.BuildConfig;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.LazyStartable;
import com.amazon.whisperlink.port.DeviceIds;
import com.amazon.whisperlink.port.android.listener.NetworkStateChangeListener;
import com.amazon.whisperlink.port.android.transport.TExternalSocketFactory;
import com.amazon.whisperlink.rcm.RemoteConfiguration;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The platform on an Android device.
 */
public class GenericAndroidPlatform implements WPPlatform<AndroidPlatformContext> {
    private static final String TAG = "GenericAndroidPlatform";
    private static final String PREFERENCES_NAME = "whisperlink_platform";
    private static final String KEY_DEVICE_UUID = "device_uuid";
    private static final String OS_NAME = "Android";

    private Context context;
    private BroadcastReceiver timeChangeReceiver;
    private NetworkStateChangeListener networkListener;
    private HandlerThread networkHandlerThread;

    public GenericAndroidPlatform() {
    }

    @Override
    public void initialize(AndroidPlatformContext ctx) {
        this.context = ctx.androidContext;
    }

    /**
     * The ports of the "inet" channel. None are fixed: the system picks free ports, which the
     * local device's route then carries.
     */
    public Route getInetConnectionSettings() {
        return null;
    }

    @Override
    public String getAppId() {
        return context.getPackageName();
    }

    @Override
    public Device createLocalDevice() {
        Device device = new Device();
        device.setUuid(getDeviceUuid());
        ExtendedInfo exInfo = new ExtendedInfo();
        exInfo.setDeviceClassMajor(OS_NAME);
        exInfo.setDeviceClassMinor(Build.DEVICE);
        exInfo.setManufacturer(Build.MANUFACTURER);
        exInfo.setModel(Build.MODEL);
        exInfo.setOSMajor(OS_NAME);
        exInfo.setOSMinor(Build.VERSION.RELEASE);
        device.setExInfo(exInfo);
        String cdsId = DeviceIds.getCdsId();
        if (!StringUtil.isEmpty(cdsId)) {
            device.setCdsId(cdsId);
        }
        return device;
    }

    /**
     * The uuid is generated once and kept in the application's preferences, so the device keeps
     * its identity across starts.
     */
    private String getDeviceUuid() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_DEVICE_UUID, null);
        if (StringUtil.isEmpty(uuid)) {
            uuid = DeviceIds.getDeviceId();
            preferences.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Only the "inet" channel gives the local device a route: the address Android reports and
     * the ports of the device's server sockets.
     */
    @Override
    public Route getLocalRoute(TExternalCommunicationChannelFactory channel) {
        if (channel instanceof TExternalSocketFactory) {
            return ((TExternalSocketFactory) channel).getLocalRoute();
        }
        return null;
    }

    /**
     * The client tells the configuration server the device id and the Android and platform
     * versions. It does not sync periodically: the platform syncs when it starts.
     */
    @Override
    public void initializeRemoteConfiguration(Device localDevice) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(RemoteConfiguration.ATTRIBUTE_DEVICE_ID, localDevice.getUuid());
        attributes.put(RemoteConfiguration.ATTRIBUTE_ANDROID_VERSION, Build.VERSION.RELEASE);
        attributes.put(RemoteConfiguration.ATTRIBUTE_WP_VERSION, BuildConfig.VERSION_NAME);
        RemoteConfiguration.getInstance().initializeConfiguration(context, attributes, false);
    }

    /**
     * Reports changes of the system time and of the network to the platform manager; the network
     * listener posts the current network state at once, then each change, on its own thread.
     */
    @Override
    public synchronized void start() {
        if (timeChangeReceiver != null) {
            return;
        }
        PlatformCoreManager.getPlatformManager().getRegistrar().addStartableServices(
                DeclaredServices.read(context), Collections.<LazyStartable>emptyList());
        networkHandlerThread = new HandlerThread("NetworkStateChangeHandler");
        networkHandlerThread.start();
        networkListener = new NetworkStateChangeListener(context, new Handler(networkHandlerThread.getLooper()));
        context.registerReceiver(networkListener, networkListener.getIntentFilter());
        timeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Log.info(TAG, "System time changed");
                PlatformManager manager = PlatformManager.getPlatformManager();
                if (manager != null) {
                    manager.notifySystemTimeChanged();
                }
            }
        };
        context.registerReceiver(timeChangeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    @Override
    public synchronized void stop() {
        if (timeChangeReceiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(timeChangeReceiver);
            context.unregisterReceiver(networkListener);
        } catch (IllegalArgumentException e) {
            Log.warning(TAG, "Receiver was not registered", e);
        }
        networkHandlerThread.quit();
        networkHandlerThread = null;
        networkListener = null;
        timeChangeReceiver = null;
    }
}
