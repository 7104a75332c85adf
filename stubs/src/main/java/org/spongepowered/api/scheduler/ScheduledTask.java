/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.scheduler;

public interface ScheduledTask {

    /** Stops further runs; false when it was already cancelled. */
    boolean cancel();
}
