/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.command;

public interface CommandCompletion {

    String completion();

    static CommandCompletion of(final String completion) {
        return () -> completion;
    }
}
