package com.belrirex.sponge.session;

import com.belrirex.sponge.BelriRexPlugin;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * Manages active sessions for account limiting
 * SECURITY: Thread-safe with synchronized session management
 */
public class SessionManager {
    private static final String LOG_PREFIX = "[SessionManager] ";
    
    private final BelriRexPlugin plugin;

    /**
     * Outer key is the IP, inner key is the player name. An IP entry is dropped once its last
     * session is removed, so a present entry is normally non-empty.
     */
    private final Map<String, ConcurrentHashMap<String, SessionInfo>> ipToSessions;

    public SessionManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        this.ipToSessions = new ConcurrentHashMap<>();
    }

    /**
     * Check if a connection from an IP can be allowed
     */
    public synchronized boolean canConnect(String ip, String playerName, UUID uuid, int maxAccounts) {
        if (ip == null || playerName == null || uuid == null) {
            plugin.getLogger().warn(LOG_PREFIX + "Null parameters in canConnect check");
            return false;
        }
        
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);

        // No entry or an empty one means no accounts from this IP yet.
        if (sessions == null || sessions.isEmpty()) {
            return true;
        }

        // Allow if this player is already in the session list (reconnect)
        if (sessions.containsKey(playerName)) {
            return true;
        }

        // Check if we've hit the limit
        return sessions.size() < maxAccounts;
    }

    /**
     * Add a session for a player from an IP
     */
    public synchronized void addSession(String ip, String playerName, UUID uuid) {
        if (ip == null || playerName == null || uuid == null) {
            plugin.getLogger().warn(LOG_PREFIX + "Attempted to add session with null parameters");
            return;
        }
        
        ipToSessions.computeIfAbsent(ip, k -> new ConcurrentHashMap<>())
                   .put(playerName, new SessionInfo(playerName, uuid, System.currentTimeMillis()));
        plugin.getLogger().info(LOG_PREFIX + "Session added: " + playerName + " from " + ip + 
                              " (Total sessions from this IP: " + ipToSessions.get(ip).size() + ")");
    }

    /**
     * Remove a session for a player from an IP
     */
    public synchronized void removeSession(String ip, String playerName) {
        if (ip == null || playerName == null) {
            plugin.getLogger().warn(LOG_PREFIX + "Attempted to remove session with null parameters");
            return;
        }
        
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        if (sessions != null) {
            sessions.remove(playerName);
            plugin.getLogger().info(LOG_PREFIX + "Session removed: " + playerName + " from " + ip);
            
            // Clean up empty IP entries
            if (sessions.isEmpty()) {
                ipToSessions.remove(ip);
                plugin.getLogger().info(LOG_PREFIX + "No more sessions from " + ip + ", removed IP entry");
            }
        }
    }

    /**
     * Get the number of active sessions for an IP
     */
    public int getSessionCount(String ip) {
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        return sessions == null ? 0 : sessions.size();
    }

    /**
     * Get the oldest session for an IP (by connection time)
     */
    public Optional<SessionInfo> getOldestSession(String ip) {
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        if (sessions == null || sessions.isEmpty()) {
            return Optional.empty();
        }

        return sessions.values().stream()
                .min((s1, s2) -> Long.compare(s1.getConnectionTime(), s2.getConnectionTime()));
    }

    /**
     * Kick the oldest session for an IP
     * SECURITY: Synchronized with the other session operations
     */
    public synchronized Optional<String> kickOldestSession(String ip, BelriRexPlugin plugin) {
        Optional<SessionInfo> oldestSession = getOldestSession(ip);
        if (!oldestSession.isPresent()) {
            return Optional.empty();
        }

        SessionInfo session = oldestSession.get();
        String playerName = session.getPlayerName();

        // Try to find the player online
        Optional<ServerPlayer> playerOptional = Sponge.server().player(playerName);
        if (playerOptional.isPresent()) {
            ServerPlayer player = playerOptional.get();
            
            // Send kick message
            String kickMessage = plugin.getConfigManager().getAccountLimitKickedMessage();
            // The configured message is read as legacy '&' colour codes.
            Component kickComponent = LegacyComponentSerializer.legacyAmpersand().deserialize(kickMessage);
            player.kick(kickComponent);

            // Remove the session
            removeSession(ip, playerName);

            plugin.getLogger().info(LOG_PREFIX + "Kicked oldest session: " + playerName + " from " + ip);
            return Optional.of(playerName);
        }

        // Player is not online anymore, just remove the session
        removeSession(ip, playerName);
        return Optional.empty();
    }

    /**
     * Clear all sessions
     */
    public synchronized void clearAll() {
        ipToSessions.clear();
        plugin.getLogger().info(LOG_PREFIX + "All sessions cleared");
    }
}
