package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

/**
 * A service an application declared (and that the registrar announces) but that runs only once
 * it is launched.
 */
public interface LazyStartableServiceDescription extends LazyStartable {

    /**
     * @return a copy of the declared description of the service.
     */
    Description getDescription();
}
