package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Types a device can announce in Device.deviceType. 0, the value of a Device whose type was never
 * set, is not a listed type. The constructor is private, so the constants are the only instances.
 */
public class DeviceType implements TEnum, Serializable {

    public static final DeviceType WHISPERCAST_DISPLAY = new DeviceType(1);

    private final int value;

    private DeviceType(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Any unlisted value gives null.
     */
    public static DeviceType findByValue(final int value) {
        switch (value) {
            case 1:
                return WHISPERCAST_DISPLAY;
            default:
                return null;
        }
    }

    /**
     * Exact, case-sensitive match on the constant name. Null or unknown names give null.
     */
    public static DeviceType findByName(final String name) {
        if ("WHISPERCAST_DISPLAY".equals(name)) {
            return WHISPERCAST_DISPLAY;
        }

        return null;
    }
}
