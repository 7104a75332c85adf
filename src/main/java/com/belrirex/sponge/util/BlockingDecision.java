package com.belrirex.sponge.util;

/**
 * Represents the decision of whether to block or allow a connection
 */
public final class BlockingDecision {
    private final boolean shouldBlock;
    private final String reason;

    private BlockingDecision(boolean shouldBlock, String reason) {
        this.shouldBlock = shouldBlock;
        this.reason = reason;
    }

    /**
     * Creates an "allow" decision
     */
    public static BlockingDecision allow() {
        // An allow decision carries an empty reason rather than null, so callers can read
        // getReason without a null check.
        return new BlockingDecision(false, "");
    }

    /**
     * Creates a "block" decision with the given reason
     */
    public static BlockingDecision block(String reason) {
        return new BlockingDecision(true, reason);
    }

    public boolean shouldBlock() {
        return shouldBlock;
    }

    public String getReason() {
        return reason;
    }
}
