package com.belrirex.sponge.api;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

// PLACEHOLDER: signatures only, to be replaced by the real client.
public class BelriRexAPI {
    public BelriRexAPI(String apiKey, int connectTimeout, int readTimeout, int maxAttempts, int initialDelay, int maxDelay, double multiplier, Runnable lookupCounter) { }
    public CompletableFuture<IPCheckResult> checkIP(String ip) { throw new UnsupportedOperationException(); }
    public CompletableFuture<PlayerCheckResult> checkPlayer(String uuid, String name, int serverId, String ip) { throw new UnsupportedOperationException(); }
    public CompletableFuture<Integer> registerServer(String name, String ip, int port, String type) { throw new UnsupportedOperationException(); }
    public int getServerId() { return 0; }
    public CompletableFuture<Boolean> validateApiKey() { throw new UnsupportedOperationException(); }
    public CompletableFuture<HealthCheckResult> checkHealth() { throw new UnsupportedOperationException(); }
    public CompletableFuture<Map<String, String>> getStatistics() { throw new UnsupportedOperationException(); }
    public void reportPlayerCheck(String dashboardUrl, String uuid, String name, String ip, String serverName, String platform, IPCheckResult result, boolean blocked, String action) { }
    public void shutdown() { }
}
