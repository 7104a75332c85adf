/*
 * Boots the plugin in a TestServer on a temporary folder and follows it from start to stop: the
 * startup lines, the three config files it writes, the help command, a warning and its listing,
 * chat passing through, and the disable line on close. The second test starts twice on the same
 * folder, so the warning saved in the first run must be read back in the second. In that second
 * run, a player without belrirex.admin is refused and one with it sees the reason. The @BeforeAll
 * properties are set before any server starts, so both tests use the unreachable addresses.
 */
package com.belrirex.sponge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop: the server starts the plugin, runs its commands and chat, and stops it. */
class LifecycleTest {

    @BeforeAll
    static void services() {
        // Nothing listens there: the update check fails harmlessly, and nothing leaves the machine.
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
        System.setProperty("belrirex.api-url", "http://127.0.0.1:1");
    }

    @Test
    void startsRunsCommandsAndChatAndStops(@TempDir final Path dir) throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            // await matches by substring, so the banner must hold exactly this version text, or
            // the test fails after TestServer's 10 s timeout.
            server.await("[INFO] [belrirex] BelriRex v1.3.10 by BelriRex");
            server.await("BelriRex has been enabled successfully!");
            server.await("bStats metrics initialized successfully");
            // Checked only after the success line is seen, so a failure line printed before it is
            // already in the output.
            assertFalse(server.output().stream().anyMatch(l -> l.contains("Failed to initialize bStats")));
            for (final String file : new String[] {"config.toml", "whitelist.toml", "warnings.toml"}) {
                assertTrue(Files.exists(dir.resolve("config/belrirex/" + file)), file);
            }

            // Both "belrirex" here and "/belrirex" below are sent, so the console must accept the
            // command with or without the slash.
            server.run("belrirex");
            server.await("[Console] === BelriRex Commands ===");

            server.run("join Steve 192.168.1.20");
            assertTrue(server.isOnline("Steve"));
            server.run("belrirex warn Steve spam");
            // The limit after "1/" is left out, so the test does not depend on the configured
            // warning count.
            server.await("[Console] Warned Steve (1/");
            server.await("[Steve] You have been warned by Console");
            server.await("[Steve] Reason: spam");
            server.run("/belrirex warnings Steve");
            server.await("[Console] Total Warnings: 1");
            server.await("[Console]   Reason: spam");

            server.run("chat Steve hello");
            server.await("[chat] <Steve> hello");

            // close is called inside the try so the disable line can still be awaited on this
            // server; the try then closes it a second time.
            server.close();
            server.await("[INFO] [belrirex] BelriRex has been disabled.");
        }
    }

    @Test
    void configAndWarningsOutliveARestartAndAPlayerNeedsThePermission(@TempDir final Path dir) throws Exception {
        // With auto-update off the updater prints its disabled line instead of calling the
        // unreachable address.
        try (TestServer server = TestServer.start(dir, Map.of("auto-update.enabled", "false"))) {
            server.await("[AutoUpdater] Auto-update is disabled in config.");
            server.run("join Alex 192.168.1.21");
            server.run("belrirex warn Alex spam");
            server.await("Warned Alex");
            server.run("leave Alex");
            assertFalse(server.isOnline("Alex"));
        }
        // start(dir) rewrites config.toml from the bundle without overrides, but warnings.toml
        // from the first run is left in place.
        try (TestServer server = TestServer.start(dir)) {
            server.run("join Alex 192.168.1.21");
            server.run("as Alex belrirex warnings Alex");
            server.await("[Alex] You do not have permission");
            server.run("join Mod 192.168.1.22 belrirex.admin");
            // "pc" reaches the same warnings listing as "belrirex", so it must work as an alias.
            server.run("as Mod pc warnings Alex");
            server.await("[Mod]   Reason: spam");
        }
    }
}
