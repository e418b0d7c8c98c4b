/*
 * Stand-in for the device metrics client's event (outside code that can't be had here): it keeps
 * its counters in memory and sends nothing.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {

    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void addCounter(String name, double value) {
        Double old = mCounters.get(name);
        mCounters.put(name, old == null ? value : old + value);
    }
}
