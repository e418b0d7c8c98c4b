/*
 * Stand-in for the device metrics client (outside code that can't be had here): it records events
 * in memory and sends nothing.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {

    MetricEvent createConcurrentMetricEvent(String program, String source);

    void record(MetricEvent event);
}
