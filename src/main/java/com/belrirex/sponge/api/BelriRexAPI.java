package com.belrirex.sponge.api;

import com.belrirex.sponge.gson.JsonElement;
import com.belrirex.sponge.gson.JsonObject;
import com.belrirex.sponge.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;

/**
 * Client for the BelriRex web API.
 *
 * <p>Every call is asynchronous. The key goes in the {@code X-API-Key} header. Failures that
 * {@link APIException#isRetryable()} allows, and I/O errors, are retried up to the configured
 * number of attempts with an exponential backoff capped at the max delay.</p>
 */
public class BelriRexAPI {

    /** The real API; a run may point elsewhere with {@code -Dbelrirex.api-url=}. */
    private static final String DEFAULT_API_URL = "https://api.belrirex.com";

    private final String apiKey;
    private final String baseUrl;
    private final Duration readTimeout;
    private final int maxAttempts;
    private final long initialDelay;
    private final long maxDelay;
    private final double multiplier;
    private final Runnable lookupCounter;
    private final ExecutorService executor;
    private final HttpClient http;
    private volatile int serverId;

    /**
     * @param connectTimeout connect timeout in ms
     * @param readTimeout time allowed for a whole response in ms
     * @param maxAttempts attempts per call, the first one included
     * @param initialDelay delay before the first retry in ms
     * @param maxDelay cap of the delay between retries in ms
     * @param multiplier growth of the delay after each retry
     * @param lookupCounter run once per IP lookup
     */
    public BelriRexAPI(String apiKey, int connectTimeout, int readTimeout, int maxAttempts, int initialDelay,
                       int maxDelay, double multiplier, Runnable lookupCounter) {
        this.apiKey = apiKey;
        final String url = System.getProperty("belrirex.api-url", DEFAULT_API_URL);
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.readTimeout = Duration.ofMillis(readTimeout);
        this.maxAttempts = Math.max(1, maxAttempts);
        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
        this.multiplier = multiplier;
        this.lookupCounter = lookupCounter;
        // A growing pool: the login listener blocks one callback thread on the player check,
        // which needs another thread to complete.
        this.executor = Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "BelriRex-API");
            thread.setDaemon(true);
            return thread;
        });
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(connectTimeout))
            .executor(executor)
            .build();
    }

    /** Looks up an IP address: {@code GET /v1/ip/{ip}}. */
    public CompletableFuture<IPCheckResult> checkIP(String ip) {
        lookupCounter.run();
        return call("GET", "/v1/ip/" + URLEncoder.encode(ip, StandardCharsets.UTF_8), null, IPCheckResult::fromJson);
    }

    /** Checks a player's reputation and records the visit: {@code POST /v1/player/check}. */
    public CompletableFuture<PlayerCheckResult> checkPlayer(String uuid, String name, int serverId, String ip) {
        final JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("username", name);
        body.addProperty("server_id", serverId);
        body.addProperty("ip", ip);
        return call("POST", "/v1/player/check", body, PlayerCheckResult::fromJson);
    }

    /** Registers this server and keeps the id it gets: {@code POST /v1/servers/register}. */
    public CompletableFuture<Integer> registerServer(String name, String ip, int port, String type) {
        final JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("ip", ip);
        body.addProperty("port", port);
        body.addProperty("type", type);
        return call("POST", "/v1/servers/register", body, json -> json.get("server_id").getAsInt())
            .thenApply(id -> {
                serverId = id;
                return id;
            });
    }

    /** The id from the last registration, 0 before one succeeded. */
    public int getServerId() {
        return serverId;
    }

    /** True when the API accepts the key, false when it rejects it (401/403). */
    public CompletableFuture<Boolean> validateApiKey() {
        return call("GET", "/v1/auth/validate", null, json -> !json.has("valid") || json.get("valid").getAsBoolean())
            .exceptionally(e -> {
                if (unwrap(e) instanceof APIException apiEx && apiEx.isAuthFailure()) {
                    return false;
                }
                throw e instanceof CompletionException ce ? ce : new CompletionException(e);
            });
    }

    /**
     * One timed request to {@code GET /v1/health}, not retried. A 401/403 still counts as
     * reachable with the key invalid; no answer or another error status is a failure.
     */
    public CompletableFuture<HealthCheckResult> checkHealth() {
        final long start = System.nanoTime();
        return http.sendAsync(request("GET", "/v1/health", null), HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                final long time = (System.nanoTime() - start) / 1_000_000;
                final int status = response.statusCode();
                final boolean keyValid = status / 100 == 2;
                if (!keyValid && status != 401 && status != 403) {
                    return HealthCheckResult.failure("HTTP " + status);
                }
                String version = "Unknown";
                try {
                    final JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (json.has("version")) {
                        version = json.get("version").getAsString();
                    }
                } catch (RuntimeException ignored) {
                    // A reachable API with an unreadable body still counts as reachable
                }
                return HealthCheckResult.success(time, version, status, keyValid);
            })
            .exceptionally(e -> HealthCheckResult.failure(unwrap(e).toString()));
    }

    /** The API's statistics ({@code GET /v1/stats}), every top-level value as text. */
    public CompletableFuture<Map<String, String>> getStatistics() {
        return call("GET", "/v1/stats", null, json -> {
            final Map<String, String> stats = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                final JsonElement value = entry.getValue();
                if (!value.isJsonNull()) {
                    stats.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
            return stats;
        });
    }

    /**
     * Posts a login check to the dashboard at {@code dashboardUrl} without waiting for it; a
     * failure is only logged.
     */
    public void reportPlayerCheck(String dashboardUrl, String uuid, String name, String ip, String serverName,
                                  String platform, IPCheckResult result, boolean blocked, String action) {
        final JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("username", name);
        body.addProperty("ip", ip);
        body.addProperty("server_name", serverName);
        body.addProperty("server_id", serverId);
        body.addProperty("platform", platform);
        body.addProperty("blocked", blocked);
        body.addProperty("action", action);
        body.addProperty("risk_level", result.getRiskLevel());
        body.addProperty("country_code", result.getCountryCode());
        body.addProperty("is_vpn", result.isVPN());
        body.addProperty("is_proxy", result.isProxy());
        body.addProperty("is_tor", result.isTor());
        body.addProperty("is_datacenter", result.isDatacenter());
        body.addProperty("is_bogon", result.isBogon());
        try {
            http.sendAsync(request("POST", URI.create(dashboardUrl), body), HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, e) -> {
                    if (e != null || response.statusCode() / 100 != 2) {
                        LogManager.getLogger("BelriRex").warn("Dashboard report failed: "
                            + (e != null ? unwrap(e).getMessage() : "HTTP " + response.statusCode()));
                    }
                });
        } catch (RuntimeException e) {
            LogManager.getLogger("BelriRex").warn("Dashboard report failed: " + e.getMessage());
        }
    }

    /** Stops the client's threads; calls made afterwards fail. */
    public void shutdown() {
        executor.shutdownNow();
    }

    private HttpRequest request(String method, String path, JsonObject body) {
        return request(method, URI.create(baseUrl + path), body);
    }

    private HttpRequest request(String method, URI uri, JsonObject body) {
        return HttpRequest.newBuilder(uri)
            .timeout(readTimeout)
            .header("X-API-Key", apiKey)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
    }

    /** Sends a request with retries and maps the JSON answer; a mapping failure is a PARSE_ERROR. */
    private <T> CompletableFuture<T> call(String method, String path, JsonObject body, Function<JsonObject, T> mapper) {
        return attempt(method, path, body, 1, initialDelay).thenApply(json -> {
            try {
                return mapper.apply(json);
            } catch (RuntimeException e) {
                throw new CompletionException(new APIException(200, APIException.PARSE_ERROR,
                    "Unexpected response from " + path + ": " + e.getMessage()));
            }
        });
    }

    private CompletableFuture<JsonObject> attempt(String method, String path, JsonObject body, int attempt, long delay) {
        return http.sendAsync(request(method, path, body), HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> parse(path, response))
            .exceptionallyCompose(e -> {
                final Throwable cause = unwrap(e);
                final boolean retryable = cause instanceof APIException apiEx ? apiEx.isRetryable() : cause instanceof IOException;
                if (!retryable || attempt >= maxAttempts || executor.isShutdown()) {
                    return CompletableFuture.failedFuture(cause);
                }
                final long wait = Math.min(delay, maxDelay);
                return CompletableFuture.supplyAsync(() -> null, CompletableFuture.delayedExecutor(wait, TimeUnit.MILLISECONDS, executor))
                    .thenCompose(ignored -> attempt(method, path, body, attempt + 1, (long) (wait * multiplier)));
            });
    }

    private static JsonObject parse(String path, HttpResponse<String> response) {
        final int status = response.statusCode();
        if (status / 100 != 2) {
            final String type = status == 401 || status == 403 ? APIException.AUTH_FAILURE
                : status == 429 ? APIException.RATE_LIMITED
                : status >= 500 ? APIException.SERVER_ERROR : "HTTP_ERROR";
            throw new CompletionException(new APIException(status, type, "HTTP " + status + " from " + path));
        }
        try {
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new CompletionException(new APIException(status, APIException.PARSE_ERROR,
                "Unreadable JSON from " + path + ": " + e.getMessage()));
        }
    }

    private static Throwable unwrap(Throwable e) {
        return e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
    }
}
