package com.amazon.whisperplay.discovery;

import java.util.Iterator;

/**
 * A key of a discovery {@link Filter}. Its name and the string form of its values make up the
 * filter that the platform matches endpoints against (see
 * {@link com.amazon.whisperplay.impl.FilterMatcher}).
 *
 * @param <T> the type of the key's values.
 */
public final class FilterKey<T> {

    /**
     * The id of the service to find (one value). Every filter has it.
     */
    public static final FilterKey<String> SERVICE_ID = new FilterKey<String>("serviceId");

    /**
     * Channel ids the endpoint must be reachable on, e.g. "inet", in order of preference. None
     * means any channel.
     */
    public static final FilterKey<String> CHANNELS = new FilterKey<String>("channels");

    /**
     * Only devices registered to the same account as this device (default false).
     */
    public static final FilterKey<Boolean> SAME_ACCOUNT = new FilterKey<Boolean>("sameAccount");

    /**
     * Only devices of the same household as this device (default false).
     */
    public static final FilterKey<Boolean> SAME_HOUSEHOLD = new FilterKey<Boolean>("sameHousehold");

    /**
     * A search of fixed duration, reported complete through refreshComplete and repeatable
     * through refresh (default false: a continuous search).
     */
    public static final FilterKey<Boolean> TIMED_SEARCH = new FilterKey<Boolean>("timedSearch");

    /**
     * Transport ids, e.g. "inet", on which to run an active search.
     */
    public static final FilterKey<String> ACTIVE_TRANSPORTS = new FilterKey<String>("activeTransports");

    /**
     * Only the active searches of this filter run, no passive search of all accounts (default
     * false).
     */
    public static final FilterKey<Boolean> ACTIVE_SEARCH_ONLY = new FilterKey<Boolean>("activeSearchOnly");

    /**
     * Separates the values of one key in its string form.
     */
    public static final String VALUE_SEPARATOR = ",";

    private final String name;

    private FilterKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the values joined by {@link #VALUE_SEPARATOR}, in iteration order.
     */
    public String valueToString(Iterable<? extends T> value) {
        StringBuilder builder = new StringBuilder();
        if (value != null) {
            Iterator<? extends T> iter = value.iterator();
            while (iter.hasNext()) {
                builder.append(iter.next());
                if (iter.hasNext()) {
                    builder.append(VALUE_SEPARATOR);
                }
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return name;
    }
}
