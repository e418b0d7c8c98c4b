package com.amazon.whisperlink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotations that document how a class or field is shared between threads. */
public final class Concurrency {

    private Concurrency() {
    }

    /** The field is read and written only while holding the named lock. */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface GuardedBy {
        String value();
    }

    /** Instances may be used from several threads at once. */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.TYPE)
    public @interface ThreadSafe {
    }
}
