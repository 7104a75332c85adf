package com.belrirex.sponge.api;

/**
 * Result of an API health check (ping).
 *
 */
public class HealthCheckResult {

    private final boolean reachable;
    private final long responseTimeMs;
    private final String apiVersion;
    private final int httpStatusCode;
    private final boolean apiKeyValid;
    private final String errorMessage;

    /**
     * Private so that instances come only from success or failure, which keep the reachable and
     * errorMessage fields consistent.
     */
    private HealthCheckResult(boolean reachable, long responseTimeMs, String apiVersion,
                              int httpStatusCode, boolean apiKeyValid, String errorMessage) {
        this.reachable = reachable;
        this.responseTimeMs = responseTimeMs;
        this.apiVersion = apiVersion;
        this.httpStatusCode = httpStatusCode;
        this.apiKeyValid = apiKeyValid;
        this.errorMessage = errorMessage;
    }

    /**
     * Create a successful health check result.
     *
     * @param responseTimeMs Response time in milliseconds
     * @param apiVersion API version string
     * @param httpStatusCode HTTP status code from response
     * @param apiKeyValid Whether the API key is valid
     * @return Success result
     */
    public static HealthCheckResult success(long responseTimeMs, String apiVersion,
                                            int httpStatusCode, boolean apiKeyValid) {
        // Success only means a response arrived; apiKeyValid may still be false, and errorMessage
        // is always null here.
        return new HealthCheckResult(true, responseTimeMs, apiVersion, httpStatusCode, apiKeyValid, null);
    }

    /**
     * Create a failed health check result.
     *
     * @param errorMessage Error description
     * @return Failure result
     */
    public static HealthCheckResult failure(String errorMessage) {
        // Failures always carry reachable false, zero time and status, key invalid, and version
        // "Unknown", so callers must test isReachable before trusting the other fields.
        return new HealthCheckResult(false, 0, "Unknown", 0, false, errorMessage);
    }

    /**
     * Check if the API is reachable.
     *
     * @return true if reachable
     */
    public boolean isReachable() {
        return reachable;
    }

    /**
     * Get the response time in milliseconds.
     *
     * @return Response time in ms
     */
    public long getResponseTimeMs() {
        return responseTimeMs;
    }

    /**
     * Get the API version string.
     *
     * @return API version string
     */
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Get the HTTP status code.
     *
     * @return HTTP status code
     */
    public int getHttpStatusCode() {
        // Zero means no HTTP response was received, as set by failure.
        return httpStatusCode;
    }

    /**
     * Check if the API key is valid.
     *
     * @return true if authenticated
     */
    public boolean isApiKeyValid() {
        return apiKeyValid;
    }

    /**
     * Get the error message if unreachable or invalid.
     *
     * @return Error message or null if successful
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
