/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api;

import org.spongepowered.plugin.PluginContainer;

public interface Platform {

    MinecraftVersion minecraftVersion();

    PluginContainer container(Component component);

    enum Component {
        GAME,
        API,
        IMPLEMENTATION
    }
}
