package com.amazon.whisperlink.util;

import org.apache.thrift.TEnum;

/**
 * Tests Thrift enum values used as bits of an int bit field (Flags, Security, AccessLevel).
 */
public final class ThriftEnumBitFieldUtil {

    private ThriftEnumBitFieldUtil() {
    }

    /**
     * True when the bit field holds the value's bits. A value of 0 (e.g. AccessLevel.ALL,
     * Flags.EMPTY_FLAGS) has no bits, so it is contained only in an empty bit field.
     */
    public static boolean contains(int bitField, TEnum value) {
        int bits = value.getValue();
        if (bits == 0) {
            return bitField == 0;
        }
        return (bitField & bits) == bits;
    }
}
