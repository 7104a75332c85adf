/*
 * Stores moderation data (warnings, bans, mutes, IP history and IP bans, staff audit entries,
 * cached player names and trusted IPs) in MySQL tables reached through a HikariCP pool. The
 * constructor reads connection and pool settings from the config manager, builds the pool and then
 * creates any missing tables. After that, each storage method borrows one pooled connection, runs
 * a prepared statement and hands the connection back through try-with-resources. Writes stamp rows
 * with the current time in milliseconds and this server's configured name. Failures are logged and
 * turned into empty, zero, false or null results rather than thrown. Records with an expiry use -1
 * for permanent, and the is-banned and is-muted checks delete rows they find expired.
 */
package com.belrirex.sponge.storage;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.config.ConfigManager;
import com.belrirex.sponge.gson.Gson;
import com.belrirex.sponge.gson.reflect.TypeToken;
import com.belrirex.sponge.hikari.HikariConfig;
import com.belrirex.sponge.hikari.HikariDataSource;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * MySQL storage backend — full implementation using a HikariCP connection pool.
 *
 * Connection pool:
 *   - Pool size, minimum idle connections and timeouts come from the config
 *   - Connections are reused, not opened per-query
 *
 * Cluster support:
 *   - server_id column on all entries records which server wrote them
 *   - All entries are readable from any server
 *   - The configured server name identifies this server
 *
 * Schema (created if missing, prefix configurable):
 *   {prefix}warnings    — warning history
 *   {prefix}bans        — ban records (with optional expiry)
 *   {prefix}mutes       — mute records (with optional expiry)
 *   {prefix}ip_history  — player IP logs
 *   {prefix}ip_bans     — IP bans
 *   {prefix}audit_log   — staff action log
 *   {prefix}players     — player name cache
 *   {prefix}trusted_ips — trusted IPs per player
 */
public class MySQLStorageProvider implements StorageProvider {

    /**
     * Supplies the config manager in the constructor and the logger that every catch block writes
     * to.
     */
    private final BelriRexPlugin plugin;
    /**
     * Not final because the constructor falls back to null when the pool cannot be built; close()
     * checks for that null.
     */
    private HikariDataSource dataSource;
    /**
     * Concatenated into every SQL string inside backticks rather than bound as a parameter,
     * because JDBC placeholders can only stand for values, not table names.
     */
    private final String prefix;

    /**
     * Written into the server_id column on every insert and upsert; no query filters on it, so
     * reads return rows written by any server sharing the database.
     */
    private final String serverId;

    // Shared Gson instance and TypeToken — thread-safe and expensive to allocate
    private static final Gson GSON = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the generic List<String> type at runtime, so Gson
     * decodes the stored reasons JSON into a list of strings.
     */
    private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>() {}.getType();

    /**
     * The prefix and server name are read before the pool is built, and createTables runs last
     * because it needs the data source to exist.
     */
    public MySQLStorageProvider(BelriRexPlugin plugin) {
        this.plugin = plugin;
        ConfigManager cfg = plugin.getConfigManager();
        this.prefix = cfg.getMySQLTablePrefix();
        this.serverId = cfg.getServerName();

        // Build HikariCP connection pool
        HikariConfig hikariConfig = new HikariConfig();
        // Host, port and database come from config; the query-string options are fixed here, with
        // serverTimezone=UTC pinning how the driver converts times.
        hikariConfig.setJdbcUrl("jdbc:mysql://" + cfg.getMySQLHost() + ":" + cfg.getMySQLPort()
                + "/" + cfg.getMySQLDatabase()
                + "?useSSL=false&autoReconnect=true&serverTimezone=UTC");
        hikariConfig.setUsername(cfg.getMySQLUsername());
        hikariConfig.setPassword(cfg.getMySQLPassword());
        // The pool size and the idle, timeout and lifetime settings are passed straight to
        // HikariCP, which reads the timeouts as milliseconds.
        hikariConfig.setMaximumPoolSize(cfg.getMySQLMaxPoolSize());
        hikariConfig.setMinimumIdle(cfg.getMySQLMinIdle());
        hikariConfig.setConnectionTimeout(cfg.getMySQLConnectionTimeout());
        hikariConfig.setIdleTimeout(cfg.getMySQLIdleTimeout());
        hikariConfig.setMaxLifetime(cfg.getMySQLMaxLifetime());
        // A fixed pool name, so HikariCP's log lines and thread names for this pool can be told
        // apart from other pools in the same JVM.
        hikariConfig.setPoolName("BelriRex-Sponge");

        try {
            dataSource = new HikariDataSource(hikariConfig);
        } catch (Exception e) {
            // dataSource stays null; every storage method then fails inside its own
            // try block and logs the error instead of throwing.
            plugin.getLogger().error("Failed to initialize MySQL connection pool: " + e.getMessage());
            plugin.getLogger().error("Check your MySQL settings in config.toml. Storage will be unavailable.");
            dataSource = null;
        }

        // Runs even when pool creation failed; createTables returns at once on a null data source,
        // so construction itself never throws for database problems.
        createTables();
    }

