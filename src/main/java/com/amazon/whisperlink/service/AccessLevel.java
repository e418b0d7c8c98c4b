package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Access level bits of a service description. ALL (0) sets no bit: the service is advertised to
 * everyone. HIDDEN, LOCAL and AMAZON are single bits that combine; for example 3 (HIDDEN | LOCAL)
 * is a service that is neither advertised nor reachable from other devices. The constructor is
 * private, so these four constants are the only instances and compare by identity.
 */
public class AccessLevel implements TEnum, Serializable {

    public static final AccessLevel ALL = new AccessLevel(0);

    public static final AccessLevel HIDDEN = new AccessLevel(1);

    public static final AccessLevel LOCAL = new AccessLevel(2);

    public static final AccessLevel AMAZON = new AccessLevel(4);

    private final int value;

    private AccessLevel(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Resolves one value at a time. A combined mask such as 3 (1 | 2), or any unlisted value,
     * gives null.
     */
    public static AccessLevel findByValue(final int value) {
        switch (value) {
            case 0:
                return ALL;
            case 1:
                return HIDDEN;
            case 2:
                return LOCAL;
            case 4:
                return AMAZON;
            default:
                return null;
        }
    }

    /**
     * Exact, case-sensitive match on the constant name. Null or unknown names give null.
     */
    public static AccessLevel findByName(final String name) {
        if ("ALL".equals(name)) {
            return ALL;
        }
        if ("HIDDEN".equals(name)) {
            return HIDDEN;
        }
        if ("LOCAL".equals(name)) {
            return LOCAL;
        }
        if ("AMAZON".equals(name)) {
            return AMAZON;
        }

        return null;
    }
}
