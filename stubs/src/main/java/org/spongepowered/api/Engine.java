/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api;

import org.spongepowered.api.scheduler.Scheduler;

/** A running engine; the events of its lifecycle are typed by it. */
public interface Engine {

    /** Runs tasks on the engine's main thread. */
    Scheduler scheduler();
}
