package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide map from a data provider's service id to the data exporter registered for it.
 */
public class RegistrarStore {
    private static final String TAG = "RegistrarStore";
    private static final RegistrarStore INSTANCE = new RegistrarStore();

    private final Map<String, Description> dataExporters = new ConcurrentHashMap<String, Description>();

    private RegistrarStore() {
    }

    public static RegistrarStore getRegistrarStore() {
        return INSTANCE;
    }

    /**
     * Registers the exporter for each of the given services, replacing any earlier one.
     */
    public void associateDataExporter(Description dataExporter, List<String> supportedServices) {
        if (dataExporter == null || supportedServices == null) {
            return;
        }
        for (String sid : supportedServices) {
            if (sid != null) {
                Log.debug(TAG, "data exporter " + dataExporter.getSid() + " for " + sid);
                dataExporters.put(sid, dataExporter);
            }
        }
    }

    /**
     * Removes the exporter from every service it was registered for.
     */
    public void removeDataExporter(Description dataExporter) {
        if (dataExporter == null) {
            return;
        }
        Iterator<Map.Entry<String, Description>> iter = dataExporters.entrySet().iterator();
        while (iter.hasNext()) {
            Description exporter = iter.next().getValue();
            if (exporter.getSid() != null && exporter.getSid().equals(dataExporter.getSid())) {
                iter.remove();
            }
        }
    }

    /**
     * @return the exporter registered for the data provider, or null.
     */
    public Description getDataExporterFor(String dataProvider) {
        if (dataProvider == null) {
            return null;
        }
        return dataExporters.get(dataProvider);
    }
}