    /**
     * Each statement is CREATE TABLE IF NOT EXISTS, so running this on every start leaves existing
     * tables and their rows as they are; an existing table is not altered to match these
     * definitions. All eight statements share one try block, so the first failure skips the
     * remaining tables.
     */
    private void createTables() {
        if (dataSource == null) return;
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            // The UUID is stored as its 36-character string form and is the primary key, which is
            // what lets logPlayerName's ON DUPLICATE KEY clause update the existing row instead of
            // adding a second one.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + prefix + "players` (" +
                "`uuid` VARCHAR(36) PRIMARY KEY, " +
                "`player_name` VARCHAR(32) NOT NULL, " +
                "`last_seen` BIGINT NOT NULL, " +
                "`server_id` VARCHAR(64) NOT NULL DEFAULT '', " +
                "INDEX idx_name (player_name)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // The auto-increment id lets one player hold any number of warnings; no query selects
            // by id, and removeWarning matches on uuid and timestamp instead.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + prefix + "warnings` (" +
                "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
                "`uuid` VARCHAR(36) NOT NULL, " +
                "`reason` TEXT NOT NULL, " +
                "`issuer` VARCHAR(64) NOT NULL, " +
                "`timestamp` BIGINT NOT NULL, " +
                "`server_id` VARCHAR(64) NOT NULL DEFAULT '', " +
                "INDEX idx_uuid (uuid)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // One row per player because uuid is the primary key; reasons holds a JSON array of
            // strings, and expires is -1 for a permanent ban or an epoch-millisecond deadline for
            // a temporary one.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + prefix + "bans` (" +
                "`uuid` VARCHAR(36) PRIMARY KEY, " +
                "`reasons` TEXT NOT NULL, " +
                "`timestamp` BIGINT NOT NULL, " +
                "`expires` BIGINT NOT NULL DEFAULT -1, " +
                "`server_id` VARCHAR(64) NOT NULL DEFAULT ''" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // Same layout as bans, except that it holds a single reason string plus the issuer
            // instead of a JSON list.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + prefix + "mutes` (" +
                "`uuid` VARCHAR(36) PRIMARY KEY, " +
                "`reason` TEXT NOT NULL, " +
                "`issuer` VARCHAR(64) NOT NULL, " +
                "`timestamp` BIGINT NOT NULL, " +
                "`expires` BIGINT NOT NULL DEFAULT -1, " +
                "`server_id` VARCHAR(64) NOT NULL DEFAULT ''" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // The composite key (uuid, ip_address) stores each player and IP pair once, and
            // logPlayerIP's INSERT IGNORE relies on that key. 45 characters fits the longest
            // textual IPv6 form. The ip index serves lookups by address, such as the ones made by
            // getAltsByIPs.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + prefix + "ip_history` (" +
                "`uuid` VARCHAR(36) NOT NULL, " +
                "`ip_address` VARCHAR(45) NOT NULL, " +
                "`timestamp` BIGINT NOT NULL, " +
                "`server_id` VARCHAR(64) NOT NULL DEFAULT '', " +
                "PRIMARY KEY (uuid, ip_address), " +
                "INDEX idx_ip (ip_address)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // One row per address; associated_uuid may be null, and expires follows the same
            // convention as the bans table.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + prefix + "ip_bans` (" +
                "`ip_address` VARCHAR(45) PRIMARY KEY, " +
                "`associated_uuid` VARCHAR(36), " +
                "`reasons` TEXT NOT NULL, " +
                "`timestamp` BIGINT NOT NULL, " +
                "`expires` BIGINT NOT NULL DEFAULT -1, " +
                "`server_id` VARCHAR(64) NOT NULL DEFAULT ''" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // Reason is the only nullable text column, so addAuditLog accepts a null reason.
            // Target is free text indexed for getAuditLogsForTarget.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + prefix + "audit_log` (" +
                "`id` INT AUTO_INCREMENT PRIMARY KEY, " +
                "`action` VARCHAR(64) NOT NULL, " +
                "`target` VARCHAR(255) NOT NULL, " +
                "`executor` VARCHAR(64) NOT NULL, " +
                "`reason` TEXT, " +
                "`timestamp` BIGINT NOT NULL, " +
                "`server_id` VARCHAR(64) NOT NULL DEFAULT '', " +
                "INDEX idx_target (target)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // The composite key makes addTrustedIP's INSERT IGNORE a no-op for a pair that is
            // already stored.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + prefix + "trusted_ips` (" +
                "`uuid` VARCHAR(36) NOT NULL, " +
                "`ip_address` VARCHAR(45) NOT NULL, " +
                "`server_id` VARCHAR(64) NOT NULL DEFAULT '', " +
                "PRIMARY KEY (uuid, ip_address), " +
                "INDEX idx_uuid (uuid)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

        } catch (Exception e) {
            // Only the message is logged; any table that was not created makes its later queries
            // fail and log their own errors.
            plugin.getLogger().error("Failed to create tables: " + e.getMessage());
        }
    }

    /**
     * Borrows a pooled connection; when the caller's try-with-resources closes it, HikariCP
     * returns it to the pool rather than closing the socket.
     */
    private Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    // ─── Warnings ─────────────────────────────────────────────────────────────

    @Override
    public void addWarning(UUID uuid, String reason, String issuer) {
        // Always appends a new row, even for a repeated reason, so the same warning given twice
        // counts twice.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO `" + prefix + "warnings` (uuid, reason, issuer, timestamp, server_id) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, reason);
            ps.setString(3, issuer);
            ps.setLong(4, System.currentTimeMillis());
            ps.setString(5, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("addWarning error: " + e.getMessage());
        }
    }

    /**
     * Returns maps with reason, issuer and a Long timestamp, oldest first. removeWarning indexes
     * into this same ordering. On an error, any rows already read are still returned.
     */
    @Override
    public List<Map<String, Object>> getWarningsList(UUID uuid) {
        List<Map<String, Object>> warnings = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT reason, issuer, timestamp FROM `" + prefix + "warnings` WHERE uuid = ? ORDER BY timestamp ASC")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> w = new HashMap<>();
                    w.put("reason", rs.getString("reason"));
                    w.put("issuer", rs.getString("issuer"));
                    w.put("timestamp", rs.getLong("timestamp"));
                    warnings.add(w);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().error("getWarningsList error: " + e.getMessage());
        }
        return warnings;
    }

    /**
     * COUNT(*) always yields exactly one row, so the fallback 0 is reached only when the query
     * throws.
     */
    @Override
    public int getWarningCount(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT COUNT(*) FROM `" + prefix + "warnings` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            plugin.getLogger().error("getWarningCount error: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Counts only warnings issued within the last expiryMs. For example, with expiryMs 86,400,000
     * at now 1,000,000,000,000 the cutoff is 999,913,600,000, and only warnings stamped at or
     * after it count.
     */
    @Override
    public int getActiveWarningCount(UUID uuid, long expiryMs) {
        // Zero or a negative value means warnings never expire, so the plain total is returned
        // instead.
        if (expiryMs <= 0) return getWarningCount(uuid);
        long cutoff = System.currentTimeMillis() - expiryMs;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT COUNT(*) FROM `" + prefix + "warnings` WHERE uuid = ? AND timestamp >= ?")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            plugin.getLogger().error("getActiveWarningCount error: " + e.getMessage());
        }
        return 0;
    }

    /**
     * The index refers to getWarningsList's oldest-first order; for a player with three warnings,
     * index 0 removes the oldest, while 3 or -1 return false without touching the database.
     */
    @Override
    public boolean removeWarning(UUID uuid, int index) {
        List<Map<String, Object>> warnings = getWarningsList(uuid);
        if (index < 0 || index >= warnings.size()) return false;

        Map<String, Object> w = warnings.get(index);
        // Timestamps are stored as Long, so the cast through Number reads the stored milliseconds
        // back without loss.
        long timestamp = ((Number) w.get("timestamp")).longValue();

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "warnings` WHERE uuid = ? AND timestamp = ? LIMIT 1")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, timestamp);
            ps.executeUpdate();
            // Reports true once the statement runs, even if it matched no row because the warning
            // was already deleted elsewhere.
            return true;
        } catch (Exception e) {
            plugin.getLogger().error("removeWarning error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void clearWarnings(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "warnings` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("clearWarnings error: " + e.getMessage());
        }
    }

    // ─── Bans ─────────────────────────────────────────────────────────────────

    @Override
    public void banPlayer(UUID uuid, List<String> reasons) {
        // Serialized once and bound twice, for the insert values and for the duplicate-key update.
        String reasonsJson = GSON.toJson(reasons);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO `" + prefix + "bans` (uuid, reasons, timestamp, expires, server_id) VALUES (?, ?, ?, -1, ?)" +
                 " ON DUPLICATE KEY UPDATE reasons=?, timestamp=?, expires=-1, server_id=?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, reasonsJson);
            ps.setLong(3, System.currentTimeMillis());
            ps.setString(4, serverId);
            ps.setString(5, reasonsJson);
            ps.setLong(6, System.currentTimeMillis());
            ps.setString(7, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("banPlayer error: " + e.getMessage());
        }
        // Ban all known IPs of this player
        for (String ip : getPlayerIPs(uuid)) {
            banIP(ip, uuid.toString(), reasons);
        }
    }

    @Override
    public void tempBanPlayer(UUID uuid, List<String> reasons, long durationMs) {
        String reasonsJson = GSON.toJson(reasons);
        long expires = System.currentTimeMillis() + durationMs;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO `" + prefix + "bans` (uuid, reasons, timestamp, expires, server_id) VALUES (?, ?, ?, ?, ?)" +
                 " ON DUPLICATE KEY UPDATE reasons=?, timestamp=?, expires=?, server_id=?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, reasonsJson);
            ps.setLong(3, System.currentTimeMillis());
            ps.setLong(4, expires);
            ps.setString(5, serverId);
            ps.setString(6, reasonsJson);
            ps.setLong(7, System.currentTimeMillis());
            ps.setLong(8, expires);
            ps.setString(9, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("tempBanPlayer error: " + e.getMessage());
        }
        for (String ip : getPlayerIPs(uuid)) {
            // The player's IP bans get the same absolute deadline, so the player ban and the IP
            // bans lapse together.
            banIP(ip, uuid.toString(), reasons, expires);
        }
    }

    @Override
    public void unbanPlayer(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "bans` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("unbanPlayer error: " + e.getMessage());
        }
    }

    @Override
    public void clearBanRecord(UUID uuid) {
        unbanPlayer(uuid);
    }

    @Override
    public boolean isBanned(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT expires FROM `" + prefix + "bans` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return false;
                long expires = rs.getLong("expires");
                if (expires > 0 && System.currentTimeMillis() > expires) {
                    // Opens a second pooled connection while this query's connection is still
                    // held.
                    unbanPlayer(uuid);
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            plugin.getLogger().error("isBanned error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public long getBanExpiry(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT expires FROM `" + prefix + "bans` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong("expires");
            }
        } catch (Exception e) {
            plugin.getLogger().error("getBanExpiry error: " + e.getMessage());
        }
        return 0;
    }

    @Override
    public List<String> getBanReasons(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT reasons FROM `" + prefix + "bans` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return GSON.fromJson(rs.getString("reasons"), STRING_LIST_TYPE);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().error("getBanReasons error: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    // ─── Mutes ────────────────────────────────────────────────────────────────

    @Override
    public void mutePlayer(UUID uuid, String reason, String issuer) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO `" + prefix + "mutes` (uuid, reason, issuer, timestamp, expires, server_id) VALUES (?, ?, ?, ?, -1, ?)" +
                 " ON DUPLICATE KEY UPDATE reason=?, issuer=?, timestamp=?, expires=-1, server_id=?")) {
            long now = System.currentTimeMillis();
            ps.setString(1, uuid.toString());
            ps.setString(2, reason);
            ps.setString(3, issuer);
            ps.setLong(4, now);
            ps.setString(5, serverId);
            ps.setString(6, reason);
            ps.setString(7, issuer);
            ps.setLong(8, now);
            ps.setString(9, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("mutePlayer error: " + e.getMessage());
        }
    }

    @Override
    public void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMs) {
        long expires = System.currentTimeMillis() + durationMs;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO `" + prefix + "mutes` (uuid, reason, issuer, timestamp, expires, server_id) VALUES (?, ?, ?, ?, ?, ?)" +
                 " ON DUPLICATE KEY UPDATE reason=?, issuer=?, timestamp=?, expires=?, server_id=?")) {
            long now = System.currentTimeMillis();
            ps.setString(1, uuid.toString());
            ps.setString(2, reason);
            ps.setString(3, issuer);
            ps.setLong(4, now);
            ps.setLong(5, expires);
            ps.setString(6, serverId);
            ps.setString(7, reason);
            ps.setString(8, issuer);
            ps.setLong(9, now);
            ps.setLong(10, expires);
            ps.setString(11, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("tempMutePlayer error: " + e.getMessage());
        }
    }

    @Override
    public void unmutePlayer(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "mutes` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("unmutePlayer error: " + e.getMessage());
        }
    }

    @Override
    public boolean isMuted(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT expires FROM `" + prefix + "mutes` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return false;
                long expires = rs.getLong("expires");
                if (expires > 0 && System.currentTimeMillis() > expires) {
                    unmutePlayer(uuid);
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            plugin.getLogger().error("isMuted error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public String getMuteReason(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT reason FROM `" + prefix + "mutes` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString("reason");
            }
        } catch (Exception e) {
            plugin.getLogger().error("getMuteReason error: " + e.getMessage());
        }
        return "";
    }

    @Override
    public long getMuteExpiry(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT expires FROM `" + prefix + "mutes` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong("expires");
            }
        } catch (Exception e) {
            plugin.getLogger().error("getMuteExpiry error: " + e.getMessage());
        }
        return 0;
    }

    // ─── IP tracking ──────────────────────────────────────────────────────────

    @Override
    public void logPlayerIP(UUID uuid, String ip) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT IGNORE INTO `" + prefix + "ip_history` (uuid, ip_address, timestamp, server_id) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, ip);
            ps.setLong(3, System.currentTimeMillis());
            ps.setString(4, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("logPlayerIP error: " + e.getMessage());
        }
    }

    @Override
    public void logPlayerName(UUID uuid, String name) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO `" + prefix + "players` (uuid, player_name, last_seen, server_id) VALUES (?, ?, ?, ?)" +
                 " ON DUPLICATE KEY UPDATE player_name=?, last_seen=?, server_id=?")) {
            long now = System.currentTimeMillis();
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setLong(3, now);
            ps.setString(4, serverId);
            ps.setString(5, name);
            ps.setLong(6, now);
            ps.setString(7, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("logPlayerName error: " + e.getMessage());
        }
    }

    @Override
    public List<String> getPlayerIPs(UUID uuid) {
        List<String> ips = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT ip_address FROM `" + prefix + "ip_history` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ips.add(rs.getString("ip_address"));
            }
        } catch (Exception e) {
            plugin.getLogger().error("getPlayerIPs error: " + e.getMessage());
        }
        return ips;
    }

    @Override
    public String getPlayerName(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT player_name FROM `" + prefix + "players` WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString("player_name");
            }
        } catch (Exception e) {
            plugin.getLogger().error("getPlayerName error: " + e.getMessage());
        }
        return null;
    }

    @Override
    public UUID getUUIDByName(String name) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT uuid FROM `" + prefix + "players` WHERE LOWER(player_name) = LOWER(?) LIMIT 1")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    try {
                        return UUID.fromString(rs.getString("uuid"));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (Exception e) {
            plugin.getLogger().error("getUUIDByName error: " + e.getMessage());
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getAltsByIPs(List<String> targetIPs) {
        Map<String, List<String>> alts = new LinkedHashMap<>();
        // An empty list returns early, because an empty IN () would be invalid SQL.
        if (targetIPs.isEmpty()) return alts;
        // One placeholder per address; three IPs give "?,?,?" and are bound to parameters 1
        // through 3 in list order.
        String placeholders = String.join(",", Collections.nCopies(targetIPs.size(), "?"));
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT uuid, ip_address FROM `" + prefix + "ip_history` WHERE ip_address IN (" + placeholders + ")")) {
            for (int i = 0; i < targetIPs.size(); i++) {
                ps.setString(i + 1, targetIPs.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    String ip = rs.getString("ip_address");
                    // LinkedHashMap keeps UUIDs in the order they first appear in the result set.
                    alts.computeIfAbsent(uuidStr, k -> new ArrayList<>()).add(ip);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().error("getAltsByIPs error: " + e.getMessage());
        }
        return alts;
    }

    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons) {
        banIP(ip, associatedUUID, reasons, -1);
    }

    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons, long expires) {
        String reasonsJson = GSON.toJson(reasons);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO `" + prefix + "ip_bans` (ip_address, associated_uuid, reasons, timestamp, expires, server_id)" +
                 " VALUES (?, ?, ?, ?, ?, ?)" +
                 " ON DUPLICATE KEY UPDATE associated_uuid=?, reasons=?, timestamp=?, expires=?, server_id=?")) {
            long now = System.currentTimeMillis();
            ps.setString(1, ip);
            ps.setString(2, associatedUUID);
            ps.setString(3, reasonsJson);
            ps.setLong(4, now);
            ps.setLong(5, expires);
            ps.setString(6, serverId);
            ps.setString(7, associatedUUID);
            ps.setString(8, reasonsJson);
            ps.setLong(9, now);
            ps.setLong(10, expires);
            ps.setString(11, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("banIP error: " + e.getMessage());
        }
    }

    @Override
    public boolean isIPBanned(String ip) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT expires FROM `" + prefix + "ip_bans` WHERE ip_address = ?")) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return false;
                long expires = rs.getLong("expires");
                if (expires > 0 && System.currentTimeMillis() > expires) {
                    unbanIP(ip);
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            plugin.getLogger().error("isIPBanned error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public List<String> getIPBanReasons(String ip) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT reasons FROM `" + prefix + "ip_bans` WHERE ip_address = ?")) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return GSON.fromJson(rs.getString("reasons"), STRING_LIST_TYPE);
            }
        } catch (Exception e) {
            plugin.getLogger().error("getIPBanReasons error: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    @Override
    public void unbanIP(String ip) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "ip_bans` WHERE ip_address = ?")) {
            ps.setString(1, ip);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("unbanIP error: " + e.getMessage());
        }
    }

    @Override
    public void unbanPlayerAndIPs(UUID uuid) {
        unbanPlayer(uuid);
        for (String ip : getPlayerIPs(uuid)) unbanIP(ip);
    }

    // ─── Audit log ────────────────────────────────────────────────────────────

    @Override
    public void addAuditLog(String action, String target, String executor, String reason) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO `" + prefix + "audit_log` (action, target, executor, reason, timestamp, server_id) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, action);
            ps.setString(2, target);
            ps.setString(3, executor);
            ps.setString(4, reason);
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("addAuditLog error: " + e.getMessage());
        }
    }

    @Override
    public List<Map<String, Object>> getAuditLogs() {
        List<Map<String, Object>> logs = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT action, target, executor, reason, timestamp FROM (SELECT action, target, executor, reason, timestamp FROM `"
                 + prefix + "audit_log` ORDER BY timestamp DESC LIMIT 1000) recent ORDER BY timestamp ASC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("action", rs.getString("action"));
                entry.put("target", rs.getString("target"));
                entry.put("executor", rs.getString("executor"));
                entry.put("reason", rs.getString("reason"));
                entry.put("timestamp", rs.getLong("timestamp"));
                logs.add(entry);
            }
        } catch (Exception e) {
            plugin.getLogger().error("getAuditLogs error: " + e.getMessage());
        }
        return logs;
    }

    @Override
    public List<Map<String, Object>> getAuditLogsForTarget(String target) {
        List<Map<String, Object>> logs = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT action, target, executor, reason, timestamp FROM `" + prefix + "audit_log`" +
                 " WHERE LOWER(target) = LOWER(?) ORDER BY timestamp ASC")) {
            ps.setString(1, target);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("action", rs.getString("action"));
                    entry.put("target", rs.getString("target"));
                    entry.put("executor", rs.getString("executor"));
                    entry.put("reason", rs.getString("reason"));
                    entry.put("timestamp", rs.getLong("timestamp"));
                    logs.add(entry);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().error("getAuditLogsForTarget error: " + e.getMessage());
        }
        return logs;
    }

    @Override
    public List<UUID> getAllPlayerUUIDs() {
        List<UUID> uuids = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT uuid FROM `" + prefix + "players`");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    uuids.add(UUID.fromString(rs.getString("uuid")));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            plugin.getLogger().error("getAllPlayerUUIDs error: " + e.getMessage());
        }
        return uuids;
    }

    @Override
    public List<String> getAllBannedIPs() {
        List<String> ips = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT ip_address FROM `" + prefix + "ip_bans`");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ips.add(rs.getString("ip_address"));
        } catch (Exception e) {
            plugin.getLogger().error("getAllBannedIPs error: " + e.getMessage());
        }
        return ips;
    }

    // ─── Purge ────────────────────────────────────────────────────────────────

    @Override
    public int purgeWarnings(long olderThanMs) {
        long cutoff = System.currentTimeMillis() - olderThanMs;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "warnings` WHERE timestamp < ?")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("purgeWarnings error: " + e.getMessage());
            return 0;
        }
    }

    @Override
    public int purgeExpiredBans(long olderThanMs) {
        long cutoff = System.currentTimeMillis() - olderThanMs;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "bans` WHERE expires > 0 AND expires < ?")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("purgeExpiredBans error: " + e.getMessage());
            return 0;
        }
    }

    @Override
    public int purgeExpiredMutes(long olderThanMs) {
        long cutoff = System.currentTimeMillis() - olderThanMs;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "mutes` WHERE expires > 0 AND expires < ?")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("purgeExpiredMutes error: " + e.getMessage());
            return 0;
        }
    }

    @Override
    public int purgeIPHistory(long olderThanMs) {
        long cutoff = System.currentTimeMillis() - olderThanMs;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "ip_history` WHERE timestamp < ?")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("purgeIPHistory error: " + e.getMessage());
            return 0;
        }
    }

    @Override
    public int purgeAuditLog(long olderThanMs) {
        long cutoff = System.currentTimeMillis() - olderThanMs;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "audit_log` WHERE timestamp < ?")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("purgeAuditLog error: " + e.getMessage());
            return 0;
        }
    }

    @Override
    public int purgeInactivePlayers(long inactiveSinceMs) {
        long cutoff = System.currentTimeMillis() - inactiveSinceMs;
        try (Connection conn = getConnection()) {
            // Skip players that still have a ban or mute row.
            String sql = "DELETE FROM `" + prefix + "players` WHERE last_seen < ?"
                       + " AND uuid NOT IN (SELECT uuid FROM `" + prefix + "bans`)"
                       + " AND uuid NOT IN (SELECT uuid FROM `" + prefix + "mutes`)";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setLong(1, cutoff);
                return ps.executeUpdate();
            }
        } catch (Exception e) {
            plugin.getLogger().error("purgeInactivePlayers error: " + e.getMessage());
            return 0;
        }
    }

    // ─── Trusted IPs ──────────────────────────────────────────────────────────

    @Override
    public void addTrustedIP(UUID playerUUID, String ip) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT IGNORE INTO `" + prefix + "trusted_ips` (uuid, ip_address, server_id) VALUES (?, ?, ?)")) {
            ps.setString(1, playerUUID.toString());
            ps.setString(2, ip);
            ps.setString(3, serverId);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("addTrustedIP error: " + e.getMessage());
        }
    }

    @Override
    public void removeTrustedIP(UUID playerUUID, String ip) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "trusted_ips` WHERE uuid = ? AND ip_address = ?")) {
            ps.setString(1, playerUUID.toString());
            ps.setString(2, ip);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("removeTrustedIP error: " + e.getMessage());
        }
    }

    @Override
    public List<String> getTrustedIPs(UUID playerUUID) {
        List<String> ips = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT ip_address FROM `" + prefix + "trusted_ips` WHERE uuid = ?")) {
            ps.setString(1, playerUUID.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ips.add(rs.getString("ip_address"));
            }
        } catch (Exception e) {
            plugin.getLogger().error("getTrustedIPs error: " + e.getMessage());
        }
        return ips;
    }

    @Override
    public boolean isTrustedIP(UUID playerUUID, String ip) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT 1 FROM `" + prefix + "trusted_ips` WHERE uuid = ? AND ip_address = ?")) {
            ps.setString(1, playerUUID.toString());
            ps.setString(2, ip);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            plugin.getLogger().error("isTrustedIP error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void clearTrustedIPs(UUID playerUUID) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM `" + prefix + "trusted_ips` WHERE uuid = ?")) {
            ps.setString(1, playerUUID.toString());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().error("clearTrustedIPs error: " + e.getMessage());
        }
    }

    @Override
    public void reload() {
    }

    @Override
    public void close() {
        // The null check covers a failed pool start and isClosed makes repeat calls no-ops; after
        // closing, each storage method's connection request fails and is logged.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
