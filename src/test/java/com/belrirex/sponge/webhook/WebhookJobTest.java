/*
 * Exercises staff alerts and Discord webhook posts against one set of local services shared by all
 * tests. The services start once with a key file and an IP-range file, and system properties point
 * the plugin at them. start gives each server a main webhook on its own id, so Printed, which
 * captures what the services print, can tell each test's payloads apart. Each test joins players
 * or runs console commands, then waits for server output and received payloads.
 */
package com.belrirex.sponge.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belrirex.sponge.Printed;
import com.belrirex.sponge.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.services.ServicesMain;

/** Staff alerts in game and to the alerts webhook, and the main webhook feed with its rate limit and retries. */
class WebhookJobTest {

    /**
     * Static because the BeforeAll and AfterAll methods that set and stop it are static.
     */
    private static ServicesMain services;

    @BeforeAll
    static void startServices(@TempDir final Path data) throws Exception {
        final Path dir = Files.createDirectories(data.resolve("belrirex"));
        // The key start's config uses as api-key.
        Files.writeString(dir.resolve("keys.txt"), "test-key pro 600\n");
        // One range marked vpn with location fields; players joining from addresses inside it are
        // denied as VPN users.
        Files.writeString(dir.resolve("ip-ranges.txt"), "45.83.64.0/22 | vpn | 85 | NL | Netherlands | Amsterdam | Tunnel VPN\n");
        services = ServicesMain.start(0, data);
        // Keeps update checks off these services; start's config also disables auto-update.
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
        System.setProperty("belrirex.api-url", services.baseUrl());
    }

    @AfterAll
    static void stopServices() {
        services.stop();
    }

    /** The server with the main webhook on the stand-in receiver's webhook {@code id}. */
    private static TestServer start(final Path dir, final String id, final Map<String, String> extra) throws Exception {
        // Text values carry their own quotes, so the config reads them as strings.
        final Map<String, String> config = new HashMap<>(Map.of("api-key", "\"test-key\"", "auto-update.enabled", "false",
            "dashboard-api-url", '"' + services.baseUrl() + "/dashboard/player-checks\"",
            "discord-webhook.enabled", "true", "discord-webhook.url", '"' + webhook(id) + '"'));
        // Entries in extra replace these defaults, e.g. the burst limit.
        config.putAll(extra);
        return TestServer.start(dir, config);
    }

    private static String webhook(final String id) {
        // Both id and token derive from the id: "10" gives /api/webhooks/10/token-10.
        return services.baseUrl() + "/api/webhooks/" + id + "/token-" + id;
    }

    @Test
    void aBanReachesTheAlertsWebhookAndPermittedPlayersUntilTheyTurnAlertsOff(@TempDir final Path dir) throws Exception {
        // The main webhook posts to id 10 and the alerts webhook to id 11.
        try (Printed printed = new Printed(); TestServer server = start(dir, "10", Map.of(
                "alerts.discord-webhook.enabled", "true", "alerts.discord-webhook.url", '"' + webhook("11") + '"'))) {
            // Mod holds both admin and alerts permissions, Helper only admin, and Steve and Alex
            // neither; so only Mod should receive the ban notice in game.
            server.run("join Mod 192.168.1.5 belrirex.admin belrirex.alerts");
            server.run("join Helper 192.168.1.6 belrirex.admin");
            server.run("join Steve 192.168.1.7");
            server.run("join Alex 192.168.1.8");
            server.run("belrirex ban Steve griefing");
            server.await("[Mod] [BelriRex] Console banned Steve - griefing");
            printed.await("[discord 11] Banned — **Player:** Steve\n**Executor:** Console\n**Details:** griefing");

            // Runs the command as Mod, turning Mod's alerts off.
            server.run("as Mod belrirex alerts");
            server.await("[Mod] Staff alerts have been disabled.");
            server.run("belrirex warn Alex spam");
            // The in-game alerts go out before the webhook is posted.
            printed.await("[discord 11] Warned — **Player:** Alex\n**Executor:** Console\n**Details:** spam");
            // The warn already reached the webhook, which per the note above comes after the
            // in-game alerts. So no matching line means neither Mod nor Helper was sent one.
            assertFalse(server.output().stream().anyMatch(l -> l.startsWith("[Mod] [BelriRex] Console warned")
                || l.startsWith("[Helper] [BelriRex]")), String.join("\n", server.output()));
        }
    }

    @Test
    void aDeniedJoinReachesTheMainWebhookWithTheConfiguredFields(@TempDir final Path dir) throws Exception {
        try (Printed printed = new Printed(); TestServer server = start(dir, "20", Map.of(
                "discord-webhook.embeds.denied.title", "\"VPN blocked\"", "discord-webhook.data-fields.show-company", "false"))) {
            server.run("join Vpn 45.83.64.10");
            server.await("Connection denied: VPN detected");
            // Waits until every part has arrived and returns the text, which must show the
            // configured fields and lack Company.
            final String text = printed.await("[discord 20] ❌ VPN blocked — **Player:** Vpn\n",
                "**IP Address:** 45.83.64.10\n**Risk Level:** MEDIUM\n**Country:** 🇳🇱 Netherlands\n**City:** Amsterdam\n**VPN:** Yes\n");
            assertFalse(text.contains("**Company:**"), text);
        }
    }

    @Test
    void aBurstPastTheRateLimitIsRetriedUntilEveryPayloadArrives(@TempDir final Path dir) throws Exception {
        try (Printed printed = new Printed(); TestServer server = start(dir, "30", Map.of())) {
            // Another sender on the same webhook has used up its 2-second window.
            final HttpClient http = HttpClient.newHttpClient();
            // Each of the five posts must be accepted with 204, so the receiver's window is full
            // before the plugin sends anything.
            for (int i = 0; i < 5; i++) {
                final HttpRequest post = HttpRequest.newBuilder(URI.create(webhook("30")))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"content\":\"other sender\"}")).build();
                assertEquals(204, http.send(post, HttpResponse.BodyHandlers.discarding()).statusCode());
            }
            // Six joins from the VPN range are each denied, giving six payloads to send.
            for (int i = 1; i <= 6; i++) {
                server.run("join Vpn" + i + " 45.83.64." + i);
            }
            // The receiver refuses with 429 and the plugin logs its first retry. Even so, every
            // one of the six players' payloads must still arrive.
            printed.await("[discord 30] 429 rate limited");
            server.await("[Webhook] Retry attempt 1 after status 429");
            for (int i = 1; i <= 6; i++) {
                printed.await("**Player:** Vpn" + i + "\n");
            }
        }
    }

    @Test
    void aBurstLimitOfOneStillKeepsTheSendsWithinTheWindow(@TempDir final Path dir) throws Exception {
        // Only one send is allowed per burst.
        try (Printed printed = new Printed(); TestServer server = start(dir, "40", Map.of("discord-webhook.rate-limit.burst-limit", "1"))) {
            for (int i = 1; i <= 6; i++) {
                server.run("join Vpn" + i + " 45.83.64." + i);
            }
            final String text = printed.await("**Player:** Vpn1\n", "**Player:** Vpn2\n", "**Player:** Vpn3\n",
                "**Player:** Vpn4\n", "**Player:** Vpn5\n", "**Player:** Vpn6\n");
            // No 429 was printed, so the plugin's own spacing kept all six sends within the
            // receiver's window.
            assertFalse(text.contains("429 rate limited"), text);
        }
    }
}
