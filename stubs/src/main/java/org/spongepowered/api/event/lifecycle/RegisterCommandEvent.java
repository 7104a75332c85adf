/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.event.lifecycle;

import org.spongepowered.api.event.Event;
import org.spongepowered.plugin.PluginContainer;

public interface RegisterCommandEvent<C> extends Event {

    void register(PluginContainer container, C command, String alias, String... aliases);
}
