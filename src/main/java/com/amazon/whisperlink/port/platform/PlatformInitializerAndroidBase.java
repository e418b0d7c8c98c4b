/*
 * Loads a fixed list of plug-in configuration classes by reflection into a plug-in store that
 * every instance shares, then turns the factories in that store into feature objects and
 * communication channel factories. activatePlugIns fills the store, so it has to run before
 * loadPluginFeatures, createInternalPluginChannels or createExternalPluginChannels, which only
 * read what the store already holds. Features go into a per-instance map keyed by feature class,
 * and supportsFeature and getFeature only look in that map. Each instance also builds its own
 * remote settings monitor in the constructor.
 */
package com.amazon.whisperlink.port.platform;

import android.content.Context;

import com.amazon.whisperlink.platform.PlatformFeature;
import com.amazon.whisperlink.platform.PlugInStore;
import com.amazon.whisperlink.platform.PluginFeatureFactory;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.platform.plugin.PlugInConfiguration;
import com.amazon.whisperlink.transport.ComChannelFactoryFactory;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for Android platform initialization: holds plug-ins, dynamic features
 * and the remote settings monitor.
 */
public class PlatformInitializerAndroidBase {
    private static final String TAG = "PlatformInitializerAndroidBase";
    /**
     * Prefix joined with a class simple name to form each fully qualified plug-in class name tried
     * by PluginResolver.
     */
    private static final String PLUGIN_PACKAGE = "com.amazon.whisperlink.plugin.config.";

    /**
     * Static, so activation through any instance adds factories that every other instance and
     * subclass then sees.
     */
    protected static PlugInStore mPlugIns = new PlugInStore();
    /**
     * Filled only by loadPluginFeatures; if two factories put the same feature class, the later
     * put replaces the earlier one.
     */
    protected Map<Class<? extends PlatformFeature>, PlatformFeature> mDynamicFeatures = new HashMap<Class<? extends PlatformFeature>, PlatformFeature>();

    private RemoteSettingsMonitor remoteSettingsMonitor;

    public PlatformInitializerAndroidBase() {
        remoteSettingsMonitor = new RemoteSettingsMonitorImpl();
    }

    /**
     * @return The existing {@link PlugInStore}.
     */
    public PlugInStore getPlugInStore() {
        return mPlugIns;
    }

    public <F extends PlatformFeature> boolean supportsFeature(Class<F> feature) {
        // Support means only that some plug-in factory registered the class in the dynamic map;
        // nothing else counts.
        return isDynamicFeatureSupported(feature);
    }

    public <F extends PlatformFeature> F getFeature(Class<F> feature) {
        // Unchecked cast that relies on factories storing each feature under its own class key;
        // returns null when no factory registered that class.
        return (F) mDynamicFeatures.get(feature);
    }

    private <F extends PlatformFeature> boolean isDynamicFeatureSupported(Class<F> featureClazz) {
        return mDynamicFeatures.containsKey(featureClazz);
    }

    /**
     * Load features from Plugins.
     */
    protected void loadPluginFeatures() {
        List<PluginFeatureFactory> featureFactories = mPlugIns.getFactories(PluginFeatureFactory.class);
        // Null means no activated plug-in supplied this factory type, and then no features are
        // loaded.
        if (null != featureFactories) {
            for (PluginFeatureFactory factory : featureFactories) {
                factory.createFeatures(mDynamicFeatures);
            }
        }
    }

    protected void addInternalChannel(Map<String, TInternalCommunicationChannelFactory> internalChannelFactories, TInternalCommunicationChannelFactory newChannel) {
        // The map is keyed by channel id, so a later factory with the same id replaces the earlier
        // one.
        internalChannelFactories.put(newChannel.getCommunicationChannelId(), newChannel);
    }

    protected void addExternalChannel(Map<String, TExternalCommunicationChannelFactory> externalChannelFactories, TExternalCommunicationChannelFactory newChannel) {
        // An exception from reading the id or from put is logged and only this channel is skipped,
        // so the remaining channels are still added.
        try {
            externalChannelFactories.put(newChannel.getCommunicationChannelId(), newChannel);
        } catch (Exception e) {
            Log.warning(TAG, "Failed to load external transport: " + newChannel + "message=" + e.getMessage());
        }
    }

