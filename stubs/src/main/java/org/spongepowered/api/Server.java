/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

public interface Server extends Engine {

    Collection<ServerPlayer> onlinePlayers();

    Optional<ServerPlayer> player(String name);

    Optional<ServerPlayer> player(UUID uniqueId);

    boolean isOnlineModeEnabled();
}
