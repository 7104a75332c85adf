package com.belrirex.sponge.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.Printed;
import com.belrirex.sponge.TestServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.services.ServicesMain;

/** Update check, status, apply, the admin notice and the swap at stop, against the stand-in Modrinth. */
class UpdateJobTest {

    private ServicesMain services;

    @AfterEach
    void stopServices() {
        services.stop();
    }

    /** Starts the services with {@code belrirex-sponge-<version>.jar} (and changelog) for each version; returns the last jar. */
    private Path publish(final Path dir, final String... versions) throws Exception {
        final Path modrinth = Files.createDirectories(dir.resolve("services/modrinth"));
        Path jar = null;
        for (final String version : versions) {
            jar = Files.writeString(modrinth.resolve("belrirex-sponge-" + version + ".jar"), "BelriRex " + version + " jar");
            Files.writeString(modrinth.resolve("belrirex-sponge-" + version + ".txt"), "Faster checks in " + version + "\nFixes");
        }
        services = ServicesMain.start(0, dir.resolve("services"));
        System.setProperty("belrirex.modrinth-api", services.baseUrl());
        System.setProperty("belrirex.api-url", "http://127.0.0.1:1");
        return jar;
    }

    /**
     * The run as a server owner does it: the plugin jar in mods/ of the stand-in server in a
     * JVM of its own (in this one the plugin runs from target/classes, a folder no jar can replace).
     */
    @Test
    void aNewerVersionIsFoundNoticedAppliedAndSwappedInAtStop(@TempDir final Path dir) throws Exception {
        final Path update = publish(dir, "1.3.9", "1.3.11");
        final Path classes = Path.of(BelriRexPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final Path plugin = Files.createDirectories(dir.resolve("server/mods")).resolve("belrirex-sponge-1.3.10.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(plugin)); Stream<Path> files = Files.walk(classes)) {
            for (final Path file : files.filter(Files::isRegularFile).toList()) {
                zip.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
            }
        }
        final String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(entry -> !Path.of(entry).toAbsolutePath().equals(classes)).collect(Collectors.joining(File.pathSeparator));
        final Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbelrirex.modrinth-api=" + services.baseUrl(), "-Dbelrirex.api-url=http://127.0.0.1:1",
                "-cp", classpath, "stubs.server.Main")
            .directory(dir.resolve("server").toFile()).redirectErrorStream(true).start();
        final List<String> lines = new ArrayList<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (final Exception ignored) {
                // The server has ended.
            }
        });
        reader.start();
        try (OutputStream stdin = server.getOutputStream(); PrintWriter console = new PrintWriter(stdin, true, StandardCharsets.UTF_8)) {
            await(lines, "[AutoUpdater] Update available: v1.3.11 (running v1.3.10)");
            console.println("join Admin 192.168.1.5 belrirex.admin");
            await(lines, "[Admin] [BelriRex] Update available: v1.3.11 (running v1.3.10)");
            console.println("belrirex update check");
            await(lines, "[Console] Update found: v1.3.11");
            console.println("belrirex update status");
            await(lines, "[Console] Status: Update available!");
            await(lines, "[Console] Faster checks in 1.3.11");
            console.println("belrirex update apply");
            await(lines, "[AutoUpdater] SHA-1 verified.");
            await(lines, "[Admin] [BelriRex] v1.3.11 downloaded");
            final Path staged = dir.resolve("server/config/belrirex/pending-update/belrirex-sponge-1.3.11.jar");
            assertArrayEquals(Files.readAllBytes(update), Files.readAllBytes(staged));
            console.println("stop");
            assertTrue(server.waitFor(20, TimeUnit.SECONDS));
            reader.join(5_000);
            await(lines, "[AutoUpdater] Successfully replaced plugin JAR with v1.3.11.");
            assertArrayEquals(Files.readAllBytes(update), Files.readAllBytes(plugin));
            assertFalse(Files.exists(staged));
        } finally {
            server.destroyForcibly();
        }
    }

    @Test
    void aJarWhoseSha1DoesNotMatchIsDiscardedAndTheUpdateWebhookIsSent(@TempDir final Path dir) throws Exception {
        final Path jar = publish(dir, "1.3.11");
        final String webhook = services.baseUrl() + "/api/webhooks/40/token";
        try (Printed printed = new Printed(); TestServer server = TestServer.start(dir.resolve("server"), Map.of(
                "discord-webhook.enabled", "true", "discord-webhook.url", '"' + webhook + '"', "discord-webhook.events.update", "true"))) {
            server.await("[AutoUpdater] Update available: v1.3.11");
            printed.await("[discord 40] BelriRex Update Available — **Current:** v1.3.10\n**Latest:** v1.3.11\n\n"
                + "**Changelog:**\nFaster checks in 1.3.11\nFixes");
            // The listing's size and SHA-1 are taken; the jar now served has the same size, other bytes.
            Files.writeString(jar, "BelriRex 1.3.11 JAR");
            server.run("belrirex update apply");
            server.await("[AutoUpdater] SHA-1 mismatch. Discarding.");
            assertFalse(Files.exists(dir.resolve("server/config/belrirex/pending-update/belrirex-sponge-1.3.11.jar")));
        }
    }

    @Test
    void theRunningVersionIsUpToDate(@TempDir final Path dir) throws Exception {
        publish(dir, "1.3.10");
        try (TestServer server = TestServer.start(dir.resolve("server"))) {
            server.run("belrirex update check");
            server.await("[Console] You are running the latest version.");
            server.run("belrirex update status");
            server.await("[Console] Status: Up to date");
        }
    }

    private static void await(final List<String> lines, final String part) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 20_000;
        synchronized (lines) {
            while (lines.stream().noneMatch(l -> l.contains(part))) {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    fail("Not seen within 20 s: " + part + "\n" + String.join("\n", lines));
                }
                lines.wait(left);
            }
        }
    }
}