    protected void createInternalPluginChannels(Map<String, TInternalCommunicationChannelFactory> internalChannelFactories) {
        final List<ComChannelFactoryFactory> ccffList = mPlugIns.getFactories(ComChannelFactoryFactory.class);
        if (null != ccffList) {
            for (ComChannelFactoryFactory ccff : ccffList) {
                // Each plug-in's createFactories runs again here and again in
                // createExternalPluginChannels, once per method call.
                TCommunicationChannelFactory factories[] = ccff.createFactories();
                if (null != factories) {
                    for (TCommunicationChannelFactory factory : factories) {
                        // Factories that are neither internal nor external are dropped; one that
                        // is both would be added by both methods.
                        if (factory instanceof TInternalCommunicationChannelFactory) {
                            addInternalChannel(internalChannelFactories, (TInternalCommunicationChannelFactory) factory);
                        }
                    }
                }
            }
        }
    }

    protected void createExternalPluginChannels(Map<String, TExternalCommunicationChannelFactory> externalChannelFactories) {
        final List<ComChannelFactoryFactory> ccffList = mPlugIns.getFactories(ComChannelFactoryFactory.class);
        if (null != ccffList) {
            for (ComChannelFactoryFactory ccff : ccffList) {
                TCommunicationChannelFactory factories[] = ccff.createFactories();
                if (null != factories) {
                    for (TCommunicationChannelFactory factory : factories) {
                        if (factory instanceof TExternalCommunicationChannelFactory) {
                            addExternalChannel(externalChannelFactories, (TExternalCommunicationChannelFactory) factory);
                        }
                    }
                }
            }
        }
    }

    /**
     * Activate PlugIns for core.
     *
     * @param androidContext Android context to pass on to PlugIn.
     */
    protected void activatePlugIns(Context androidContext) {
        // Must come before feature and channel creation, since those only read factories this call
        // places in the store.
        PluginResolver.activatePlugins(androidContext,
                mPlugIns);
    }

    static class PluginResolver {
        private static final String TAG = "PluginResolver";
        /**
         * Tried in this order on every activation; a class that is not present is skipped, so any
         * subset may be installed.
         */
        private final static List<String> plugins = Arrays.asList(
                PLUGIN_PACKAGE + "CloudTransportConfig",
                PLUGIN_PACKAGE + "SecurityConfig",
                PLUGIN_PACKAGE + "CloudExplorerConfig",
                PLUGIN_PACKAGE + "CoreExtendedWpConfig",
                PLUGIN_PACKAGE + "CoreSecurityConfig"
        );

        static void activatePlugins(Context androidContext, PlugInStore plugInStore) {
            Log.debug(TAG, "ENTER Activate Plugins");
            // The application context, not the given one, is handed to each plug-in's initPlugin.
            Context ctx = androidContext.getApplicationContext();
            loadPlugins(ctx, plugins, plugInStore);
            Log.debug(TAG, "EXIT Activate Plugins");
        }

        private static void loadPlugins(Context ctx, List<String> classNames, PlugInStore plugInStore) {
            for (String clazz : classNames) {
                try {
                    Log.debug(TAG, "Loading class:" + clazz);
                    Class<?> pluginClass = Class.forName(clazz);
                    // Needs an accessible no-argument constructor; otherwise one of the reflection
                    // exceptions below is logged and the next class is tried.
                    Object plugin = pluginClass.newInstance();
                    if (plugin instanceof PlugInConfiguration) {
                        Map<Class<?>, Object> factoryMap = ((PlugInConfiguration) plugin).initPlugin(ctx);
                        // Merges this plug-in's factories into the shared store that the feature
                        // and channel methods later read.
                        plugInStore.addFactories(factoryMap);
                        Log.debug(TAG, clazz + " Loaded and configured");
                    } else {
                        Log.error(TAG, "Not a Plug In:" + clazz);
                        // Caught by the generic catch below, so a class that is not a
                        // configuration is logged twice and the loop continues with the next
                        // class.
                        throw new RuntimeException("Not a Plugin:" + clazz);
                    }
                } catch (ClassNotFoundException e) {
                    // A missing plug-in is expected and logged only at info level.
                    Log.info(TAG, "Plugin ClassNotFoundException; ignore; class=" + clazz);
                } catch (InstantiationException e) {
                    Log.error(TAG, "Cannot create plugin.", e);
                } catch (IllegalAccessException e) {
                    Log.error(TAG, "Exception loading plugin.", e);
                } catch (Exception e) {
                    Log.error(TAG, "Exception configuring plugin.", e);
                }
            }
        }
    }

    public RemoteSettingsMonitor getRemoteSettingsMonitor() {
        return this.remoteSettingsMonitor;
    }
}
