package com.amazon.whisperlink.platform.plugin;

import android.content.Context;

import java.util.Map;

/**
 * Entry point of a plug-in. Implementations are created by class name, so they need a public
 * no-argument constructor.
 */
public interface PlugInConfiguration {
    /**
     * Initializes the plug-in.
     *
     * @param ctx application context
     * @return the factories of the plug-in, keyed by the factory interface they implement. A value
     *         may be a single factory or a collection of factories.
     */
    Map<Class<?>, Object> initPlugin(Context ctx);
}
