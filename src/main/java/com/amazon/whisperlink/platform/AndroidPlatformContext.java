package com.amazon.whisperlink.platform;

import android.content.Context;

/**
 * What the platform is started with on Android: the application context, and a listener told when
 * the platform starts or stops other than on request.
 */
public class AndroidPlatformContext {

    /**
     * Told when the platform starts again or stops on its own.
     */
    public interface LifecycleListener {
        void abnormalStart();

        void abnormalStop();
    }

    public final Context androidContext;

    /**
     * May be null.
     */
    public LifecycleListener lifecycleCallback;

    public AndroidPlatformContext(Context ctx) {
        this.androidContext = ctx;
    }
}
