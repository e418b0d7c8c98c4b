package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;

/**
 * What a WhisperLink mDNS service instance name says: the device uuid, the advertised service id,
 * the device's services hash and its announcement sequence (see {@link AndroidMdnsUtil} for the
 * name syntax), plus how far this explorer got in processing it.
 */
public class AndroidMdnsRecord {

    /**
     * What processing a resolved record needs.
     */
    public static enum ResolveState {
        /** The services must be fetched from the device (DeviceManager exchange). */
        NEED_CONNECT,
        /** The services are known under the record's hash; no connection needed. */
        NEED_RESOLVE,
        /** Processed. */
        COMPLETED
    }

    private final String serviceName;
    private final String uuid;
    private final String sid;
    private final String hash;
    private final int sequence;
    private volatile ResolveState resolveState;
    private volatile boolean completed = false;

    AndroidMdnsRecord(String serviceName, String uuid, String sid, String hash, int sequence) {
        this.serviceName = serviceName;
        this.uuid = uuid;
        this.sid = sid;
        this.hash = hash;
        this.sequence = sequence;
    }

    /**
     * @return the record for a service instance name, or null if the name is not one of ours.
     */
    public static AndroidMdnsRecord getInstance(String serviceName) {
        String[] parts = AndroidMdnsUtil.parseServiceName(serviceName);
        if (parts == null) {
            return null;
        }
        try {
            return new AndroidMdnsRecord(serviceName, parts[0], parts[3], parts[1], Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the full instance name as seen on the network.
     */
    public String getServiceName() {
        return serviceName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSid() {
        return sid;
    }

    public String getHash() {
        return hash;
    }

    public int getSequence() {
        return sequence;
    }

    public ResolveState getResolveState() {
        return resolveState;
    }

    public void setResolveState(ResolveState resolveState) {
        this.resolveState = resolveState;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public String toString() {
        return "AndroidMdnsRecord[name=" + serviceName + ", state=" + resolveState + ", completed=" + completed + "]";
    }
}
