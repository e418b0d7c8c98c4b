/*
 * Maps the failure codes 0 to 2 to shared constant objects and back, in the same way as the player
 * condition codes. getValue gives the number, and findByValue and findByName look a constant up by
 * number or by exact name.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Kind of failure carried by SimplePlayerException, sent as an i32. ILLEGAL_ARGUMENT and
 * ILLEGAL_STATE stand for the player's IllegalArgumentException and IllegalStateException.
 */
public class SimplePlayerError implements TEnum, Serializable {

    public static final SimplePlayerError UNKNOWN = new SimplePlayerError(0);

    public static final SimplePlayerError ILLEGAL_ARGUMENT = new SimplePlayerError(1);

    public static final SimplePlayerError ILLEGAL_STATE = new SimplePlayerError(2);

    private final int value;

    private SimplePlayerError(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * An unlisted value gives null.
     */
    public static SimplePlayerError findByValue(final int value) {
        // Example: findByValue(2) gives ILLEGAL_STATE. Code 3 or a negative code gives null, not
        // UNKNOWN, so callers must handle null apart from code 0.
        switch (value) {
            case 0:
                return UNKNOWN;
            case 1:
                return ILLEGAL_ARGUMENT;
            case 2:
                return ILLEGAL_STATE;
            default:
                return null;
        }
    }

    public static SimplePlayerError findByName(final String name) {
        // Names compare case-sensitively, so null or "unknown" returns null.
        if ("UNKNOWN".equals(name)) {
            return UNKNOWN;
        }
        if ("ILLEGAL_ARGUMENT".equals(name)) {
            return ILLEGAL_ARGUMENT;
        }
        if ("ILLEGAL_STATE".equals(name)) {
            return ILLEGAL_STATE;
        }

        return null;
    }
}
