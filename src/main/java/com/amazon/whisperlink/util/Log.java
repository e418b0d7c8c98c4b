package com.amazon.whisperlink.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's log. Messages are written through android.util.Log; metrics and performance marks
 * go to its LogHandler, which writes them to the debug log.
 */
public final class Log {

    /** Prefix of the metric names recorded when an object-cache transport fails. */
    public static final String CLIENT_TWPOCTRANSPORT_ERROR = "CLIENT_TWPOCTRANSPORT_ERROR_";

    private static final String METRIC_TAG = "WPMetric";

    /** Receives metrics and performance marks. */
    public interface LogHandler {

        enum Metrics {
            COUNTER, RECORD, START_TIMER, STOP_TIMER, REMOVE_TIMER, ADD_TIMER
        }

        enum PerfIndicator {
            START, END
        }

        /** Buffers the metrics of one operation until they are recorded together. */
        final class MetricEventHolder {
            private final List<Object[]> events = new ArrayList<Object[]>();

            synchronized void add(String name, Metrics kind, double value) {
                events.add(new Object[] {name, kind, value});
            }

            synchronized List<Object[]> drain() {
                List<Object[]> drained = new ArrayList<Object[]>(events);
                events.clear();
                return drained;
            }
        }

        void metric(String name, Metrics kind, double value);

        void perf(String tag, String name, String description, PerfIndicator indicator);
    }

    private static final LogHandler handler = new LogHandler() {
        @Override
        public void metric(String name, Metrics kind, double value) {
            android.util.Log.d(METRIC_TAG, kind + " " + name + "=" + value);
        }

        @Override
        public void perf(String tag, String name, String description, PerfIndicator indicator) {
            android.util.Log.d(tag, description + ": " + name + " " + indicator);
        }
    };

    private Log() {
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, msg, t);
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        android.util.Log.i(tag, msg, t);
    }

    public static void warning(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void warning(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }

    public static LogHandler.MetricEventHolder createMetricEventHolder() {
        return new LogHandler.MetricEventHolder();
    }

    /**
     * Records a metric. Without a holder it goes to the handler at once; with one it is kept until
     * a RECORD metric on that holder hands all kept metrics on.
     */
    public static void metric(LogHandler.MetricEventHolder holder, String name, LogHandler.Metrics kind,
            double value) {
        if (holder == null) {
            if (name != null) {
                handler.metric(name, kind, value);
            }
            return;
        }
        if (kind != LogHandler.Metrics.RECORD) {
            holder.add(name, kind, value);
            return;
        }
        for (Object[] event : holder.drain()) {
            handler.metric((String) event[0], (LogHandler.Metrics) event[1], (Double) event[2]);
        }
        if (name != null) {
            handler.metric(name, kind, value);
        }
    }

    public static void perf(String tag, String name, String description, LogHandler.PerfIndicator indicator) {
        handler.perf(tag, name, description, indicator);
    }
}
