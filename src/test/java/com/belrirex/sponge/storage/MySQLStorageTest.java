/*
 * Runs the moderation commands on MySQL storage and migrates data between file storage and MySQL.
 * Each test uses a fresh table prefix, so its rows in the shared database do not mix with those of
 * other tests or runs. State is checked after a restart on the same prefix. Rows that no command
 * can make, an old warning and a block of old audit entries, are inserted directly over JDBC. The
 * final check reads the migrated file back to confirm that only the newest audit entries are kept.
 */
package com.belrirex.sponge.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belrirex.sponge.TestServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Storage on MySQL and migrate: the moderation commands on a real MariaDB (started by .ci/run:
 * 127.0.0.1:3306, database belrirex_test, user belrirex), and migration both ways.
 */
class MySQLStorageTest {

    /**
     * Same host, database and account as config() below. It is used only for the direct inserts.
     */
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/belrirex_test";

    @BeforeAll
    static void services() {
        // An API key makes the plugin log the private IPs and names of joining players; the API
        // itself is never needed for them, so nothing listens there.
        System.setProperty("belrirex.api-url", "http://127.0.0.1:1");
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
    }

    /**
     * Builds the overrides. String values are wrapped in double quotes because they are TOML, and
     * type picks the backend: "MYSQL" or "YAML", the file storage.
     */
    private static Map<String, String> config(final String type, final String prefix) {
        final Map<String, String> config = new HashMap<>();
        config.put("api-key", "\"test-key\"");
        config.put("auto-update.enabled", "false");
        config.put("database.type", "\"" + type + "\"");
        config.put("database.mysql.host", "\"127.0.0.1\"");
        config.put("database.mysql.database", "\"belrirex_test\"");
        config.put("database.mysql.username", "\"belrirex\"");
        config.put("database.mysql.password", "\"belrirex\"");
        config.put("database.mysql.table-prefix", "\"" + prefix + "\"");
        return config;
    }

    /**
     * Returns "t", then nanoTime in base 36, then "_". For example, a nanoTime of 1,000,000 gives
     * "tlfls_". Two calls in one run get different values as the clock moves on.
     */
    private static String prefix() {
        return "t" + Long.toString(System.nanoTime(), 36) + "_";
    }

    @Test
    void moderationRoundTripOutlivesARestart(@TempDir final Path dir) throws Exception {
        final String prefix = prefix();
        try (TestServer server = TestServer.start(dir, config("MYSQL", prefix))) {
            // Steve and Alex share an IP, which the alts check reports as one shared IP.
            server.run("join Steve 192.168.1.20").run("join Alex 192.168.1.20").run("join Carl 192.168.1.30");
            server.run("join Bob 10.0.0.5");

            server.run("belrirex warn Alex spam");
            // Removing the only warning leaves 0. A new warning is then cleared, so the clear
            // reports 1.
            server.run("belrirex removewarning Alex 1");
            server.await("[Console] Remaining warnings: 0");
            server.run("belrirex warn Alex spam").run("belrirex clearwarnings Alex");
            server.await("[Console] Cleared 1 warning(s) for Alex.");
            server.run("belrirex warn Steve spam");
            server.run("belrirex warnings Steve");
            server.await("[Console] Total Warnings: 1");

            server.run("belrirex mute Steve noisy").run("chat Steve hi");
            server.await("[Steve] [BelriRex] You are permanently muted.");
            server.run("belrirex unmute Steve");
            server.await("[Console] Steve has been unmuted.");
            // The 10m mute is left in place so the restarted server can show it is still active.
            server.run("belrirex tempmute Steve 10m noisy");

            server.run("belrirex alts Steve");
            server.await("[Console] - Alex (1 shared IP(s))");

            server.run("belrirex trustip add Steve 10.0.0.1").run("belrirex trustip add Steve 10.0.0.2");
            server.run("belrirex trustip remove Steve 10.0.0.1").run("belrirex trustip list Steve");
            server.await("[Console] 1. 10.0.0.2");

            // Bob's ban also covers his IP, so the IP is unbanned and then the name is unbanned as
            // separate steps.
            server.run("belrirex ban Bob cheating");
            server.await("[Bob kicked] You have been permanently banned.");
            server.run("belrirex unban 10.0.0.5");
            server.await("[Console] IP address 10.0.0.5 has been unbanned.");
            server.run("belrirex unban Bob");
            server.await("[Console] Bob has been unbanned.");

            server.run("belrirex tempban Carl 2h griefing");
            server.await("[Carl kicked] You have been temporarily banned.");

            // A warning from long ago is purged, today's stays.
            try (Connection conn = DriverManager.getConnection(URL, "belrirex", "belrirex");
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO `" + prefix
                     + "warnings` (uuid, reason, issuer, timestamp, server_id) VALUES (?, 'old', 'Console', 1000, '')")) {
                ps.setString(1, UUID.randomUUID().toString());
                ps.executeUpdate();
            }
            server.run("belrirex purge warnings 1");
            server.await("[Console] Purged 1 warnings older than 1 days.");
        }

        // Same prefix, so the new server reads the tables the first one wrote.
        try (TestServer server = TestServer.start(dir, config("MYSQL", prefix))) {
            server.run("belrirex warnings Steve");
            server.await("[Console]   Reason: spam");
            server.run("join Carl 192.168.1.30");
            // Carl's 2h tempban has run only briefly, so 1h 59m is left.
            server.await("This ban expires in: 1h 59m");
            server.run("join Steve 192.168.1.20").run("chat Steve hi");
            // Some seconds of the 10m mute have passed, so the time left starts at 9m.
            server.await("[Steve] [BelriRex] You are muted. Time remaining: 9m");
        }
    }

