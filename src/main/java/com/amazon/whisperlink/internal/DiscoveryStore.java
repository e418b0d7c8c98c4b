package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryBuffer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Known devices and their services, one {@link DeviceServicesRecord} per device uuid (the local
 * device included).
 * <p>
 * The services hash: SHA-256 over the Thrift binary encoding of a device's public services sorted
 * by sid, written as the first {@value #SERVICES_HASH_LENGTH} lower-case hex characters. A device
 * announces the hash of its own services ({@link #getLocalSnapshotHash()}, in the mDNS name and in
 * the connection header); a peer that already holds services under that hash (recorded by
 * {@link #addToHashServiceMap(String, List)} after each exchange) need not ask for them again.
 */
public class DiscoveryStore {
    private static final String TAG = "DiscoveryStore";
    public static final int SERVICES_HASH_LENGTH = 8;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Services hash to the (sorted) services it stands for. */
    private static final Map<String, List<Description>> hashServiceMap = new HashMap<String, List<Description>>();
    /** Device uuid to the hash last recorded for it. */
    private static final Map<String, String> uuidHashMap = new HashMap<String, String>();

    private static final Comparator<Description> SID_ORDER = new Comparator<Description>() {
        @Override
        public int compare(Description a, Description b) {
            String sa = a == null ? null : a.getSid();
            String sb = b == null ? null : b.getSid();
            if (sa == null) {
                return sb == null ? 0 : -1;
            }
            if (sb == null) {
                return 1;
            }
            return sa.compareTo(sb);
        }
    };

    private final Map<String, DeviceServicesRecord> records = new HashMap<String, DeviceServicesRecord>();

    public DiscoveryStore() {
    }

    /**
     * @return true if the device is new, newly found by this explorer, or changed.
     */
    public synchronized boolean addOrUpdateDevice(Explorer explorer, Device device) {
        String uuid = device.getUuid();
        DeviceServicesRecord record = records.get(uuid);
        if (record == null) {
            record = new DeviceServicesRecord(device);
            records.put(uuid, record);
        }
        return record.updateDevice(explorer, device);
    }

    /**
     * Adds the service to the device's record, creating the record for an unknown device.
     *
     * @return true if the service is new or changed.
     */
    public synchronized boolean addOrUpdateService(Description description, Device device) {
        String uuid = device.getUuid();
        DeviceServicesRecord record = records.get(uuid);
        if (record == null) {
            records.put(uuid, new DeviceServicesRecord(device, description));
            return true;
        }
        return record.updateService(description);
    }

    /**
     * Marks the device as no longer found by the explorer; the record itself is kept.
     *
     * @return true if the explorer had the device enabled.
     */
    public synchronized boolean removeDevice(Explorer explorer, Device device) {
        DeviceServicesRecord record = records.get(device.getUuid());
        if (record == null) {
            return false;
        }
        return record.removeDevice(explorer);
    }

    public synchronized boolean removeService(String uuid, String sid) {
        DeviceServicesRecord record = records.get(uuid);
        if (record == null) {
            return false;
        }
        return record.removeService(sid);
    }

    /**
     * @return the device, or null if unknown (or, with enabledOnly, not reachable).
     */
    public synchronized Device getDevice(String uuid, boolean enabledOnly) {
        DeviceServicesRecord record = uuid == null ? null : records.get(uuid);
        if (record == null) {
            return null;
        }
        return record.getDevice(enabledOnly);
    }

    public synchronized List<Device> getDevices(boolean enabledOnly) {
        List<Device> devices = new ArrayList<Device>(records.size());
        for (DeviceServicesRecord record : records.values()) {
            Device device = record.getDevice(enabledOnly);
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * @return the device with the routes of its disabled transports, or null if unknown.
     */
    public synchronized Device getDisabledDevice(String uuid) {
        DeviceServicesRecord record = uuid == null ? null : records.get(uuid);
        if (record == null) {
            return null;
        }
        return record.getDisabledDevice();
    }

    /**
     * @return a new list of the device's services; empty for an unknown device.
     */
    public synchronized List<Description> getServices(String uuid) {
        DeviceServicesRecord record = uuid == null ? null : records.get(uuid);
        if (record == null) {
            return new ArrayList<Description>();
        }
        return record.getServices();
    }

    /**
     * @return the service if the device is known and enabled, else null.
     */
    public synchronized Description getEnabledService(String uuid, String sid) {
        DeviceServicesRecord record = uuid == null ? null : records.get(uuid);
        if (record == null) {
            return null;
        }
        return record.getService(true, sid);
    }

    /**
     * @return the public services of the local device, sorted by sid.
     */
    public synchronized List<Description> getPublicServicesOnLocalDevice() {
        DeviceServicesRecord record = records.get(WhisperLinkUtil.getLocalDeviceUUID());
        List<Description> services = record == null ? new ArrayList<Description>() : record.getPublicServices(true);
        sortServices(services);
        return services;
    }

    /**
     * @param sid service to look for; null or empty means any device.
     * @param enabled true for reachable devices, false for unreachable ones.
     */
    public synchronized List<Device> getDevicesWithExposedService(String sid, boolean enabled) {
        List<Device> devices = new ArrayList<Device>();
        for (DeviceServicesRecord record : records.values()) {
            if (record.isEnabled() != enabled) {
                continue;
            }
            Device device = record.getDevice(enabled);
            if (device == null) {
                continue;
            }
            if (StringUtil.isEmpty(sid) || WhisperLinkUtil.containsService(getExposedServices(record, device), sid)) {
                devices.add(device);
            }
        }
        return devices;
    }

    public synchronized List<DeviceServices> getAllDeviceServices() {
        List<DeviceServices> result = new ArrayList<DeviceServices>(records.size());
        for (DeviceServicesRecord record : records.values()) {
            result.add(new DeviceServices(record.getDevice(false), record.getServices()));
        }
        return result;
    }

    /**
     * @return every reachable device with the services visible to this device.
     */
    public synchronized List<DeviceServices> getAllExposedDeviceServices() {
        List<DeviceServices> result = new ArrayList<DeviceServices>(records.size());
        for (DeviceServicesRecord record : records.values()) {
            Device device = record.getDevice(true);
            if (device != null) {
                result.add(new DeviceServices(device, getExposedServices(record, device)));
            }
        }
        return result;
    }

    /**
     * @return every device with the routes of all explorers that found it, keyed by explorer id.
     */
    public synchronized List<DeviceServices> getDevicesAndAllExplorerRoutes() {
        List<DeviceServices> result = new ArrayList<DeviceServices>(records.size());
        for (DeviceServicesRecord record : records.values()) {
            result.add(new DeviceServices(record.getDeviceAndAllExplorerRoutes(), record.getServices()));
        }
        return result;
    }

    /**
     * Forgets every device but the local one.
     */
    public synchronized void clearExternalDevices() {
        String localUuid = WhisperLinkUtil.getLocalDeviceUUID();
        Iterator<Map.Entry<String, DeviceServicesRecord>> iter = records.entrySet().iterator();
        while (iter.hasNext()) {
            if (!iter.next().getKey().equals(localUuid)) {
                iter.remove();
            }
        }
    }

    public boolean hasHash(String servicesHash) {
        synchronized (hashServiceMap) {
            return servicesHash != null && hashServiceMap.containsKey(servicesHash);
        }
    }

    /**
     * @return a new list of the services recorded under the hash, sorted by sid; empty if none.
     */
    public List<Description> getServicesByHash(String servicesHash) {
        synchronized (hashServiceMap) {
            List<Description> services = servicesHash == null ? null : hashServiceMap.get(servicesHash);
            return services == null ? new ArrayList<Description>() : new ArrayList<Description>(services);
        }
    }

    /**
     * @return the services hash of the local device's public services.
     */
    public String getLocalSnapshotHash() {
        return computeServicesHash(getPublicServicesOnLocalDevice());
    }

    /**
     * Records the services a device sent under their hash, replacing what was recorded for it.
     */
    public static void addToHashServiceMap(String uuid, List<Description> services) {
        if (services == null) {
            return;
        }
        List<Description> sorted = new ArrayList<Description>(services);
        sortServices(sorted);
        String hash = computeServicesHash(sorted);
        synchronized (hashServiceMap) {
            String previous = uuid == null ? null : uuidHashMap.put(uuid, hash);
            if (previous != null && !previous.equals(hash) && !uuidHashMap.containsValue(previous)) {
                hashServiceMap.remove(previous);
            }
            hashServiceMap.put(hash, sorted);
        }
        Log.debug(TAG, "services of " + uuid + " recorded under hash " + hash);
    }

    /**
     * Sorts in place by sid.
     */
    public static void sortServices(List<Description> services) {
        if (services != null) {
            Collections.sort(services, SID_ORDER);
        }
    }

    /**
     * @return the services the local device may see on the given remote device, going by the
     *         device's account hint.
     */
    public static List<Description> getExposedServices(List<Description> services, Device device) {
        List<Description> exposed = new ArrayList<Description>();
        if (services == null) {
            return exposed;
        }
        int authLevel = WhisperLinkUtil.getHintedAuthLevel(device);
        for (Description service : services) {
            if (WhisperLinkUtil.isServiceWithinAccessLevel(service, authLevel)) {
                exposed.add(service);
            }
        }
        return exposed;
    }

    private static List<Description> getExposedServices(DeviceServicesRecord record, Device device) {
        if (WhisperLinkUtil.isLocalDevice(device)) {
            return record.getServices();
        }
        return getExposedServices(record.getServices(), device);
    }

    /**
     * @param services sorted by sid.
     */
    static String computeServicesHash(List<Description> services) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Description service : services) {
                TMemoryBuffer buffer = new TMemoryBuffer(256);
                try {
                    service.write(new TBinaryProtocol(buffer));
                    digest.update(buffer.getArray(), 0, buffer.length());
                } catch (TException e) {
                    Log.warning(TAG, "Could not encode service " + service.getSid() + " for the hash", e);
                    digest.update(String.valueOf(service.getSid()).getBytes("UTF-8"));
                }
            }
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder(SERVICES_HASH_LENGTH);
            for (int i = 0; sb.length() < SERVICES_HASH_LENGTH; i++) {
                sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
            }
            return sb.substring(0, SERVICES_HASH_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not available", e);
        }
    }
}
