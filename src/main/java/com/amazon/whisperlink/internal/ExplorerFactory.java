package com.amazon.whisperlink.internal;

/**
 * Plug-in factory for explorers, looked up in the platform's PlugInStore.
 */
public interface ExplorerFactory {

    /**
     * @return the explorers of the plug-in, or null when it has none.
     */
    Explorer[] createExplorers();
}
