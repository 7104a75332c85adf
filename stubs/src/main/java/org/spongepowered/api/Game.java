/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api;

import org.spongepowered.api.event.EventManager;
import org.spongepowered.api.scheduler.Scheduler;
import org.spongepowered.api.util.metric.MetricsConfigManager;

public interface Game {

    Server server();

    Platform platform();

    EventManager eventManager();

    Scheduler asyncScheduler();

    MetricsConfigManager metricsConfigManager();
}
