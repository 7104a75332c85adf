/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.util;

public enum Tristate {
    TRUE,
    FALSE,
    UNDEFINED;

    public boolean asBoolean() {
        return this == TRUE;
    }
}
