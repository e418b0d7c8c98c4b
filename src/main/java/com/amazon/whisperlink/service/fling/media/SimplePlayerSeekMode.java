package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * How a seek position is read: ABSOLUTE from the start of the media, RELATIVE from the
 * current position. Sent as an i32.
 */
public class SimplePlayerSeekMode implements TEnum, Serializable {

    public static final SimplePlayerSeekMode ABSOLUTE = new SimplePlayerSeekMode(0);

    public static final SimplePlayerSeekMode RELATIVE = new SimplePlayerSeekMode(1);

    private final int value;

    private SimplePlayerSeekMode(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * An unlisted value gives null; the receiver seeks relative then.
     */
    public static SimplePlayerSeekMode findByValue(final int value) {
        switch (value) {
            case 0:
                return ABSOLUTE;
            case 1:
                return RELATIVE;
            default:
                return null;
        }
    }

    /**
     * Exact, case-sensitive match on the constant name. Null or unknown names give null.
     */
    public static SimplePlayerSeekMode findByName(final String name) {
        if ("ABSOLUTE".equals(name)) {
            return ABSOLUTE;
        }
        if ("RELATIVE".equals(name)) {
            return RELATIVE;
        }

        return null;
    }
}
