/*
 * Supplies the AOSP platform setup: init stores the platform and Android contexts and passes the
 * latter to activatePlugIns, after which the PlatformCoreInitializer hooks build the
 * GenericAndroidPlatform, the internal and external channel maps, the explorers and the features.
 * Each map mixes fixed built-in entries with plugin-supplied ones. The boolean and string
 * overrides switch on sleep, household search, TComm, cloud transport and the mDNS and cloud-local
 * explorers, and name "memory" as the default internal channel. init must run before
 * createPlatform, createExternalChannels or createExplorers, since they read the contexts it sets.
 */
package com.amazon.whisperlink.platform;

import android.content.Context;

import com.amazon.whisperlink.core.android.explorers.JmdnsExplorer;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreInitializer;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.IncomingConnectionExplorer;
import com.amazon.whisperlink.port.android.transport.TExternalSocketFactory;
import com.amazon.whisperlink.port.platform.PlatformInitializerAndroidBase;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWpObjectCacheChannelFactory;
import com.amazon.whisperlink.transport.memory.TWpMemoryChannelFactory;
import com.amazon.whisperlink.transport.udp.TUDPTransportFactory;
import com.amazon.whisperlink.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains all the initialization, change the contents in order to install plugins.
 */
public abstract class PlatformInitializerAospBase extends PlatformInitializerAndroidBase
        implements  PlatformCoreInitializer<GenericAndroidPlatform> {

    private static final String TAG = "PlatformOptionsImpl";
    protected Context androidContext;

    private AndroidPlatformContext wpContext;

    protected void init(AndroidPlatformContext wpContext) {
        this.wpContext = wpContext;
        // The Android context is taken from the platform context, so both fields always come from
        // the same source.
        this.androidContext = wpContext.androidContext;
        activatePlugIns(androidContext);
    }


    @Override
    public GenericAndroidPlatform createPlatform() {
        GenericAndroidPlatform oPlatform = new GenericAndroidPlatform();
        // Initialized with the context stored by init before it is returned.
        oPlatform.initialize(wpContext);
        return oPlatform;
    }

    @Override
    public void createFeatures() {
        loadPluginFeatures();
    }

    @Override
    public boolean canSleep() {
        return true;
    }

    @Override
    public boolean canSearchHousehold() {
        return true;
    }

    @Override
    public boolean isTCommEnabled() {
        return true;
    }
    /**
     * Returns true if TComm is allowed to acquire wake lock and enter doze state.  Override to return false to disallow for specific app.
     */
    @Override
    public boolean tcommWakeupEnabled() {
        return true;
    }

    @Override
    public String gatewayConnectionConfiguration() {
        return "connectionFollowsAccount";
    }

    @Override
    public boolean cloudLocalExplorerEnabled() {
        return true;
    }

    @Override
    public boolean isCloudTransportEnabled(){
        return true;
    }

    @Override
    public boolean mdnsExplorerEnabled() {
        return true;
    }

    @Override
    public Map<String, TInternalCommunicationChannelFactory> createInternalChannels(GenericAndroidPlatform oPlatform) {
        // Object-cache and memory channels are always added first; createInternalPluginChannels
        // may then add more to the same map.
        ConcurrentHashMap<String, TInternalCommunicationChannelFactory> internalChannels = new ConcurrentHashMap<>();

        addInternalChannel(internalChannels, new TWpObjectCacheChannelFactory());

        //Always enable memory queues
        Log.info(TAG, "Added memory channel as internal channel");
        addInternalChannel(internalChannels, new TWpMemoryChannelFactory());

        createInternalPluginChannels(internalChannels);
        return internalChannels;

    }

    @Override
    public Map<String, TExternalCommunicationChannelFactory> createExternalChannels(GenericAndroidPlatform oPlatform) {
        ConcurrentHashMap<String, TExternalCommunicationChannelFactory> externalChannels = new ConcurrentHashMap<>();
        // The socket factory needs the platform's inet connection settings, which is why this
        // method takes oPlatform; the UDP factory needs none.
        addExternalChannel(externalChannels, new TExternalSocketFactory(androidContext, oPlatform.getInetConnectionSettings()));
        addExternalChannel(externalChannels, new TUDPTransportFactory());

        createExternalPluginChannels(externalChannels);
        return externalChannels;
    }


    @Override
    public PlatformManager getNonInitializedPlatformManager() {
        return new PlatformCoreManager();
    }

    /**
     * Only inserts the explorer keyed by its own identifier; a later explorer with the same
     * identifier replaces the earlier one.
     */
    protected void addAndInitializeExplorer(Map<String, Explorer> explorers, Explorer newExplorer){
        explorers.put(newExplorer.getExplorerIdentifier(), newExplorer);
    }

    @Override
    public Map<String, Explorer> createExplorers() {
        Map<String, Explorer> explorers = new HashMap<>();
        addAndInitializeExplorer(explorers, new JmdnsExplorer(androidContext));

        // Reads external channels from the global PlatformManager, not from a map built here, so
        // they must already be registered there; a channel for which
        // IncomingConnectionExplorer.create returns null gets no explorer.
        for (TExternalCommunicationChannelFactory exCCFactory : PlatformManager.getPlatformManager().getAllExternalChannels()) {
            IncomingConnectionExplorer exp = IncomingConnectionExplorer.create(exCCFactory.getCommunicationChannelId());
            if (exp != null) {
                addAndInitializeExplorer(explorers, exp);
            }
        }

        return explorers;
    }

    private void addAndInitializeService(Map<String, DefaultSystemService> services, DefaultSystemService newService){
        // Keyed by the service's sid, and initialized with the Android context only after being
        // stored.
        services.put(newService.getDescription().getSid(), newService);
        newService.initialize(androidContext);
    }

    @Override
    public String getDefaultInternalChannel() {
        return "memory";
    }

    @Override
    public String getBuildDevice() {
        return "AOSP";
    }
}
