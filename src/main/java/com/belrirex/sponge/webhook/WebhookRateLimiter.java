package com.belrirex.sponge.webhook;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rate limiter that respects Discord webhook rate limits.
 * Implements sliding window rate limiting with Retry-After support.
 *
 * Limits are capped to 5 requests per 2-second window.
 */
public class WebhookRateLimiter {

    /** Discord's window for rate limiting in milliseconds */
    private static final long DISCORD_WINDOW_MS = 2000;

    /** Discord's max requests per 2-second window */
    private static final int DISCORD_MAX_REQUESTS = 5;

    /**
     * Never more than DISCORD_MAX_REQUESTS; maxPerSecond is converted to a count per 2-second
     * window.
     */
    private final int maxRequestsPerWindow;
    private final long windowSizeMs;
    private final int burstLimit;
    /**
     * Send times in ascending order, oldest first; canMakeRequest and getDelayUntilNextRequest
     * rely on the oldest one being at the head of the deque.
     */
    private final ConcurrentLinkedDeque<Long> requestTimestamps;
    /**
     * Epoch millisecond time before which every request is refused; zero means no Retry-After
     * period is active.
     */
    private final AtomicLong retryAfterUntil;

    /**
     * Create a new rate limiter with Discord-compatible defaults.
     *
     * @param maxPerSecond Maximum requests per second (will be capped to Discord limits)
     * @param burstLimit Maximum burst size (will be capped to Discord window)
     */
    public WebhookRateLimiter(int maxPerSecond, int burstLimit) {
        // Cap rate limits to Discord compatible values
        this.maxRequestsPerWindow = Math.min(maxPerSecond * 2, DISCORD_MAX_REQUESTS);
        this.windowSizeMs = DISCORD_WINDOW_MS;
        // Only limits how many timestamps recordRequest keeps; it has no effect on the per-window
        // limit.
        this.burstLimit = Math.min(burstLimit, DISCORD_MAX_REQUESTS);
        this.requestTimestamps = new ConcurrentLinkedDeque<>();
        this.retryAfterUntil = new AtomicLong(0);
    }

    /**
     * Create a rate limiter with default Discord-compatible settings.
     */
    public WebhookRateLimiter() {
        this(2, 5); // Conservative defaults: 4 per window, 5 burst
    }

    /**
     * Check if a request can be made without violating rate limits.
     *
     * @return true if request is allowed
     */
    public boolean canMakeRequest() {
        long now = System.currentTimeMillis();

        // Check if we're in a Retry-After period
        if (now < retryAfterUntil.get()) {
            // A Retry-After period takes priority over the sliding window.
            return false;
        }

        // Clean up old timestamps outside the window
        cleanOldTimestamps(now);

        // Check if within rate limit
        return requestTimestamps.size() < maxRequestsPerWindow;
    }

    /**
     * Record that a request has been made.
     * Call this after successfully initiating a webhook request.
     */
    public void recordRequest() {
        long now = System.currentTimeMillis();
        requestTimestamps.addLast(now);

        // Keep only up to 2x burst limit timestamps for efficiency, but never fewer than the
        // per-window maximum that canMakeRequest counts against
        while (requestTimestamps.size() > Math.max(burstLimit * 2, maxRequestsPerWindow)) {
            requestTimestamps.pollFirst();
        }
    }

    /**
     * Get the delay in milliseconds until the next request can be made.
     * Returns 0 if a request can be made immediately.
     *
     * @return Delay in milliseconds
     */
    public long getDelayUntilNextRequest() {
        long now = System.currentTimeMillis();

        // Check Retry-After period
        long retryAfter = retryAfterUntil.get();
        if (now < retryAfter) {
            return retryAfter - now;
        }

        // Clean up old timestamps
        cleanOldTimestamps(now);

        // If under limit, no delay
        if (requestTimestamps.size() < maxRequestsPerWindow) {
            return 0;
        }

        // Calculate when oldest request in window expires
        Long oldest = requestTimestamps.peekFirst();
        if (oldest == null) {
            return 0;
        }

        long windowEnd = oldest + windowSizeMs;
        // The oldest entry leaves the window once it is older than windowSizeMs, so the extra 1 ms
        // moves past the boundary. Example: oldest = 1000, now = 2500 gives a delay of 3000 - 2500
        // + 1 = 501.
        return Math.max(0, windowEnd - now + 1); // +1 to ensure we're past the window
    }

    /**
     * Set the Retry-After period from a rate limit response.
     * This should be called when receiving a 429 response.
     *
     * @param retryAfterMs Milliseconds to wait before retrying
     */
    public void setRetryAfter(long retryAfterMs) {
        long until = System.currentTimeMillis() + retryAfterMs;
        // Only update if later than current setting
        retryAfterUntil.updateAndGet(current -> Math.max(current, until));
    }

    /**
     * Get the remaining Retry-After time in milliseconds.
     *
     * @return Milliseconds remaining, or 0 if not rate limited
     */
    public long getRetryAfterRemaining() {
        long now = System.currentTimeMillis();
        long until = retryAfterUntil.get();
        return Math.max(0, until - now);
    }

    /**
     * Check if currently in a rate-limited state (waiting for Retry-After).
     *
     * @return true if rate limited
     */
    public boolean isInRetryAfterPeriod() {
        return System.currentTimeMillis() < retryAfterUntil.get();
    }

    /**
     * Get the current request count in the sliding window.
     *
     * @return Number of requests in the current window
     */
    public int getCurrentWindowCount() {
        cleanOldTimestamps(System.currentTimeMillis());
        return requestTimestamps.size();
    }

    /**
     * Get the number of requests remaining before rate limit.
     *
     * @return Remaining requests in current window
     */
    public int getRemainingRequests() {
        return Math.max(0, maxRequestsPerWindow - getCurrentWindowCount());
    }

    /**
     * Reset the rate limiter state.
     */
    public void reset() {
        requestTimestamps.clear();
        retryAfterUntil.set(0);
    }

    /**
     * Clean up timestamps outside the rate limit window.
     */
    private void cleanOldTimestamps(long now) {
        long windowStart = now - windowSizeMs;
        while (!requestTimestamps.isEmpty()) {
            Long oldest = requestTimestamps.peekFirst();
            // Timestamps exactly windowSizeMs old are kept, so they still count toward the limit.
            if (oldest == null || oldest >= windowStart) {
                break;
            }
            requestTimestamps.pollFirst();
        }
    }

    /**
     * Get the configured maximum requests per window.
     *
     * @return Max requests per window
     */
    public int getMaxRequestsPerWindow() {
        return maxRequestsPerWindow;
    }

    /**
     * Get the window size in milliseconds.
     *
     * @return Window size in milliseconds
     */
    public long getWindowSizeMs() {
        return windowSizeMs;
    }

    /**
     * Get the burst limit.
     *
     * @return Burst limit
     */
    public int getBurstLimit() {
        return burstLimit;
    }
}
