/*
 * Sends webhook notifications for player checks, moderation actions, reports and updates. Each
 * queued send method checks the shutdown flag and config switches, wraps its arguments in a
 * WebhookPayload and enqueues it. The queue, started in the constructor, hands payloads to
 * processPayload, which waits on the rate limiter, builds JSON through WebhookEmbedBuilder and
 * posts it, retrying through WebhookRetryHandler when enabled. sendUpdateWebhook instead builds
 * its JSON by hand and posts once on the Sponge async scheduler, outside the queue, the limiter
 * and the retries. shutdown sets the flag before draining the queue.
 */
package com.belrirex.sponge.webhook;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.api.IPCheckResult;
import com.belrirex.sponge.config.ConfigManager;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class WebhookManager {
    /**
     * Accepts only https URLs on discord.com that have a numeric id and a token of word characters
     * or hyphens with nothing after it, so a trailing slash or a query string fails the match.
     */
    private static final Pattern DISCORD_WEBHOOK_PATTERN = Pattern.compile(
            "^https://discord\\.com/api/webhooks/\\d+/[\\w-]+$"
    );

    private final BelriRexPlugin plugin;
    private final Logger logger;
    private final WebhookQueue queue;
    private final WebhookRateLimiter rateLimiter;
    private final WebhookRetryHandler retryHandler;
    private final WebhookEmbedBuilder embedBuilder;
    /**
     * Volatile so that the write in shutdown is seen by send methods called from other threads;
     * once it is true, every send method returns at once.
     */
    private volatile boolean shuttingDown = false;

    public WebhookManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        ConfigManager config = plugin.getConfigManager();

        // The limits, retry settings and queue size are read once here, so changing them later in
        // the config has no effect on this manager.
        this.rateLimiter = new WebhookRateLimiter(
                config.getWebhookRateLimitPerSecond(),
                config.getWebhookRateLimitBurst()
        );

        this.retryHandler = new WebhookRetryHandler(
                config.getWebhookRetryMaxAttempts(),
                config.getWebhookRetryInitialDelay(),
                config.getWebhookRetryMaxDelay(),
                config.getWebhookRetryMultiplier()
        );

        this.embedBuilder = new WebhookEmbedBuilder(config);

        this.queue = new WebhookQueue(
                config.getWebhookQueueSize(),
                logger,
                config.shouldLogWebhookFailures()
        );

        // From this call on the queue may invoke processPayload, which is why the limiter, retry
        // handler and embed builder are all assigned above.
        queue.start(this::processPayload);

        // Validation runs only during construction and only when both the startup check and
        // webhooks are enabled; a failure is logged but does not stop the manager.
        if (config.shouldValidateWebhookUrlOnStartup() && config.isWebhookEnabled()) {
            validateWebhookUrl();
        }
    }

    private void validateWebhookUrl() {
        String webhookUrl = plugin.getConfigManager().getWebhookUrl();
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            logger.warn("[Webhook] No webhook URL configured");
            return;
        }

        if (!DISCORD_WEBHOOK_PATTERN.matcher(webhookUrl).matches()) {
            logger.warn("[Webhook] Invalid Discord webhook URL format");
            return;
        }

        try {
            // A GET on a webhook URL returns its details without posting a message, so a 200 shows
            // the id and token are accepted; connect and read each time out after 5000 ms.
            URL url = new URL(webhookUrl);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                logger.info("[Webhook] Discord webhook URL validated successfully");
            } else {
                logger.warn("[Webhook] Discord webhook validation failed with status: {}", responseCode);
            }

            conn.disconnect();
        } catch (Exception e) {
            logger.warn("[Webhook] Failed to validate webhook URL: {}", e.getMessage());
        }
    }

    public void sendDeniedWebhook(String playerName, String uuid, String ipAddress, IPCheckResult result) {
        // The checks come before any payload is built, so a shutdown or disabled webhook costs
        // nothing; the per-event switch is checked last.
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;
        if (!plugin.getConfigManager().shouldWebhookOnDenied()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.DENIED,
                playerName, uuid, ipAddress, result
        );

        queue.enqueue(payload);
    }

    public void sendAcceptedWebhook(String playerName, String uuid, String ipAddress, IPCheckResult result) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;
        if (!plugin.getConfigManager().shouldWebhookOnAccepted()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.ACCEPTED,
                playerName, uuid, ipAddress, result
        );

        queue.enqueue(payload);
    }

    public void sendWhitelistedWebhook(String playerName, String uuid, String ipAddress) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;
        if (!plugin.getConfigManager().shouldWebhookOnWhitelisted()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.WHITELISTED,
                playerName, uuid, ipAddress
        );

        queue.enqueue(payload);
    }

    public void sendErrorWebhook(String playerName, String uuid, String ipAddress, String error) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;
        if (!plugin.getConfigManager().shouldWebhookOnError()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.ERROR,
                playerName, uuid, ipAddress, error
        );

        queue.enqueue(payload);
    }

    public void sendUpdateWebhook(String currentVersion, String newVersion, String changelog, String downloadUrl) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;

        // A changelog longer than 300 characters is cut to its first 300 plus "...", so 350
        // characters become 303; null or empty gives a fixed placeholder.
        String changelogSummary = changelog != null && !changelog.isEmpty()
            ? (changelog.length() > 300 ? changelog.substring(0, 300) + "..." : changelog)
            : "No changelog available.";

        // The description is embedded verbatim into a hand-built JSON string
        String description = "**Current:** v" + currentVersion + "\\n" +
                           "**Latest:** v" + newVersion + "\\n\\n" +
                           "**Changelog:**\\n" + changelogSummary.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\\n\\n" +
                           "[Download from Modrinth](" + downloadUrl + ")";

        // Runs off the calling thread, but it skips the queue, the rate limiter and the retry
        // handler, and the response status is read but not acted on.
        org.spongepowered.api.Sponge.asyncScheduler().submit(
            org.spongepowered.api.scheduler.Task.builder()
                .plugin(plugin.getPluginContainer())
                .execute(() -> {
                    try {
                        String webhookUrlStr = plugin.getConfigManager().getWebhookUrl();
                        // The URL is read when the task runs, not when it is scheduled, and a
                        // missing URL drops the notification without a log line.
                        if (webhookUrlStr == null || webhookUrlStr.isEmpty()) return;

                        String json = "{\"embeds\":[{\"title\":\"BelriRex Update Available\"," +
                                    "\"description\":\"" + description + "\"," +
                                    "\"color\":5793266," +
                                    "\"footer\":{\"text\":\"BelriRex Auto-Updater\"}}]}";

                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                            new java.net.URL(webhookUrlStr).openConnection();

                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("User-Agent", "BelriRex-Webhook/1.0");

                        try (java.io.OutputStream os = conn.getOutputStream()) {
                            os.write(json.getBytes("UTF-8"));
                        }

                        // Reading the response code is what makes HttpURLConnection finish the
                        // request and wait for the reply.
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (Exception e) {
                        plugin.getLogger().warn("[Webhook] Failed to send update notification: " + e.getMessage());
                    }
                })
                .build()
        );
    }

    /**
     * Runs for each payload the queue hands over and blocks its caller during rate-limit waits and
     * retry sleeps.
     */
    private void processPayload(WebhookPayload payload) {
        ConfigManager config = plugin.getConfigManager();

        waitForRateLimit();

        String payloadJson = embedBuilder.buildPayload(payload).toString();

        if (config.isWebhookRetryEnabled()) {
            sendWithRetry(payloadJson, config);
        } else {
            sendWebhookRequest(payloadJson, config);
        }
    }

    private void waitForRateLimit() {
        // Loops until the limiter grants a request, sleeping for its suggested delay, and
        // re-checks at once when the delay is zero or less. On interrupt it restores the interrupt
        // flag and returns without a grant, and processPayload then sends anyway.
        while (!rateLimiter.canMakeRequest()) {
            long delay = rateLimiter.getDelayUntilNextRequest();
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void sendWithRetry(String payloadJson, ConfigManager config) {
        // attempt counts the retries already made and is what the retry handler uses both to
        // decide whether to retry and to size the backoff.
        int attempt = 0;
        long retryAfterMs = -1;

        while (true) {
            try {
                int responseCode = sendWebhookRequest(payloadJson, config);

                // Any 2xx ends the loop, and every other code, including -1 for a missing URL,
                // goes to the retry handler.
                if (responseCode >= 200 && responseCode < 300) {
                    return;
                }

                if (retryHandler.shouldRetry(attempt, responseCode)) {
                    if (config.shouldLogWebhookRetries()) {
                        logger.warn("[Webhook] Retry attempt {} after status {}", attempt + 1, responseCode);
                    }

                    long delay = retryHandler.calculateDelay(attempt, retryAfterMs);
                    Thread.sleep(delay);
                    // After the backoff the limiter is checked again, so a retry still respects
                    // the request budget, including any Retry-After wait recorded after a 429.
                    waitForRateLimit();
                    attempt++;
                    retryAfterMs = -1;
                } else {
                    if (config.shouldLogWebhookFailures()) {
                        logger.warn("[Webhook] Request failed with status {}: {}",
                                responseCode, retryHandler.getFailureReason(responseCode));
                    }
                    break;
                }

            } catch (Exception e) {
                // sendWebhookRequest wraps I/O failures in RuntimeException, so network errors and
                // timeouts land here and are passed to the retry handler as status 0.
                if (retryHandler.shouldRetry(attempt, 0)) {
                    if (config.shouldLogWebhookRetries()) {
                        logger.warn("[Webhook] Retry attempt {} after error: {}", attempt + 1, e.getMessage());
                    }

                    try {
                        long delay = retryHandler.calculateDelay(attempt, -1);
                        Thread.sleep(delay);
                        waitForRateLimit();
                        attempt++;
                    } catch (InterruptedException ie) {
                        // An interrupt during this backoff restores the flag and abandons the
                        // payload.
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    if (config.shouldLogWebhookFailures()) {
                        logger.warn("[Webhook] All retry attempts failed: {}", e.getMessage());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the HTTP status, or -1 when no URL is configured. Any exception, including a
     * timeout, is logged when enabled and rethrown wrapped in RuntimeException, so callers see
     * failures as exceptions, not codes.
     */
    private int sendWebhookRequest(String payloadJson, ConfigManager config) {
        try {
            String webhookUrl = config.getWebhookUrl();
            if (webhookUrl == null || webhookUrl.isEmpty()) {
                return -1;
            }

            URL url = new URL(webhookUrl);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "BelriRex-Webhook/1.3.10");
            conn.setDoOutput(true);
            // Connect and read share the one configured timeout, which HttpURLConnection takes in
            // milliseconds.
            conn.setConnectTimeout(config.getWebhookTimeout());
            conn.setReadTimeout(config.getWebhookTimeout());

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = payloadJson.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = conn.getResponseCode();
            // A request is recorded only once a response has arrived, so attempts that fail before
            // any response do not count against the limiter.
            rateLimiter.recordRequest();

            if (responseCode == 429) {
                String retryAfter = conn.getHeaderField("Retry-After");
                if (retryAfter != null) {
                    try {
                        // Retry-After is read as whole seconds and converted to milliseconds, so
                        // "2" becomes 2000; a value such as "1.5" fails to parse and is ignored.
                        long waitTime = Long.parseLong(retryAfter) * 1000;
                        rateLimiter.setRetryAfter(waitTime);
                    } catch (NumberFormatException ignored) {}
                }
            }

            conn.disconnect();
            return responseCode;

        } catch (Exception e) {
            if (config.shouldLogWebhookFailures()) {
                logger.warn("[Webhook] Failed to send webhook: {}", e.getMessage());
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Moderation events check only the master switch, with no per-event switch like the ones the
     * player-check events use.
     */
    public void sendBanWebhook(String playerName, String uuid, String reason, String issuer, boolean temporary, long expiresAt) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.BAN,
                playerName, uuid, reason, issuer, temporary, expiresAt
        );

        queue.enqueue(payload);
    }

    public void sendUnbanWebhook(String playerName, String uuid, String reason, String issuer) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.UNBAN,
                playerName, uuid, reason, issuer, false, 0L
        );

        queue.enqueue(payload);
    }

    public void sendMuteWebhook(String playerName, String uuid, String reason, String issuer, boolean temporary, long expiresAt) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.MUTE,
                playerName, uuid, reason, issuer, temporary, expiresAt, 0
        );

        queue.enqueue(payload);
    }

    public void sendKickWebhook(String playerName, String uuid, String reason, String issuer) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.KICK,
                playerName, uuid, reason, issuer, false, 0L
        );

        queue.enqueue(payload);
    }

    public void sendWarnWebhook(String playerName, String uuid, String reason, String issuer, int warningCount) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.WARN,
                playerName, uuid, reason, issuer, warningCount
        );

        queue.enqueue(payload);
    }

    /**
     * Reports render with only the reporter, the reported player and the reason, because
     * buildDescription returns early for REPORT.
     */
    public void sendReportWebhook(String reporterName, String reportedName, String reason) {
        if (shuttingDown) return;
        if (!plugin.getConfigManager().isWebhookEnabled()) return;

        WebhookPayload payload = new WebhookPayload(
                WebhookPayload.EventType.REPORT,
                reporterName, reportedName, reason, true
        );

        queue.enqueue(payload);
    }

    /**
     * The flag is set before the queue drains, so calls that arrive during the drain are dropped
     * rather than enqueued; update tasks already handed to the scheduler are outside the queue.
     */
    public void shutdown() {
        shuttingDown = true;
        queue.shutdown(5000);
        logger.info("[Webhook] Webhook manager shut down");
    }
}
