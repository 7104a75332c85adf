package com.belrirex.sponge.util;

import com.belrirex.sponge.BelriRexPlugin;

import java.util.UUID;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

public class PlayerResolver {

    /**
     * Resolves a player name to UUID.
     * Checks online players first via Sponge, then falls back to stored player records.
     */
    public static UUID resolve(String name, BelriRexPlugin plugin) {
        // Try online player first
        ServerPlayer online = Sponge.server().player(name).orElse(null);

        if (online != null) {
            return online.uniqueId();
        }

        // Fall back to storage (covers offline players)
        return plugin.getWarnManager().getUUIDByName(name);
    }

    /**
     * Resolves a UUID to a player name.
     * Checks online players first via Sponge, then falls back to stored player records.
     */
    public static String getName(UUID uuid, BelriRexPlugin plugin) {
        // Try online player first
        ServerPlayer online = Sponge.server().player(uuid).orElse(null);

        if (online != null) {
            return online.name();
        }

        // Fall back to storage (covers offline players)
        return plugin.getWarnManager().getPlayerName(uuid);
    }
}
