/*
 * Immutable record of one player session: name, UUID and connection time, all fixed at
 * construction; the session manager keeps these per IP and ranks them by connection time.
 */
package com.belrirex.sponge.session;

import java.util.UUID;

/**
 * Information about a player session
 */
public class SessionInfo {
    private final String playerName;

    private final UUID uuid;

    /**
     * Milliseconds since the epoch when stored by the session manager; the smallest value marks
     * the oldest session for an IP.
     */
    private final long connectionTime;

    public SessionInfo(String playerName, UUID uuid, long connectionTime) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.connectionTime = connectionTime;
    }

    public String getPlayerName() {
        return playerName;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getConnectionTime() {
        return connectionTime;
    }

    @Override
    public String toString() {
        return "SessionInfo{" +
                "playerName='" + playerName + '\'' +
                ", uuid=" + uuid +
                ", connectionTime=" + connectionTime +
                '}';
    }
}
