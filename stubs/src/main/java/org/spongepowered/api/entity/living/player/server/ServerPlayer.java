/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.entity.living.player.server;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.spongepowered.api.network.ServerSideConnection;
import org.spongepowered.api.service.permission.Subject;

public interface ServerPlayer extends Audience, Subject {

    String name();

    UUID uniqueId();

    ServerSideConnection connection();

    boolean isOnline();

    boolean kick(Component message);
}
