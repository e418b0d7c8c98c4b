/*
 * Integer-backed security levels in Thrift's TEnum style. The private constructor makes the six
 * constants the only instances built here, and the lookups convert a wire integer or an exact name
 * back into one of them.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class Security implements TEnum, Serializable {

    public static final Security NO_ENCRYPTION = new Security(0);

    public static final Security EXTERNAL_ENCRYPTION = new Security(1);

    public static final Security SERVICE_ENCRYPTION = new Security(2);

    public static final Security INTERNAL_ENCRYPTION = new Security(4);

    public static final Security AUTHENTICATED = new Security(8);

    /**
     * 9 is the sum of AUTHENTICATED (8) and EXTERNAL_ENCRYPTION (1), and it is the only combined
     * value given its own constant.
     */
    public static final Security AUTHENTICATED_EXTERNAL_ENCRYPTION = new Security(9);

    private final int value;

    private Security(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Only the six listed values resolve; any other sum, such as 3 or 10, returns null rather than
     * a combination.
     */
    public static Security findByValue(final int value) {
        switch (value) {
            case 0:
                return NO_ENCRYPTION;
            case 1:
                return EXTERNAL_ENCRYPTION;
            case 2:
                return SERVICE_ENCRYPTION;
            case 4:
                return INTERNAL_ENCRYPTION;
            case 8:
                return AUTHENTICATED;
            case 9:
                return AUTHENTICATED_EXTERNAL_ENCRYPTION;
            default:
                return null;
        }
    }

    /**
     * Exact, case-sensitive name match; an unknown name or null returns null.
     */
    public static Security findByName(final String name) {
        if ("NO_ENCRYPTION".equals(name)) {
            return NO_ENCRYPTION;
        }
        if ("EXTERNAL_ENCRYPTION".equals(name)) {
            return EXTERNAL_ENCRYPTION;
        }
        if ("SERVICE_ENCRYPTION".equals(name)) {
            return SERVICE_ENCRYPTION;
        }
        if ("INTERNAL_ENCRYPTION".equals(name)) {
            return INTERNAL_ENCRYPTION;
        }
        if ("AUTHENTICATED".equals(name)) {
            return AUTHENTICATED;
        }
        if ("AUTHENTICATED_EXTERNAL_ENCRYPTION".equals(name)) {
            return AUTHENTICATED_EXTERNAL_ENCRYPTION;
        }

        return null;
    }
}
