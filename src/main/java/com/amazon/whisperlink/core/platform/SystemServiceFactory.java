package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.RegistrarService;

/**
 * Plug-in factory that creates a server of additional system services.
 */
public interface SystemServiceFactory {
    /**
     * Returns a server hosting the plug-in's system services, or null if it has none.
     */
    DefaultSystemServiceServer createServices(RegistrarService registrar) throws Exception;
}
