package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;

/**
 * The passive explorer of one external channel: devices that connect to this device over the
 * channel are reported under it (see DiscoveryManager.deviceFoundFromConnection). It advertises
 * nothing and searches for nothing.
 */
public class IncomingConnectionExplorer implements Explorer {
    private static final String TAG = "IncomingConnectionExplorer";
    private static final String EXPLORER_ID_PREFIX = "incoming_";

    private final String channelId;
    private DescriptionProvider provider;

    private IncomingConnectionExplorer(String channelId) {
        this.channelId = channelId;
    }

    /**
     * @param channelId id of an external channel, e.g. "inet".
     * @return the explorer for connections arriving on the channel, or null for an empty id.
     */
    public static IncomingConnectionExplorer create(String channelId) {
        if (StringUtil.isEmpty(channelId)) {
            return null;
        }
        return new IncomingConnectionExplorer(channelId);
    }

    /**
     * @return "incoming_" followed by the channel id, e.g. "incoming_inet".
     */
    @Override
    public String getExplorerIdentifier() {
        return EXPLORER_ID_PREFIX + channelId;
    }

    @Override
    public String getTransportIdentifier() {
        return channelId;
    }

    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate update) throws NotSupportedException {
        Log.debug(TAG, "start " + getExplorerIdentifier());
        this.provider = provider;
    }

    @Override
    public synchronized void stop(boolean internalRestart) {
        Log.debug(TAG, "stop " + getExplorerIdentifier());
        this.provider = null;
    }

    /**
     * Nothing to look for: complete at once.
     */
    @Override
    public void search(boolean filterByLocalAccount) {
        DescriptionProvider p = getProvider();
        if (p != null) {
            p.searchComplete(this);
        }
    }

    @Override
    public void stopSearch() {
    }

    /**
     * Connections are accepted whenever the channel is up: complete at once.
     */
    @Override
    public void makeDiscoverable() {
        DescriptionProvider p = getProvider();
        if (p != null) {
            p.discoverableComplete(this);
        }
    }

    @Override
    public void stopDiscoverable() {
    }

    @Override
    public void clearDiscoveredCache() {
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate update, boolean addRecords) {
    }

    @Override
    public void addDiscoveryRecord(Description description) {
    }

    @Override
    public void removeDiscoveryRecord(Description description) {
    }

    @Override
    public void onNetworkEvent(NetworkStateSnapshot snapshot) {
    }

    @Override
    public void uuidLost(String uuid) {
    }

    @Override
    public void clearCacheForDiscoveryManager2() {
    }

    private synchronized DescriptionProvider getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        return getExplorerIdentifier();
    }
}
