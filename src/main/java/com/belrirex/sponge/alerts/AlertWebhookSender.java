package com.belrirex.sponge.alerts;

import com.belrirex.sponge.config.ConfigManager;
import com.belrirex.sponge.gson.JsonArray;
import com.belrirex.sponge.gson.JsonObject;
import com.belrirex.sponge.util.DateUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.logging.log4j.Logger;

/**
 * Posts staff alerts as Discord embeds to alerts.discord-webhook.url. Sending is asynchronous;
 * failures are logged as warnings and never reach the caller.
 */
public class AlertWebhookSender {

    private final ConfigManager config;
    private final Logger logger;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public AlertWebhookSender(final ConfigManager config, final Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    public void sendAlert(final AlertType type, final String playerName, final String executor, final String details) {
        if (!config.isAlertsWebhookEnabled()) return;
        final String url = config.getAlertsWebhookUrl();
        if (url == null || url.isEmpty()) return;

        final StringBuilder description = new StringBuilder()
            .append("**Player:** ").append(playerName).append("\n")
            .append("**Executor:** ").append(executor);
        if (details != null && !details.isEmpty()) {
            description.append("\n**Details:** ").append(details);
        }
        sendEmbed(url, null, type.getDisplayName(), type.getEmbedColor(), description.toString());
    }

    /**
     * Posts one embed, with an optional plain content line such as a role mention, to a Discord
     * webhook URL without waiting; failures are logged as warnings.
     */
    public void sendEmbed(final String url, final String content, final String title, final int color, final String description) {
        final JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("color", color);
        embed.addProperty("description", description);
        embed.addProperty("timestamp", DateUtils.formatForWebhook());
        final JsonArray embeds = new JsonArray();
        embeds.add(embed);
        final JsonObject body = new JsonObject();
        if (content != null) {
            body.addProperty("content", content);
        }
        body.add("embeds", embeds);

        try {
            final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("User-Agent", "BelriRex-Webhook/1.3.10")
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
            http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
                if (error != null) {
                    logger.warn("[Webhook] Failed to send \"" + title + "\" webhook: " + error.getMessage());
                } else if (response.statusCode() / 100 != 2) {
                    logger.warn("[Webhook] \"" + title + "\" webhook answered HTTP " + response.statusCode());
                }
            });
        } catch (final Exception e) {
            logger.warn("[Webhook] Failed to send \"" + title + "\" webhook: " + e.getMessage());
        }
    }
}
