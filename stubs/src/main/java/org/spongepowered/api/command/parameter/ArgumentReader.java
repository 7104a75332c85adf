/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.command.parameter;

public interface ArgumentReader {

    /** The input not read yet. */
    String remaining();

    interface Mutable extends ArgumentReader {
    }
}
