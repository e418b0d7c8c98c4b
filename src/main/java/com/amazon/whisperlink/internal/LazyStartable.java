package com.amazon.whisperlink.internal;

/**
 * An installed service or app that is not running and can be launched on demand.
 */
public interface LazyStartable {

    /**
     * @return the id the startable is known by (a service id or a DIAL app id).
     */
    String getId();

    /**
     * @return the id of the application (package) that hosts it.
     */
    String getApplicationId();

    /**
     * Launches it. The registrar then waits until the service registers itself.
     */
    void startService();
}
