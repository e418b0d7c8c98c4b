/*
 * Stand-in for the device metrics client's Android factory (outside code that can't be had here):
 * recorded events are kept in memory and sent nowhere.
 */
package com.amazon.client.metrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AndroidMetricsFactoryImpl implements MetricsFactory {

    private static AndroidMetricsFactoryImpl sInstance;

    private final List<MetricEvent> mRecorded = new ArrayList<MetricEvent>();

    public static synchronized MetricsFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public synchronized void record(MetricEvent event) {
        mRecorded.add(event);
    }
}
