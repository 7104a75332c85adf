/*
 * Tests screening at login: stored bans and the IP bans that come with them, lifting of expired
 * bans, and the accounts-per-IP limit in its blocking and kick-oldest modes. One services instance
 * from TestServer is started before the tests and stopped after all of them, so every server here
 * runs with an API key. The ban test starts two servers in one directory so the second reads what
 * the first stored. The expiry test instead writes warnings.toml by hand. The limit tests rely on
 * awaitLogged and tick to control timing.
 */
package com.belrirex.sponge.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.sponge.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.services.ServicesMain;

/**
 * Stored bans and the accounts-per-IP limit at login, with an API key and the stand-in
 * BelriRex API (without a key the plugin screens no login, and logs no name or IP).
 */
class PlayerConnectionListenerTest {

    private static ServicesMain services;

    @BeforeAll
    static void services(@TempDir final Path data) throws Exception {
        services = TestServer.keyedServices(data);
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
    }

    @AfterAll
    static void stopServices() {
        services.stop();
    }

    /**
     * Builds overrides that turn the limit on. Values are TOML, so enforcement is wrapped in
     * double quotes while max-accounts stays a bare number. For example, limit(2, "KICK_OLDEST")
     * sets enforcement to "KICK_OLDEST" with quotes and max-accounts to 2.
     */
    private static Map<String, String> limit(final int max, final String enforcement) {
        return Map.of("account-per-ip-limit.enabled", "true",
                "account-per-ip-limit.max-accounts", String.valueOf(max), "account-per-ip-limit.enforcement", '"' + enforcement + '"');
    }

    @Test
    void bannedAndTempBannedPlayersAndTheirIPsAreRefusedAfterARestart(@TempDir final Path dir) throws Exception {
        try (TestServer server = TestServer.start(dir, services, Map.of())) {
            server.run("join Steve 192.168.1.20").run("join Alex 192.168.1.21");
            // Steve is banned for good and Alex for 2h. The second server shows that each ban also
            // covers that player's IP.
            server.run("belrirex ban Steve griefing spawn").run("belrirex tempban Alex 2h xray");
            server.await("[Alex kicked] [TEMPORARILY BANNED]");
        }
        try (TestServer server = TestServer.start(dir, services, Map.of())) {
            server.run("join Steve 192.168.1.20");
            server.await("[Steve refused] - griefing spawn");
            server.await("[Steve refused] This ban is permanent.");
            server.run("join Alex 192.168.1.21");
            server.await("[Alex refused] - xray");
            server.await("[Alex refused] This ban expires in: 1h 59m");
            // Bob and Carl are new names on Steve's and Alex's IPs. They are refused by the IP
            // bans, with the original reasons.
            server.run("join Bob 192.168.1.20").run("join Carl 192.168.1.21");
            server.await("[Bob refused] [IP BANNED]");
            server.await("[Bob refused] - griefing spawn");
            server.await("[Carl refused] This IP address is banned from this server.");
            server.await("[Carl refused] - xray");
            // Dan comes from an IP that neither ban covers, so he gets in.
            server.run("join Dan 192.168.1.22");
            assertTrue(server.isOnline("Dan"));
            assertFalse(server.isOnline("Steve") || server.isOnline("Alex") || server.isOnline("Bob") || server.isOnline("Carl"));
        }
    }

    @Test
    void expiredBansAreLiftedAtLogin(@TempDir final Path dir) throws Exception {
        // Built the same way as the base class's uuid helper, so the seeded entry belongs to the
        // player who joins as Steve.
        final UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        final Path file = dir.resolve("config/belrirex/warnings.toml");
        Files.createDirectories(file.getParent());
        // The player ban and the IP ban both expire at 1000, long past, so both count as expired
        // at the first login. The IP table key uses underscores where the address has dots.
        Files.writeString(file, "[players." + steve + ".ban]\nbanned = true\nexpires = 1000\nreasons = [\"old\"]\n"
                + "[banned-ips.192_168_1_20]\nip = \"192.168.1.20\"\nbanned = true\nexpires = 1000\nreasons = [\"old\"]\n");
        try (TestServer server = TestServer.start(dir, services, Map.of())) {
            server.run("join Steve 192.168.1.20");
            assertTrue(server.isOnline("Steve"), String.join("\n", server.output()));
        }
        // The file is read after the server has closed. The reason "old" is gone, so both lifted
        // bans were removed from the stored file.
        assertFalse(Files.readString(file).contains("old"));
    }

    @Test
    void blockRefusesAccountsOverTheLimitUntilOneLeaves(@TempDir final Path dir) throws Exception {
        // An unknown enforcement mode is a harmless mistake: it acts as BLOCK.
        try (TestServer server = TestServer.start(dir, services, limit(1, "KICK_NEWEST"))) {
            // With a limit of 1, Alex is the second account on Steve's IP and is refused, with the
            // count shown as 1/1.
            server.run("join Steve 81.2.69.7").run("join Alex 81.2.69.7");
            server.await("[Alex refused] Too many accounts from your IP (1/1).");
            // Bob uses a different IP, and Carl and Dan share one yet both stay online, unlike the
            // Steve and Alex pair.
            server.run("join Bob 81.2.69.8");
            server.run("join Carl 192.168.1.9").run("join Dan 192.168.1.9");
            assertTrue(server.isOnline("Steve") && server.isOnline("Bob") && server.isOnline("Carl") && server.isOnline("Dan"));
            // Steve's leaving frees his IP's only slot, so Alex now gets in.
            server.run("leave Steve").run("join Alex 81.2.69.7");
            awaitLogged(dir, "Steve", "Bob", "Alex");
            assertTrue(server.isOnline("Alex"), "Steve's session ended when he left");
        }
    }

    @Test
    void kickOldestMakesRoomByKickingTheFirstSession(@TempDir final Path dir) throws Exception {
        try (TestServer server = TestServer.start(dir, services, limit(2, "KICK_OLDEST"))) {
            server.run("join Steve 81.2.69.7");
            // Each pause puts Steve, Alex and Bob on distinct connection times, so Steve is
            // clearly the oldest session.
            tick();
            server.run("join Alex 81.2.69.7");
            tick();
            // Bob is the third account with a limit of 2, so the oldest session, Steve's, is
            // kicked to make room.
            server.run("join Bob 81.2.69.7");
            server.await("[Steve kicked] Another account from your IP joined, so you were disconnected.");
            assertTrue(server.isOnline("Alex") && server.isOnline("Bob") && !server.isOnline("Steve"));
            // After Alex leaves, Bob is alone on the IP, so Carl brings it back to 2 and no one is
            // kicked.
            server.run("leave Alex").run("join Carl 81.2.69.7");
            awaitLogged(dir, "Steve", "Alex", "Bob", "Carl");
            assertTrue(server.isOnline("Bob") && server.isOnline("Carl"), "no kick while under the limit");
        }
    }

    /** Waits until the API checks have logged each player, so that no write is left when the server stops. */
    private static void awaitLogged(final Path dir, final String... names) throws Exception {
        final Path file = dir.resolve("config/belrirex/warnings.toml");
        // The file is read again on each check. The loop gives up after 200 tries of 50 ms, about
        // 10 seconds, and returns quietly, leaving any failure to the caller's assertion.
        for (int i = 0; i < 200 && !Arrays.stream(names).allMatch(Files.readString(file)::contains); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits for the clock to move on, so sessions get distinct connection times. */
    private static void tick() {
        // Busy-waits until the millisecond clock changes, usually within about a millisecond.
        final long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.onSpinWait();
        }
    }
}
