/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.scheduler;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.spongepowered.plugin.PluginContainer;

/** A unit of work for a scheduler: what to run, after what delay and how often. */
public final class Task {

    private final PluginContainer plugin;
    private final Runnable execute;
    private final Duration delay;
    private final Duration interval;

    private Task(final Builder builder) {
        this.plugin = Objects.requireNonNull(builder.plugin, "plugin");
        this.execute = Objects.requireNonNull(builder.execute, "execute");
        this.delay = builder.delay;
        this.interval = builder.interval;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PluginContainer plugin() {
        return plugin;
    }

    public Runnable execute() {
        return execute;
    }

    public Duration delay() {
        return delay;
    }

    /** Zero for a task that runs once. */
    public Duration interval() {
        return interval;
    }

    public static final class Builder {

        private PluginContainer plugin;
        private Runnable execute;
        private Duration delay = Duration.ZERO;
        private Duration interval = Duration.ZERO;

        private Builder() {
        }

        public Builder plugin(final PluginContainer plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder execute(final Runnable execute) {
            this.execute = execute;
            return this;
        }

        public Builder delay(final long delay, final TimeUnit unit) {
            this.delay = Duration.ofNanos(unit.toNanos(delay));
            return this;
        }

        public Builder interval(final long interval, final TimeUnit unit) {
            this.interval = Duration.ofNanos(unit.toNanos(interval));
            return this;
        }

        public Task build() {
            return new Task(this);
        }
    }
}
