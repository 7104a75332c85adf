/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.event;

import org.spongepowered.plugin.PluginContainer;

public interface EventManager {

    /** Registers every {@link Listener} method of the object. */
    EventManager registerListeners(PluginContainer plugin, Object listener);
}
