package com.belrirex.sponge.webhook;

import com.belrirex.sponge.api.IPCheckResult;

/**
 * Represents a payload waiting to be sent to a webhook.
 * Contains all the information needed to construct and send a Discord embed.
 */
public class WebhookPayload {

    /** Type of event that triggered this webhook */
    public enum EventType {
        /** Player was denied */
        DENIED,
        /** Player passed the check */
        ACCEPTED,
        /** Player was whitelisted */
        WHITELISTED,
        /** An error occurred during the check */
        ERROR,
        /** Player was banned */
        BAN,
        /** Player was unbanned */
        UNBAN,
        /** Player was muted */
        MUTE,
        /** Player was kicked */
        KICK,
        /** Player was warned */
        WARN,
        /** Player was reported */
        REPORT
    }

    /**
     * Every payload is immutable; a retry produces a new instance, so payloads can be shared
     * between the producer threads and the queue consumer without locking.
     */
    private final EventType eventType;
    private final String playerName;
    private final String uuid;
    private final String ipAddress;
    private final IPCheckResult result;
    private final String errorMessage;
    /**
     * Creation time in epoch milliseconds; a retry copy keeps the value of the payload it was made
     * from, so it records the original event time, not the time of the retry.
     */
    private final long timestamp;
    /**
     * Zero for a newly built payload; only withIncrementedRetry produces a higher value.
     */
    private final int retryCount;
    private final String reason;
    private final String issuer;
    private final boolean temporary;
    /**
     * Zero whenever the payload is not a temporary punishment; only the punishment constructors
     * store a caller-supplied value.
     */
    private final long expiresAt;
    private final int warningCount;
    private final String reportedName;

    /**
     * Create a new webhook payload for proxy check events.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String ipAddress, IPCheckResult result) {
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.result = result;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = null;
        this.issuer = null;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a new webhook payload for non-check events.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid, String ipAddress) {
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = null;
        this.issuer = null;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a new webhook payload for error events.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String ipAddress, String errorMessage) {
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.result = null;
        this.errorMessage = errorMessage;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = null;
        this.issuer = null;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a new webhook payload for punishment events (bans, mutes, kicks).
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String reason, String issuer, boolean temporary, long expiresAt) {
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = null;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = reason;
        this.issuer = issuer;
        this.temporary = temporary;
        this.expiresAt = expiresAt;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a new webhook payload for punishment events.
     * The trailing int parameter is ignored.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String reason, String issuer, boolean temporary, long expiresAt, int dummy) {
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = null;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = reason;
        this.issuer = issuer;
        this.temporary = temporary;
        this.expiresAt = expiresAt;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a new webhook payload for warning events.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String reason, String issuer, int warningCount) {
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = null;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = reason;
        this.issuer = issuer;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = warningCount;
        this.reportedName = null;
    }

    /**
     * Create a new webhook payload for report events.
     */
    public WebhookPayload(EventType eventType, String playerName, String reportedName,
                          String reason, boolean dummy) {
        this.eventType = eventType;
        this.playerName = playerName;
        this.reportedName = reportedName;
        this.uuid = null;
        this.ipAddress = null;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = reason;
        this.issuer = null;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = 0;
    }

    /**
     * Private constructor for retry payloads.
     */
    private WebhookPayload(WebhookPayload original, int newRetryCount) {
        this.eventType = original.eventType;
        this.playerName = original.playerName;
        this.uuid = original.uuid;
        this.ipAddress = original.ipAddress;
        this.result = original.result;
        this.errorMessage = original.errorMessage;
        this.timestamp = original.timestamp;
        this.retryCount = newRetryCount;
        this.reason = original.reason;
        this.issuer = original.issuer;
        this.temporary = original.temporary;
        this.expiresAt = original.expiresAt;
        this.warningCount = original.warningCount;
        this.reportedName = original.reportedName;
    }

    /**
     * Create a copy of this payload with an incremented retry count.
     * Used when re-queuing failed webhooks.
     *
     * @return New payload with incremented retry count
     */
    public WebhookPayload withIncrementedRetry() {
        // The count has no upper bound here; the caller decides when to stop re-queuing a payload.
        return new WebhookPayload(this, this.retryCount + 1);
    }

    // Getters

    /**
     * Get the type of event that generated this payload.
     *
     * @return The event type
     */
    public EventType getEventType() {
        return eventType;
    }

    /**
     * Get the player's name.
     *
     * @return The player name
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * Get the player's UUID.
     *
     * @return The player UUID (may be null)
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Get the player's IP address.
     *
     * @return The IP address (may be null)
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Get the IP check result.
     *
     * @return The IP check result (may be null)
     */
    public IPCheckResult getResult() {
        return result;
    }

    /**
     * Get the error message.
     *
     * @return The error message (may be null)
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the timestamp when this payload was created.
     *
     * @return Timestamp in milliseconds
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the number of retry attempts for this payload.
     *
     * @return Retry count (0 for first attempt)
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Get the punishment reason (for punishment events).
     *
     * @return The reason text
     */
    public String getReason() {
        return reason;
    }

    /**
     * Get the issuer name (for punishment events).
     *
     * @return The issuer/staff name
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * Check if this is a temporary punishment.
     *
     * @return true if temporary
     */
    public boolean isTemporary() {
        return temporary;
    }

    /**
     * Get the expiration timestamp for temporary punishments.
     *
     * @return Expiration timestamp or 0 for permanent
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * Get the warning count (for warning events).
     *
     * @return The warning count
     */
    public int getWarningCount() {
        return warningCount;
    }

    /**
     * Get the reported player name (for report events).
     *
     * @return The reported player name
     */
    public String getReportedName() {
        return reportedName;
    }

    /**
     * Check if this payload has valid result data.
     *
     * @return true if result is present
     */
    public boolean hasResult() {
        return result != null;
    }

    /**
     * Check if this payload has an error message.
     *
     * @return true if error message is present
     */
    public boolean hasError() {
        // An empty string is treated the same as null.
        return errorMessage != null && !errorMessage.isEmpty();
    }

    /**
     * Reason, issuer, result and the other event fields are left out, so a log line built from
     * this cannot tell payloads of the same player and event apart.
     */
    @Override
    public String toString() {
        return "WebhookPayload{" +
                "eventType=" + eventType +
                ", playerName='" + playerName + '\'' +
                ", uuid='" + uuid + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", retryCount=" + retryCount +
                '}';
    }
}
