package com.belrirex.sponge.webhook;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Handles HTTP errors and determines appropriate retry strategies.
 * Implements exponential backoff with jitter to prevent thundering herd.
 */
public class WebhookRetryHandler {

    /** HTTP status codes that should trigger a retry */
    private static final Set<Integer> RETRYABLE_STATUS_CODES = new HashSet<>(Arrays.asList(
            429, // Too Many Requests (rate limited)
            500, // Internal Server Error
            502, // Bad Gateway
            503, // Service Unavailable
            504  // Gateway Timeout
    ));

    /** HTTP status codes that indicate permanent failures (no retry) */
    private static final Set<Integer> PERMANENT_FAILURE_CODES = new HashSet<>(Arrays.asList(
            400, // Bad Request
            401, // Unauthorized
            403, // Forbidden
            404  // Not Found
    ));

    private final int maxAttempts;
    private final int initialDelayMs;
    private final int maxDelayMs;
    private final double multiplier;
    private final Random random;

    /**
     * Create a new retry handler with specified backoff settings.
     *
     * @param maxAttempts Maximum number of retry attempts
     * @param initialDelayMs Initial delay before first retry (milliseconds)
     * @param maxDelayMs Maximum delay cap (milliseconds)
     * @param multiplier Exponential backoff multiplier
     */
    public WebhookRetryHandler(int maxAttempts, int initialDelayMs, int maxDelayMs, double multiplier) {
        // Attempts are clamped into 1..10; for example, 0 becomes 1 and 20 becomes 10.
        this.maxAttempts = Math.max(1, Math.min(maxAttempts, 10));
        this.initialDelayMs = Math.max(100, initialDelayMs);
        // maxDelayMs is raised to at least initialDelayMs, so the clamp in calculateDelay is never
        // empty.
        this.maxDelayMs = Math.max(this.initialDelayMs, maxDelayMs);
        // Values below 1.0 are raised to 1.0, so the delay never shrinks as attempts grow; exactly
        // 1.0 gives a constant delay.
        this.multiplier = Math.max(1.0, multiplier);
        this.random = new Random();
    }

    /**
     * Check if a request should be retried based on attempt count and error code.
     *
     * @param currentAttempt Current attempt number
     * @param statusCode HTTP status code from failed request (0 for network errors)
     * @return true if should retry
     */
    public boolean shouldRetry(int currentAttempt, int statusCode) {
        // Check attempt limit
        if (currentAttempt >= maxAttempts) {
            return false;
        }

        // Network errors (statusCode 0) are always retryable
        if (statusCode == 0) {
            // Network errors are retried before any status-code lookup, but only while under the
            // attempt limit checked above.
            return true;
        }

        // Permanent failures should not be retried
        if (PERMANENT_FAILURE_CODES.contains(statusCode)) {
            return false;
        }

        // Check if status code is in retryable set
        return RETRYABLE_STATUS_CODES.contains(statusCode);
    }

    /**
     * Calculate delay before next retry attempt.
     * Uses exponential backoff with jitter.
     *
     * @param currentAttempt Current attempt number
     * @param retryAfterMs Retry-After value in milliseconds (0 or less if not present)
     * @return Delay in milliseconds before next attempt
     */
    public long calculateDelay(int currentAttempt, long retryAfterMs) {
        // If Retry-After is present, use it as minimum delay
        if (retryAfterMs > 0) {
            // Add small jitter to retry-after value
            long jitter = (long) (retryAfterMs * random.nextDouble() * 0.1);
            return retryAfterMs + jitter;
        }

        // Exponential backoff: initialDelay * multiplier^attempt
        double exponentialDelay = initialDelayMs * Math.pow(multiplier, currentAttempt);

        // Cap at maximum delay
        long delay = (long) Math.min(exponentialDelay, maxDelayMs);

        // Add jitter (±25% randomization) to prevent thundering herd
        double jitterFactor = 0.75 + random.nextDouble() * 0.5;
        delay = (long) (delay * jitterFactor);

        // Keep within [initialDelayMs, maxDelayMs]
        return Math.max(initialDelayMs, Math.min(delay, maxDelayMs));
    }

    /**
     * Check if the status code indicates a permanent failure.
     * Permanent failures should not be retried.
     *
     * @param statusCode HTTP status code
     * @return true if this is a permanent failure
     */
    public boolean isPermanentFailure(int statusCode) {
        return PERMANENT_FAILURE_CODES.contains(statusCode);
    }

    /**
     * Check if the status code indicates a rate limit response.
     *
     * @param statusCode HTTP status code
     * @return true if this is a rate limit response
     */
    public boolean isRateLimited(int statusCode) {
        // Only 429 counts as a rate limit here; a 503 is retryable but not treated as a rate
        // limit.
        return statusCode == 429;
    }

    /**
     * Get a human-readable reason for the failure status code.
     *
     * @param statusCode HTTP status code
     * @return Description of the error
     */
    public String getFailureReason(int statusCode) {
        switch (statusCode) {
            case 0:
                return "Network error or timeout";
            case 400:
                return "Bad request - check webhook payload";
            case 401:
                return "Unauthorized - invalid webhook URL";
            case 403:
                return "Forbidden - webhook may be deleted";
            case 404:
                return "Webhook not found - URL may be invalid";
            case 429:
                return "Rate limited by Discord";
            case 500:
                return "Discord internal server error";
            case 502:
                return "Discord bad gateway";
            case 503:
                return "Discord service unavailable";
            case 504:
                return "Discord gateway timeout";
            default:
                return "HTTP error " + statusCode;
        }
    }

    /**
     * Get the configured maximum retry attempts.
     *
     * @return Maximum attempts
     */
    public int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * Get the configured initial delay.
     *
     * @return Initial delay in milliseconds
     */
    public int getInitialDelayMs() {
        return initialDelayMs;
    }

    /**
     * Get the configured maximum delay.
     *
     * @return Maximum delay in milliseconds
     */
    public int getMaxDelayMs() {
        return maxDelayMs;
    }

    /**
     * Get the configured backoff multiplier.
     *
     * @return Multiplier value
     */
    public double getMultiplier() {
        return multiplier;
    }
}
