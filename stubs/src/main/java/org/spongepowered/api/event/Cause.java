/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.event;

import java.util.List;
import java.util.Optional;

/** What caused an event, first cause first. */
public final class Cause {

    private final List<Object> causes;

    private Cause(final List<Object> causes) {
        this.causes = causes;
    }

    public static Cause of(final Object... causes) {
        return new Cause(List.of(causes));
    }

    public <T> Optional<T> first(final Class<T> type) {
        return causes.stream().filter(type::isInstance).map(type::cast).findFirst();
    }
}
