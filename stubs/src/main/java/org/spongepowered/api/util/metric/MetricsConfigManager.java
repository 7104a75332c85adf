/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.util.metric;

import org.spongepowered.api.util.Tristate;
import org.spongepowered.plugin.PluginContainer;

public interface MetricsConfigManager {

    /** Whether the server owner lets the plugin send metrics. */
    Tristate effectiveCollectionState(PluginContainer container);
}
