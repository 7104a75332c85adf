package com.belrirex.sponge.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract storage provider interface.
 * All data operations (warnings, bans, mutes, IP history, audit log) go through this interface.
 */
public interface StorageProvider {

    // ---- Warnings ----
    void addWarning(UUID uuid, String reason, String issuer);
    /**
     * Each map must hold "reason"; "issuer" is optional. This is the form the migration service
     * reads.
     */
    List<Map<String, Object>> getWarningsList(UUID uuid);
    int getWarningCount(UUID uuid);
    int getActiveWarningCount(UUID uuid, long windowMillis);
    boolean removeWarning(UUID uuid, int index);
    void clearWarnings(UUID uuid);

    // ---- Bans ----
    void banPlayer(UUID uuid, List<String> reasons);
    /**
     * Takes a duration in millis, not an end time. getBanExpiry returns an absolute time, where 0
     * or less means permanent.
     */
    void tempBanPlayer(UUID uuid, List<String> reasons, long durationMillis);
    void unbanPlayer(UUID uuid);
    void clearBanRecord(UUID uuid);
    boolean isBanned(UUID uuid);
    long getBanExpiry(UUID uuid);
    List<String> getBanReasons(UUID uuid);

    // ---- Mutes ----
    void mutePlayer(UUID uuid, String reason, String issuer);
    /**
     * Like bans, this takes a duration, while getMuteExpiry returns an absolute time.
     */
    void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMillis);
    void unmutePlayer(UUID uuid);
    boolean isMuted(UUID uuid);
    String getMuteReason(UUID uuid);
    long getMuteExpiry(UUID uuid);

    // ---- IP History ----
    void logPlayerIP(UUID uuid, String ip);
    void logPlayerName(UUID uuid, String name);
    List<String> getPlayerIPs(UUID uuid);
    String getPlayerName(UUID uuid);
    UUID getUUIDByName(String name);
    Map<String, List<String>> getAltsByIPs(List<String> ips);

    // ---- IP Bans ----
    void banIP(String ip, String associatedUUID, List<String> reasons);
    /**
     * The three-argument form is the one the migration uses, which drops any expiry. The
     * associated UUID may be null there.
     */
    void banIP(String ip, String associatedUUID, List<String> reasons, long expires);
    boolean isIPBanned(String ip);
    List<String> getIPBanReasons(String ip);
    void unbanIP(String ip);
    void unbanPlayerAndIPs(UUID uuid);

    // ---- Audit Log ----
    void addAuditLog(String action, String target, String executor, String reason);
    /**
     * Each map needs "action" and "target"; "executor" and "reason" are optional.
     */
    List<Map<String, Object>> getAuditLogs();
    List<Map<String, Object>> getAuditLogsForTarget(String target);

    // ---- Data Management ----
    /** Returns all known player UUIDs */
    List<UUID> getAllPlayerUUIDs();
    /** Returns all currently banned IP addresses */
    List<String> getAllBannedIPs();

    // ---- Data Purge ----
    int purgeWarnings(long olderThanMs);
    /**
     * The purge methods take an age in milliseconds and return how many records they removed.
     */
    int purgeExpiredBans(long olderThanMs);
    int purgeExpiredMutes(long olderThanMs);
    int purgeIPHistory(long olderThanMs);
    int purgeAuditLog(long olderThanMs);
    int purgeInactivePlayers(long inactiveSinceMs);

    // ---- Trusted IPs ----
    void addTrustedIP(UUID uuid, String ip);
    void removeTrustedIP(UUID uuid, String ip);
    List<String> getTrustedIPs(UUID uuid);
    boolean isTrustedIP(UUID uuid, String ip);
    void clearTrustedIPs(UUID uuid);

    // ---- Lifecycle ----
    void reload();
    void close();
}
