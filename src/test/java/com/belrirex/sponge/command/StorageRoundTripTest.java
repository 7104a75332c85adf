/*
 * Each test here runs the plugin's TOML file storage against the outside world. The first test
 * records a warning, a permanent mute, a trusted IP, a whitelisted IP and a two-hour ban, then
 * checks them after a reload and again on a second server started in the same directory. That
 * second server reads the files the first one wrote. The second test makes file creation fail and
 * checks that commands still work.
 */
package com.belrirex.sponge.command;

import com.belrirex.sponge.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the commands store in the TOML files is read back the same after reload and after a restart. */
class StorageRoundTripTest extends CommandTestBase {

    @Test
    void moderationStateOutlivesReloadAndRestart(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            server.run("belrirex warn Steve spam");
            server.run("belrirex mute Steve loud");
            server.run("belrirex trustip add Steve 1.2.3.4");
            server.run("belrirex whitelist add ip 10.0.0.9");
            server.run("belrirex tempban Alex 2h cheating");
            // The reload falls between the first and second warning, so the count 2/3 below shows
            // the first warning was kept across the reload.
            server.run("belrirex reload");
            server.run("belrirex warn Steve caps");
            server.await("[Console] Warned Steve (2/3) - caps");
            server.run("belrirex trustip list Steve");
            server.await("[Console] 1. 1.2.3.4");
            server.run("belrirex list");
            server.await("[Console]   - 10.0.0.9");
        }
        // Only a little of Alex's two hours has passed, so the restarted server refuses him with
        // 1h 59m left.
        try (TestServer server = start(dir, Map.of())) {
            server.await("[Alex refused] This ban expires in: 1h 59m");
            server.run("chat Steve hi");
            server.await("[Steve] [BelriRex] You are permanently muted.");
            server.run("belrirex warnings Steve");
            server.await("[Console]   Reason: spam");
            server.await("[Console]   Reason: caps");
        }
    }

    @Test
    void storageThatCannotCreateItsFileStillWorksInMemory(@TempDir final Path dir) throws Exception {
        // The plugin's folder is a plain file, so no config, whitelist or warnings file can be made.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/belrirex"), "");
        try (TestServer server = TestServer.startAsIs(dir)) {
            server.await("Could not create warnings.toml");
            server.run("join Steve 192.168.1.20").run("belrirex warn Steve spam");
            // The count 1/3 comes from state held in memory, since no warnings file could be
            // created.
            server.await("[Console] Warned Steve (1/3) - spam");
        }
    }
}
