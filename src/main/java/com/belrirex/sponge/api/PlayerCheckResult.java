package com.belrirex.sponge.api;

import com.belrirex.sponge.gson.JsonObject;

/**
 * Result of a player lookup check.
 *
 * <p>Contains information about whether a player is flagged and any
 * associated flags on their account.</p>
 *
 */
public class PlayerCheckResult {

    private final int playerId;
    private final String uuid;
    private final String username;
    private final boolean isActive;
    private final String flags;
    private final int serversSeen;
    private final String lastIp;

    public PlayerCheckResult(int playerId, String uuid, String username, boolean isActive,
                             String flags, int serversSeen, String lastIp) {
        this.playerId = playerId;
        this.uuid = uuid;
        this.username = username;
        this.isActive = isActive;
        this.flags = flags;
        this.serversSeen = serversSeen;
        this.lastIp = lastIp;
    }

    /**
     * Parse a player check result from a JSON response.
     *
     * @param json JSON response from the API
     * @return Parsed result
     */
    public static PlayerCheckResult fromJson(JsonObject json) {
        // Missing numeric fields default to zero, so playerId 0 marks an absent id.
        int playerId = json.has("player_id") ? json.get("player_id").getAsInt() : 0;
        String uuid = json.has("uuid") ? json.get("uuid").getAsString() : "";
        String username = json.has("username") ? json.get("username").getAsString() : "";
        // A missing is_active key defaults to true, the opposite of the absent boolean flags.
        boolean isActive = !json.has("is_active") || json.get("is_active").getAsBoolean();

        // Handle nullable flags field
        String flags = json.has("flags") && !json.get("flags").isJsonNull()
                ? json.get("flags").getAsString()
                : null;

        int serversSeen = json.has("servers_seen_on") ? json.get("servers_seen_on").getAsInt() : 0;

        // Handle nullable last_ip field
        String lastIp = json.has("last_ip") && !json.get("last_ip").isJsonNull()
                ? json.get("last_ip").getAsString()
                : null;

        return new PlayerCheckResult(playerId, uuid, username, isActive, flags, serversSeen, lastIp);
    }

    public int getPlayerId() {
        return playerId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Get the player's flags.
     *
     * @return Flags string or null if not flagged
     */
    public String getFlags() {
        return flags;
    }

    public int getServersSeen() {
        return serversSeen;
    }

    /**
     * Get the player's last IP address.
     *
     * @return Last IP or null
     */
    public String getLastIp() {
        return lastIp;
    }

    /**
     * Check if this player has any flags.
     *
     * @return true if flagged
     */
    public boolean isFlagged() {
        // An empty flags string counts as not flagged, although hasFlag may still return true for
        // it.
        return flags != null && !flags.isEmpty();
    }

    /**
     * Check if the player has a specific flag.
     *
     * @param flagCode The flag code to check
     * @return true if the player has this flag
     */
    public boolean hasFlag(String flagCode) {
        // Plain substring match on the flags string, so a short code can match inside a longer
        // one, and an empty code always matches when flags are non-null.
        return flags != null && flags.contains(flagCode);
    }
}
