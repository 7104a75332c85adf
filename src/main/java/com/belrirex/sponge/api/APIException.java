package com.belrirex.sponge.api;

import java.io.IOException;

/**
 * Exception thrown when .BelriRex API returns an error.
 *
 * <p>Contains the HTTP status code and error type for determining
 * appropriate handling (retry, fatal, etc.).</p>
 *
 */
public class APIException extends IOException {

    /**
     * Stored as given; nothing checks that it agrees with errorType, so a 500 status may carry
     * AUTH_FAILURE.
     */
    private final int httpStatusCode;
    private final String errorType;

    /** Error type constants */
    public static final String AUTH_FAILURE = "AUTH_FAILURE";
    public static final String RATE_LIMITED = "RATE_LIMITED";
    public static final String SERVER_ERROR = "SERVER_ERROR";
    public static final String PARSE_ERROR = "PARSE_ERROR";

    /**
     * Create a new API exception.
     *
     * @param httpStatusCode The HTTP status code
     * @param errorType The error type constant
     * @param message Human-readable error message
     */
    public APIException(int httpStatusCode, String errorType, String message) {
        // As an IOException subclass it is caught by any existing catch of IOException around
        // network calls.
        super(message);
        this.httpStatusCode = httpStatusCode;
        this.errorType = errorType;
    }

    /**
     * Get the HTTP status code.
     *
     * @return HTTP status code
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Get the error type.
     *
     * @return Error type constant
     */
    public String getErrorType() {
        return errorType;
    }

    /**
     * Check if this is an authentication failure.
     *
     * @return true if auth failure
     */
    public boolean isAuthFailure() {
        // Constant-first equals means a null errorType yields false instead of throwing.
        return AUTH_FAILURE.equals(errorType);
    }

    /**
     * Check if this is a rate limit error.
     *
     * @return true if rate limited
     */
    public boolean isRateLimited() {
        return RATE_LIMITED.equals(errorType);
    }

    /**
     * Check if this error is potentially retryable.
     *
     * <p>Auth failures are not retryable. Server errors and rate limits
     * are potentially retryable.</p>
     *
     * @return true if error may be retryable
     */
    public boolean isRetryable() {
        // Only AUTH_FAILURE is excluded, so PARSE_ERROR, SERVER_ERROR, RATE_LIMITED and any other
        // or null error type all count as retryable.
        return !isAuthFailure();
    }
}
