package com.amazon.whisperlink.core.android.explorers;

import java.util.HashMap;
import java.util.Map;

/**
 * The mDNS records seen by the explorer, keyed by service instance name.
 */
public class AndroidMdnsStore {
    private final Map<String, AndroidMdnsRecord> records = new HashMap<String, AndroidMdnsRecord>();

    public AndroidMdnsStore() {
    }

    /**
     * @return the record of the instance name, or null.
     */
    public synchronized AndroidMdnsRecord getRecord(String serviceName) {
        return serviceName == null ? null : records.get(serviceName);
    }

    public synchronized void addRecord(AndroidMdnsRecord record) {
        records.put(record.getServiceName(), record);
    }

    /**
     * @return the stored record for the same service of the same device (its hash or sequence may
     *         differ), or null.
     */
    public synchronized AndroidMdnsRecord getMatchingRecord(AndroidMdnsRecord newRecord) {
        AndroidMdnsRecord sameName = records.get(newRecord.getServiceName());
        if (sameName != null) {
            return sameName;
        }
        for (AndroidMdnsRecord record : records.values()) {
            if (record.getUuid().equals(newRecord.getUuid()) && record.getSid().equals(newRecord.getSid())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Replaces the old record by the new one (the very object given).
     */
    public synchronized void updateMatchingRecord(AndroidMdnsRecord oldRecord, AndroidMdnsRecord newRecord) {
        if (oldRecord != null) {
            records.remove(oldRecord.getServiceName());
        }
        records.put(newRecord.getServiceName(), newRecord);
    }

    public synchronized void clear() {
        records.clear();
    }
}
