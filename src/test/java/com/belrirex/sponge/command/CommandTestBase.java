package com.belrirex.sponge.command;

import com.belrirex.sponge.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import stubs.services.ServicesMain;

/**
 * Runs the plugin against the stand-in BelriRex API, so that joining players are recorded (name and
 * IP) and can be named by commands once offline.
 */
abstract class CommandTestBase {

    private static ServicesMain services;

    @BeforeAll
    static void startServices(@TempDir final Path data) throws Exception {
        services = TestServer.keyedServices(data);
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
    }

    @AfterAll
    static void stopServices() {
        services.stop();
    }

    /** Starts the server with the overrides; Admin (belrirex.admin, belrirex.alerts), Steve and Alex join. */
    static TestServer start(final Path dir, final Map<String, String> overrides) throws Exception {
        final TestServer server = TestServer.start(dir, services, overrides);
        server.run("join Admin 192.168.1.5 belrirex.admin belrirex.alerts");
        server.run("join Steve 192.168.1.20");
        server.run("join Alex 192.168.1.21");
        return server;
    }

    /** Writes warnings.toml before the server starts. */
    static void storage(final Path dir, final String toml) throws Exception {
        Files.createDirectories(dir.resolve("config/belrirex"));
        Files.writeString(dir.resolve("config/belrirex/warnings.toml"), toml);
    }

    /** The UUID the stand-in server gives a player of that name. */
    static UUID uuid(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
