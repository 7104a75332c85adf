package com.belrirex.sponge.util;

import java.util.Arrays;
import java.util.List;

/**
 * Stateless utility class for validating and normalizing configuration values
 */
public final class ConfigValidator {
    private static final List<String> VALID_RISK_LEVELS = Arrays.asList("HIGH", "MEDIUM", "LOW");
    private static final List<String> VALID_ENFORCEMENT_MODES = Arrays.asList("BLOCK", "KICK_OLDEST");
    private static final List<String> VALID_GEO_MODES = Arrays.asList("blacklist", "whitelist");

    private ConfigValidator() {}

    /**
     * Validates and normalizes a risk level string
     * @return HIGH, MEDIUM, or LOW (default: HIGH)
     */
    public static String validateRiskLevel(String riskLevel) {
        if (riskLevel == null || riskLevel.trim().isEmpty()) return "HIGH";
        // Trimming happens after the null and blank check; for example " low " becomes "LOW", and
        // anything outside the list falls back to HIGH.
        String normalized = riskLevel.toUpperCase().trim();
        return VALID_RISK_LEVELS.contains(normalized) ? normalized : "HIGH";
    }

    /**
     * Validates and normalizes an enforcement mode string
     * @return BLOCK or KICK_OLDEST (default: BLOCK)
     */
    public static String validateEnforcement(String enforcement) {
        if (enforcement == null || enforcement.trim().isEmpty()) return "BLOCK";
        String normalized = enforcement.toUpperCase().trim();
        return VALID_ENFORCEMENT_MODES.contains(normalized) ? normalized : "BLOCK";
    }

    /**
     * Validates and normalizes a geo-blocking mode string
     * @return blacklist or whitelist (default: blacklist)
     */
    public static String validateGeoMode(String mode) {
        if (mode == null || mode.trim().isEmpty()) return "blacklist";
        // Geo modes are normalised to lower case, matching the lower-case checks in
        // BlockingDecisionEngine.
        String normalized = mode.toLowerCase().trim();
        return VALID_GEO_MODES.contains(normalized) ? normalized : "blacklist";
    }

    /**
     * Validates a timeout value
     * @return The timeout if valid, otherwise the default (must be between 1000 and 60000ms)
     */
    public static int validateTimeout(int timeout, int defaultValue) {
        // Bounds are inclusive: 1000 and 60000 are kept, 999 or 60001 return the supplied default.
        return (timeout >= 1000 && timeout <= 60000) ? timeout : defaultValue;
    }

    /**
     * Validates the maximum accounts per IP limit
     * @return The limit if valid (1-100), otherwise the default (3)
     */
    public static int validateMaxAccounts(int maxAccounts) {
        // Bounds are inclusive; for example 0 or 101 become 3.
        return (maxAccounts >= 1 && maxAccounts <= 100) ? maxAccounts : 3;
    }

    /**
     * Validates the retry max attempts
     * @return The attempts if valid (1-5), otherwise the default (3)
     */
    public static int validateRetryMaxAttempts(int maxAttempts) {
        return (maxAttempts >= 1 && maxAttempts <= 5) ? maxAttempts : 3;
    }

    /**
     * Validates the retry initial delay
     * @return The delay if valid (100-30000ms), otherwise the default
     */
    public static int validateRetryDelay(int delay, int defaultValue) {
        return (delay >= 100 && delay <= 30000) ? delay : defaultValue;
    }

    /**
     * Validates the retry multiplier
     * @return The multiplier if not outside 1.0-5.0, otherwise 2.0
     */
    public static double validateRetryMultiplier(double multiplier) {
        // Written with negated comparisons so NaN passes both tests and is returned unchanged
        // rather than replaced by 2.0.
        return (!(multiplier < 1.0) && !(multiplier > 5.0)) ? multiplier : 2.0;
    }

    /**
     * Validates the webhook retry max attempts
     * @return The attempts if valid (1-10), otherwise the default (3)
     */
    public static int validateWebhookRetryMaxAttempts(int maxAttempts) {
        return (maxAttempts >= 1 && maxAttempts <= 10) ? maxAttempts : 3;
    }

    /**
     * Validates the webhook rate limit per second
     * @return The limit if valid (1-5), otherwise the default (2)
     */
    public static int validateWebhookRateLimit(int rateLimit) {
        return (rateLimit >= 1 && rateLimit <= 5) ? rateLimit : 2;
    }

    /**
     * Validates the webhook burst limit
     * @return The limit if valid (1-10), otherwise the default (5)
     */
    public static int validateWebhookBurstLimit(int burstLimit) {
        return (burstLimit >= 1 && burstLimit <= 10) ? burstLimit : 5;
    }

    /**
     * Validates the webhook queue size
     * @return The size if valid (10-1000), otherwise the default (100)
     */
    public static int validateWebhookQueueSize(int queueSize) {
        // Bounds are inclusive; for example 5 becomes 100 and 1000 is kept.
        return (queueSize >= 10 && queueSize <= 1000) ? queueSize : 100;
    }
}
