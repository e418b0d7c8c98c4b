/*
 * Maps the wire numbers 0 to 5 to shared constant objects and back. getValue gives the number to
 * write, findByValue turns a received number into a constant, and findByName does the same for an
 * exact constant name. When a condition is added, both lookups must be extended with it or they
 * will return null for it.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Health of the current media on a remote player, sent as an i32. The constructor is private,
 * so these six constants are the only instances and compare by identity.
 */
public class SimplePlayerCondition implements TEnum, Serializable {

    public static final SimplePlayerCondition GOOD = new SimplePlayerCondition(0);

    public static final SimplePlayerCondition WARN_CONTENT = new SimplePlayerCondition(1);

    public static final SimplePlayerCondition WARN_BANDWIDTH = new SimplePlayerCondition(2);

    public static final SimplePlayerCondition ERROR_CONTENT = new SimplePlayerCondition(3);

    public static final SimplePlayerCondition ERROR_CHANNEL = new SimplePlayerCondition(4);

    public static final SimplePlayerCondition ERROR_UNKNOWN = new SimplePlayerCondition(5);

    /**
     * The number written on the wire for this constant. It is final, so a constant's code never
     * changes after class loading.
     */
    private final int value;

    private SimplePlayerCondition(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * An unlisted value gives null; callers treat that as GOOD.
     */
    public static SimplePlayerCondition findByValue(final int value) {
        // Example: findByValue(4) returns ERROR_CHANNEL, while 6 or -1 falls to default.
        switch (value) {
            case 0:
                return GOOD;
            case 1:
                return WARN_CONTENT;
            case 2:
                return WARN_BANDWIDTH;
            case 3:
                return ERROR_CONTENT;
            case 4:
                return ERROR_CHANNEL;
            case 5:
                return ERROR_UNKNOWN;
            default:
                return null;
        }
    }

    public static SimplePlayerCondition findByName(final String name) {
        // String.equals matches exactly and case-sensitively, so "good" or a null name gives null
        // rather than GOOD.
        if ("GOOD".equals(name)) {
            return GOOD;
        }
        if ("WARN_CONTENT".equals(name)) {
            return WARN_CONTENT;
        }
        if ("WARN_BANDWIDTH".equals(name)) {
            return WARN_BANDWIDTH;
        }
        if ("ERROR_CONTENT".equals(name)) {
            return ERROR_CONTENT;
        }
        if ("ERROR_CHANNEL".equals(name)) {
            return ERROR_CHANNEL;
        }
        if ("ERROR_UNKNOWN".equals(name)) {
            return ERROR_UNKNOWN;
        }

        return null;
    }
}
