/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.command;

import net.kyori.adventure.audience.Audience;
import org.spongepowered.api.service.permission.Subject;

/** Who runs a command: where its replies go and whose permissions count. */
public interface CommandCause {

    Audience audience();

    Subject subject();

    default boolean hasPermission(final String permission) {
        return subject().hasPermission(permission);
    }
}
