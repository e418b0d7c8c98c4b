/*
 * Integer-backed flag values in Thrift's TEnum style. The private constructor makes the six
 * constants the only instances built here, and the two lookups map a wire integer or an exact name
 * back to one of them.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class Flags implements TEnum, Serializable {

    public static final Flags EMPTY_FLAGS = new Flags(0);

    public static final Flags REQUIRE_DEVICE_CONN_INFO = new Flags(1);

    public static final Flags REQUIRE_DEVICE = new Flags(2);

    public static final Flags CONNECTABLE_WHILE_SLEEPING = new Flags(4);

    public static final Flags REQUIRE_SYMMETRIC_DISCOVERY = new Flags(8);

    public static final Flags HIGH_BANDWIDTH = new Flags(16);

    private final int value;

    private Flags(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Matches only a value equal to a single constant: a combined value such as 3 (1 plus 2)
     * returns null, as does any other unlisted number.
     */
    public static Flags findByValue(final int value) {
        switch (value) {
            case 0:
                return EMPTY_FLAGS;
            case 1:
                return REQUIRE_DEVICE_CONN_INFO;
            case 2:
                return REQUIRE_DEVICE;
            case 4:
                return CONNECTABLE_WHILE_SLEEPING;
            case 8:
                return REQUIRE_SYMMETRIC_DISCOVERY;
            case 16:
                return HIGH_BANDWIDTH;
            default:
                return null;
        }
    }

    /**
     * Names match exactly and case-sensitively; an unknown name or null returns null, since each
     * constant string's equals is false for null.
     */
    public static Flags findByName(final String name) {
        if ("EMPTY_FLAGS".equals(name)) {
            return EMPTY_FLAGS;
        }
        if ("REQUIRE_DEVICE_CONN_INFO".equals(name)) {
            return REQUIRE_DEVICE_CONN_INFO;
        }
        if ("REQUIRE_DEVICE".equals(name)) {
            return REQUIRE_DEVICE;
        }
        if ("CONNECTABLE_WHILE_SLEEPING".equals(name)) {
            return CONNECTABLE_WHILE_SLEEPING;
        }
        if ("REQUIRE_SYMMETRIC_DISCOVERY".equals(name)) {
            return REQUIRE_SYMMETRIC_DISCOVERY;
        }
        if ("HIGH_BANDWIDTH".equals(name)) {
            return HIGH_BANDWIDTH;
        }

        return null;
    }
}
