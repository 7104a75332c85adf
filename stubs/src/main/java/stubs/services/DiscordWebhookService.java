/* Stand-in web service (not Discord's): a webhook receiver that prints what it gets and rate-limits like Discord. */
package stubs.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code POST /api/webhooks/<id>/<token>}: answers 204 and prints {@code [discord <id>] <title> — <description>}
 * for each embed (and any {@code content}); a sixth request within 2 seconds on one webhook gets 429 with
 * Retry-After (seconds) and {@code {"retry_after": <seconds>}}.
 */
public final class DiscordWebhookService {

    private static final int LIMIT = 5;
    private static final long WINDOW_MS = 2000;

    private DiscordWebhookService() {
    }

    public static void register(final HttpServer server, final Path dataDir) {
        final Map<String, Deque<Long>> recent = new ConcurrentHashMap<>();
        server.createContext("/api/webhooks/", exchange -> {
            try (exchange) {
                final String[] parts = exchange.getRequestURI().getPath().substring("/api/webhooks/".length()).split("/");
                if (parts.length != 2 || !"POST".equals(exchange.getRequestMethod())) {
                    ServicesMain.send(exchange, 404, "{\"message\":\"Unknown Webhook\",\"code\":10015}");
                    return;
                }
                // The token in the path is never checked, so any token is accepted; Discord
                // refuses a wrong one.
                final String id = parts[0];
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                final long wait = claim(recent.computeIfAbsent(id, k -> new ArrayDeque<>()), System.currentTimeMillis());
                if (wait > 0) {
                    System.out.println("[discord " + id + "] 429 rate limited for " + wait + " ms");
                    exchange.getResponseHeaders().set("Retry-After", String.valueOf((wait + 999) / 1000));
                    ServicesMain.send(exchange, 429, "{\"message\":\"You are being rate limited.\",\"retry_after\":" + wait / 1000.0 + ",\"global\":false}");
                    return;
                }
                final JsonObject payload;
                try {
                    payload = JsonParser.parseString(body).getAsJsonObject();
                } catch (final RuntimeException e) {
                    ServicesMain.send(exchange, 400, "{\"message\":\"Cannot send an empty message\",\"code\":50006}");
                    return;
                }
                if (payload.has("content")) {
                    System.out.println("[discord " + id + "] " + payload.get("content").getAsString());
                }
                if (payload.has("embeds")) {
                    for (final JsonElement element : payload.getAsJsonArray("embeds")) {
                        final JsonObject embed = element.getAsJsonObject();
                        System.out.println("[discord " + id + "] " + text(embed, "title") + " — " + text(embed, "description"));
                    }
                }
                // The answer is always 204, even with ?wait=true, where Discord answers 200 with
                // the created message; a payload with neither content nor embeds also passes here,
                // while Discord rejects it as an empty message.
                exchange.sendResponseHeaders(204, -1);
            }
        });
    }

    /** Records a request in the webhook's 2-second window; returns 0, or the ms until the window frees. */
    private static long claim(final Deque<Long> times, final long now) {
        synchronized (times) {
            while (!times.isEmpty() && times.peekFirst() <= now - WINDOW_MS) {
                times.pollFirst();
            }
            if (times.size() >= LIMIT) {
                return times.peekFirst() + WINDOW_MS - now;
            }
            times.addLast(now);
            return 0;
        }
    }

    private static String text(final JsonObject embed, final String key) {
        return embed.has(key) && !embed.get(key).isJsonNull() ? embed.get(key).getAsString() : "";
    }
}