    @Test
    void migratesTomlDataToMySQLAndBack(@TempDir final Path dir) throws Exception {
        final String prefix = prefix();
        // File storage goes first, with the MySQL settings already in place for migrate to use.
        try (TestServer server = TestServer.start(dir, config("YAML", prefix))) {
            server.run("join Steve 192.168.1.20").run("join Alex 192.168.1.21");
            server.run("belrirex warn Steve spam").run("belrirex mute Steve noisy");
            server.run("belrirex ban Alex cheating");
            server.run("belrirex migrate mysql");
            // Two players. Steve has one warning and one mute, Alex has one ban, each player has
            // one IP in history, and Alex's ban adds one IP ban.
            server.await("[Console] Players: 2 | Warnings: 1 | Bans: 1 | Mutes: 1");
            server.await("[Console] IP History: 2 | IP Bans: 1 | Audit Entries: 0");
        }
        // MYSQL on the same prefix shows the migrated rows are what this server reads.
        try (TestServer server = TestServer.start(dir, config("MYSQL", prefix))) {
            server.run("belrirex warnings Steve");
            server.await("[Console]   Reason: spam");
            server.run("join Alex 192.168.1.21");
            server.await("[Alex refused] You are banned from this server.");
            // A thousand older entries: the newest thousand, the unban among them, are what migrate.
            try (Connection conn = DriverManager.getConnection(URL, "belrirex", "belrirex");
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO `" + prefix + "audit_log` (action, target, executor,"
                     + " timestamp, server_id) SELECT 'warn', 'Old', 'Console', seq, '' FROM seq_1_to_1000")) {
                ps.executeUpdate();
            }
            // The unban makes 1001 audit entries. Migration keeps 1000 of them, and the ban and IP
            // ban counts drop to 0.
            server.run("belrirex unban Alex").run("belrirex migrate yaml");
            server.await("[Console] Players: 2 | Warnings: 1 | Bans: 0 | Mutes: 1");
            server.await("[Console] IP History: 2 | IP Bans: 0 | Audit Entries: 1000");
        }
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the matches. Exactly one unban entry shows that the newest entry was kept.
        assertEquals(1, java.nio.file.Files.readString(dir.resolve("config/belrirex/warnings.toml")).split("action = \"unban\"", -1).length - 1);
    }
}
