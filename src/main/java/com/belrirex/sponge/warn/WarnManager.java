/*
 * Routes every warning, ban, mute, IP-log, alt-lookup and audit-log operation to one storage
 * provider chosen when the manager is built. The constructor reads the plugin's config to pick a
 * MySQL or TOML backend. Every public method after that forwards its arguments to that provider
 * and returns its result unchanged, so the manager adds no checks, caching or locking of its own.
 * PlayerResolver calls it for name and UUID lookups once the online player search fails.
 */
package com.belrirex.sponge.warn;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.storage.MySQLStorageProvider;
import com.belrirex.sponge.storage.StorageProvider;
import com.belrirex.sponge.storage.TomlStorageProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WarnManager {
    /**
     * Set once in the constructor and never reassigned, so every method shares this one provider
     * for the manager's whole life.
     */
    private final StorageProvider storage;

    /**
     * Needs the plugin's config manager to be ready already; isDatabaseMySQL() returning true
     * gives the MySQL provider, and false gives the TOML one.
     */
    public WarnManager(BelriRexPlugin plugin) {
        this.storage = plugin.getConfigManager().isDatabaseMySQL() 
                ? new MySQLStorageProvider(plugin)
                : new TomlStorageProvider(plugin);
    }

    public StorageProvider getStorage() {
        return storage;
    }

    /**
     * Reloads data inside the current provider only; a changed database type in the config does
     * not switch backends until a new WarnManager is built.
     */
    public void reloadWarnings() {
        storage.reload();
    }

    /**
     * Closes the shared provider, so any method called afterwards still goes to that closed
     * provider.
     */
    public void shutdown() {
        storage.close();
    }

    public void addWarning(UUID uuid, String reason, String issuer) {
        storage.addWarning(uuid, reason, issuer);
    }

    public List<Map<String, Object>> getWarningsList(UUID uuid) {
        return storage.getWarningsList(uuid);
    }

    public int getWarningCount(UUID uuid) {
        return storage.getWarningCount(uuid);
    }

    /**
     * expiryMs is passed through as given; how it decides which warnings count as active is left
     * to the provider.
     */
    public int getActiveWarningCount(UUID uuid, long expiryMs) {
        return storage.getActiveWarningCount(uuid, expiryMs);
    }

    /**
     * The provider decides what the index points at and what the returned boolean means.
     */
    public boolean removeWarning(UUID uuid, int index) {
        return storage.removeWarning(uuid, index);
    }

    public void clearWarnings(UUID uuid) {
        storage.clearWarnings(uuid);
    }

    public void banPlayer(UUID uuid, List<String> reasons) {
        storage.banPlayer(uuid, reasons);
    }

    public void tempBanPlayer(UUID uuid, List<String> reasons, long durationMs) {
        storage.tempBanPlayer(uuid, reasons, durationMs);
    }

    public void unbanPlayer(UUID uuid) {
        storage.unbanPlayer(uuid);
    }

    public void clearBanRecord(UUID uuid) {
        storage.clearBanRecord(uuid);
    }

    public boolean isBanned(UUID uuid) {
        return storage.isBanned(uuid);
    }

    public long getBanExpiry(UUID uuid) {
        return storage.getBanExpiry(uuid);
    }

    public List<String> getBanReasons(UUID uuid) {
        return storage.getBanReasons(uuid);
    }

    public void mutePlayer(UUID uuid, String reason, String issuer) {
        storage.mutePlayer(uuid, reason, issuer);
    }

    public void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMs) {
        storage.tempMutePlayer(uuid, reason, issuer, durationMs);
    }

    public void unmutePlayer(UUID uuid) {
        storage.unmutePlayer(uuid);
    }

    public boolean isMuted(UUID uuid) {
        return storage.isMuted(uuid);
    }

    public String getMuteReason(UUID uuid) {
        return storage.getMuteReason(uuid);
    }

    public long getMuteExpiry(UUID uuid) {
        return storage.getMuteExpiry(uuid);
    }

    public void logPlayerIP(UUID uuid, String ip) {
        storage.logPlayerIP(uuid, ip);
    }

    public void logPlayerName(UUID uuid, String name) {
        storage.logPlayerName(uuid, name);
    }

    public List<String> getPlayerIPs(UUID uuid) {
        return storage.getPlayerIPs(uuid);
    }

    /**
     * PlayerResolver.getName falls back to this when the UUID is not an online player.
     */
    public String getPlayerName(UUID uuid) {
        return storage.getPlayerName(uuid);
    }

    /**
     * PlayerResolver.resolve falls back to this when no online player has the name.
     */
    public UUID getUUIDByName(String name) {
        return storage.getUUIDByName(name);
    }

    public Map<String, List<String>> getAltsByIPs(List<String> ips) {
        return storage.getAltsByIPs(ips);
    }

    public void banIP(String ip, String associatedUUID, List<String> reasons) {
        storage.banIP(ip, associatedUUID, reasons);
    }

    /**
     * Same as the three-argument overload but also forwards an expiry value, left to the provider
     * to interpret.
     */
    public void banIP(String ip, String associatedUUID, List<String> reasons, long expires) {
        storage.banIP(ip, associatedUUID, reasons, expires);
    }

    public boolean isIPBanned(String ip) {
        return storage.isIPBanned(ip);
    }

    public List<String> getIPBanReasons(String ip) {
        return storage.getIPBanReasons(ip);
    }

    public void unbanIP(String ip) {
        storage.unbanIP(ip);
    }

    public void unbanPlayerAndIPs(UUID uuid) {
        storage.unbanPlayerAndIPs(uuid);
    }

    public void addAuditLog(String action, String target, String executor, String reason) {
        storage.addAuditLog(action, target, executor, reason);
    }

    public List<Map<String, Object>> getAuditLogs() {
        return storage.getAuditLogs();
    }

    public List<Map<String, Object>> getAuditLogsForTarget(String target) {
        return storage.getAuditLogsForTarget(target);
    }

    public List<UUID> getAllPlayerUUIDs() {
        return storage.getAllPlayerUUIDs();
    }

    public List<String> getAllBannedIPs() {
        return storage.getAllBannedIPs();
    }
}
