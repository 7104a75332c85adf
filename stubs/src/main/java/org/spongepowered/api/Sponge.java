/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api;

import org.spongepowered.api.event.EventManager;
import org.spongepowered.api.scheduler.Scheduler;
import org.spongepowered.api.util.metric.MetricsConfigManager;

/** Static access to the running game; the host installs it with {@link #setGame(Game)}. */
public final class Sponge {

    private static volatile Game game;

    private Sponge() {
    }

    public static void setGame(final Game running) {
        game = running;
    }

    public static Game game() {
        if (game == null) {
            throw new IllegalStateException("Sponge has not been initialized");
        }
        return game;
    }

    public static Server server() {
        return game().server();
    }

    public static Platform platform() {
        return game().platform();
    }

    public static EventManager eventManager() {
        return game().eventManager();
    }

    public static Scheduler asyncScheduler() {
        return game().asyncScheduler();
    }

    public static MetricsConfigManager metricsConfigManager() {
        return game().metricsConfigManager();
    }
}
