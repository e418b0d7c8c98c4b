package com.amazon.whisperlink.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member whose visibility is wider than its callers need, so that tests can reach it. */
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}
