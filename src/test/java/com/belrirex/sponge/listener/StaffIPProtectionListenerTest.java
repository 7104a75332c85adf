/*
 * Tests staff IP protection on join through mismatch(). It brings Mod in twice from one IP so that
 * IP is trusted, then from a new IP so that Admin receives a mismatch alert. The action string
 * then decides what else happens: a kick, a ban on the unknown IP, or only the alert when the
 * value is not recognized. The last test starts with protection off and turns it on by rewriting
 * config.toml and reloading. Mod then joins from a new IP unchallenged, showing a reload does not
 * register the listener.
 */
package com.belrirex.sponge.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.sponge.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Staff IP protection on join. */
class StaffIPProtectionListenerTest {

    /**
     * The alert Admin sees. mismatch() waits for it, so each test using that helper starts after
     * the alert.
     */
    private static final String MISMATCH = "[Admin] [BelriRex] [IP MISMATCH] Mod logged in from unrecognized IP: 10.0.0.9";

    @BeforeAll
    static void services() {
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
    }

    /** Starts with protection on, Admin (alerts) online, and Mod's first IP 192.168.1.6 trusted; Mod then joins from 10.0.0.9. */
    private static TestServer mismatch(final Path dir, final String action) throws Exception {
        // The action is wrapped in double quotes because override values are TOML.
        final TestServer server = TestServer.start(dir, Map.of("auto-update.enabled", "false",
                "staff-ip-protection.enabled", "true", "staff-ip-protection.action", '"' + action + '"'));
        server.run("join Admin 192.168.1.5 belrirex.alerts");
        // These are two sessions from the same IP. The first trusts it without any alert and the
        // second matches it, which the check below confirms.
        server.run("join Mod 192.168.1.6 belrirex.ip.protected").run("leave Mod");
        server.run("join Mod 192.168.1.6 belrirex.ip.protected").run("leave Mod");
        assertFalse(server.output().stream().anyMatch(l -> l.contains("MISMATCH")), "the first IP is trusted silently");
        server.run("join Mod 10.0.0.9 belrirex.ip.protected");
        server.await(MISMATCH);
        return server;
    }

    @Test
    void kickAndAlertKicksStaffFromAnUnknownIPOnly(@TempDir final Path dir) throws Exception {
        try (TestServer server = mismatch(dir, "kick-and-alert")) {
            server.await("[Mod kicked] Your IP address is not recognized.");
            // Steve, who is not staff, joins from the IP Mod was kicked on, and Mod joins from the
            // trusted IP. Both stay online.
            server.run("join Steve 10.0.0.9").run("join Mod 192.168.1.6 belrirex.ip.protected");
            assertTrue(server.isOnline("Steve") && server.isOnline("Mod"));
            // Exactly one mismatch alert for Mod: the rejoin from the trusted IP raised none.
            assertEquals(1, server.output().stream().filter(l -> l.contains("IP MISMATCH] Mod")).count());
        }
    }

    @Test
    void autoBanBansTheUnknownIP(@TempDir final Path dir) throws Exception {
        try (TestServer server = mismatch(dir, "auto-ban")) {
            // Mod is kicked and the unknown IP is banned, so even Steve is refused there, with the
            // protection reason.
            server.await("[Mod kicked] [IP MISMATCH]");
            server.run("join Steve 10.0.0.9");
            server.await("[Steve refused] - Staff IP Protection: unrecognized IP");
        }
    }

    @Test
    void anUnknownActionOnlyAlerts(@TempDir final Path dir) throws Exception {
        // A mistyped action is a harmless mistake: it acts as alert-only.
        try (TestServer server = mismatch(dir, "kick-and-ban")) {
            // Only the alert was raised, so Mod is still online.
            assertTrue(server.isOnline("Mod"));
        }
    }

    @Test
    void theListenerIsOnlyRegisteredWhenEnabledAtStart(@TempDir final Path dir) throws Exception {
        // Without auto-trust a registered listener would kick Mod at once.
        try (TestServer server = TestServer.start(dir, Map.of("auto-update.enabled", "false", "staff-ip-protection.auto-trust-first-ip", "false"))) {
            server.run("join Admin 192.168.1.5 belrirex.alerts");
            final Path config = dir.resolve("config/belrirex/config.toml");
            // Switches protection on in the written config. The replace only matches if "enabled =
            // false" follows the section header directly.
            Files.writeString(config, Files.readString(config).replace("[staff-ip-protection]\nenabled = false", "[staff-ip-protection]\nenabled = true"));
            // Waiting for "reloaded" makes sure the reload has finished before Mod joins.
            server.run("belrirex reload").await("reloaded");
            server.run("join Mod 10.0.0.9 belrirex.ip.protected");
            // Mod gets in from an unknown IP with no alert, so the listener was not registered by
            // the reload.
            assertTrue(server.isOnline("Mod"));
            assertFalse(server.output().stream().anyMatch(l -> l.contains("MISMATCH")));
        }
    }
}
