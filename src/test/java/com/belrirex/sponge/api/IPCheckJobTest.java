package com.belrirex.sponge.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.sponge.TestServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.services.ServicesMain;

/** Login screening (IP check and player reputation), key validation, and the API commands (stats, version, health, kick) against the stand-in BelriRex API. */
class IPCheckJobTest {

    private static ServicesMain services;

    @BeforeAll
    static void startServices(@TempDir final Path data) throws Exception {
        final Path dir = Files.createDirectories(data.resolve("belrirex"));
        // The plan and rate limit on this line are what the stats test reads back as "Plan: pro"
        // and "600 req/min".
        Files.writeString(dir.resolve("keys.txt"), "test-key pro 600\n");
        // The tests expect an address in the first range to show as MEDIUM risk, Netherlands and
        // Tunnel VPN, and one in the second as LOW.
        Files.writeString(dir.resolve("ip-ranges.txt"),
            "45.83.64.0/22 | vpn | 85 | NL | Netherlands | Amsterdam | Tunnel VPN\n"
            + "81.2.69.0/24 | - | 5 | GB | United Kingdom | London | Home Broadband\n");
        // Griefer42 is flagged with the reason griefing, which the join test expects in its
        // refusal.
        Files.writeString(dir.resolve("players.txt"), "Griefer42 griefing\n");
        // Port 0 lets the services pick a free port; baseUrl gives the address back.
        services = ServicesMain.start(0, data);
        // An unreachable update address, so no update check leaves the machine.
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
    }

    @AfterAll
    static void stopServices() {
        services.stop();
    }

    /** Starts the server against the stand-in API with the given key and extra config. */
    static TestServer server(final Path dir, final String apiUrl, final String key, final Map<String, String> extra)
            throws Exception {
        System.setProperty("belrirex.api-url", apiUrl);
        // Strings carry their own quotes because override writes values as raw TOML; retry delays
        // of 10 and 20 keep the failing-API test short.
        final Map<String, String> config = new HashMap<>(Map.of("api-key", '"' + key + '"',
            "dashboard-api-url", '"' + services.baseUrl() + "/dashboard/player-checks\"",
            "auto-update.enabled", "false", "api-retry.initial-delay", "10", "api-retry.max-delay", "20"));
        // extra is applied last, so a test can replace any of these defaults.
        config.putAll(extra);
        return TestServer.start(dir, config);
    }

    @Test
    void joinsAreScreenedThroughTheApiAndReportedToTheDashboard(@TempDir final Path dir) throws Exception {
        try (TestServer server = server(dir, services.baseUrl(), "test-key", Map.of())) {
            server.await("API key validated successfully.");
            server.await("Server registered with BelriRex API (ID: ");

            server.run("join Vpn 45.83.64.10");
            server.await("Connection denied: VPN detected (risk: MEDIUM)");
            // A reserved documentation address outside both seeded ranges, which the test expects
            // to be refused as bogon.
            server.run("join Bogus 203.0.113.7");
            server.await("Connection denied: Bogon IP address");
            server.run("join Griefer42 81.2.69.7");
            server.await("Your account is flagged: griefing");

            server.run("join Steve 81.2.69.8");
            server.await("Allowed Steve (81.2.69.8) - Risk: LOW");
            // Alex joins from Steve's IP, which makes the alts command below list Alex with one
            // shared IP.
            server.run("join Alex 81.2.69.8");
            server.await("Allowed Alex (81.2.69.8)");
            // The reports are sent without waiting, after the IP is logged, so they may land a moment
            // after the log lines.
            String reports = "";
            // Polls up to 50 times at 100 ms, about 5 s, until both names appear; the first read
            // is made at once.
            for (int i = 0; i < 50 && !(reports.contains("\"Steve\"") && reports.contains("\"Alex\"")); i++) {
                Thread.sleep(i == 0 ? 0 : 100);
                reports = get(services.baseUrl() + "/dashboard/player-checks", "test-key");
            }
            // The refused VPN join is reported too, with its IP and the kicked action.
            assertTrue(reports.contains("\"username\":\"Vpn\",\"ip\":\"45.83.64.10\"") && reports.contains("\"action\":\"kicked\""), reports);
            assertTrue(reports.contains("\"username\":\"Alex\",\"ip\":\"81.2.69.8\""), reports);
            server.run("belrirex alts Steve");
            server.await("- Alex (1 shared IP(s))");
            assertTrue(server.isOnline("Steve"));

            // A kick shows the kicked player's IP analysis and alerts the staff
            server.run("join Mod 192.168.1.5 belrirex.alerts");
            server.run("belrirex kick Alex alt account");
            server.await("[Alex kicked] IP Analysis:");
            server.await("[Console] Risk: LOW");
            server.await("[Mod] [BelriRex] Console kicked Alex - alt account");
        }
    }

    @Test
    void checkStatsVersionAndHealthAnswerFromTheApi(@TempDir final Path dir) throws Exception {
        try (TestServer server = server(dir, services.baseUrl(), "test-key", Map.of("player-tracking.enabled", "false"))) {
            server.run("belrirex check 45.83.64.11");
            server.await("[Console] Risk Level: MEDIUM");
            server.await("[Console] Country: Netherlands");
            server.await("[Console] Company: Tunnel VPN");
            server.await("[Console] VPN: Yes");
            server.await("[Console] Bogon: No");

            server.run("belrirex stats");
            server.await("[Console] Plan: pro");
            server.await("[Console] Rate Limit: 600 req/min");
            // Only the prefix is matched because the hit count varies.
            server.await("[Console] Total Cached Hits: ");
            server.run("belrirex version");
            server.await("[Console] API Version: 1.0.0-standin");
            server.run("belrirex health");
            server.await("[Console] API Status: Reachable");
            server.await("[Console] API Key: Valid");
        }
    }

    @Test
    void aWrongKeyIsReportedInvalid(@TempDir final Path dir) throws Exception {
        try (TestServer server = server(dir, services.baseUrl(), "wrong-key", Map.of())) {
            server.await("INVALID API KEY!");
            server.run("belrirex health");
            // health checks the key again and shows the 401 status it got.
            server.await("[Console] API Key: Invalid (HTTP 401)");
        }
    }

    @Test
    void aFailingApiLetsThePlayerInAfterTheConfiguredAttempts(@TempDir final Path dir) throws Exception {
        final AtomicInteger lookups = new AtomicInteger();
        final HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            // Only paths under /v1/ip/ are counted, so other calls to the same server leave the
            // count unchanged.
            lookups.addAndGet(ex.getRequestURI().getPath().startsWith("/v1/ip/") ? 1 : 0);
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        failing.start();
        final String url = "http://127.0.0.1:" + failing.getAddress().getPort();
        // Three attempts with the 10 and 20 ms delays from server() fit well inside the await
        // timeout.
        try (TestServer server = server(dir, url, "test-key", Map.of("api-retry.max-attempts", "3"))) {
            server.run("join Steve 8.8.8.8");
            // Logged just before the error webhook is queued
            server.await("API error checking IP for Steve (8.8.8.8): HTTP 503");
            assertTrue(server.isOnline("Steve"));
            // Exactly three lookups, so the retries stopped at the configured count.
            assertEquals(3, lookups.get());
        } finally {
            // Runs after the server is closed, and also when starting or an assertion fails.
            failing.stop(0);
        }
    }

    /**
     * Sends a GET with the key in X-API-Key and asserts 200, so a rejected key or a wrong path
     * fails here instead of returning an error body.
     */
    static String get(final String url, final String key) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("X-API-Key", key).build();
        final HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return response.body();
    }
}
