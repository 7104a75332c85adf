package com.belrirex.sponge.automod;

/**
 * Actions that can be taken when a message matches an auto-mod pattern.
 * 
 */
public enum AutoModAction {

    /**
     * Block the message from being sent.
     */
    BLOCK,

    /**
     * Allow the message but send a warning to the player.
     */
    WARN,

    /**
     * Kick the player from the server.
     */
    KICK,

    /**
     * Mute the player.
     */
    MUTE,

    /**
     * Temporarily mute the player for a duration.
     */
    TEMPMUTE;

    /**
     * Parse an action from string (case-insensitive).
     * 
     * @param action The action string
     * @return The matching AutoModAction, or BLOCK if not found
     */
    public static AutoModAction fromString(String action) {
        try {
            // toUpperCase uses the default locale; a null action throws NullPointerException,
            // which this catch does not handle.
            return AutoModAction.valueOf(action.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unknown names fall back to BLOCK, so a typo in configuration blocks messages instead
            // of failing.
            return BLOCK;
        }
    }
}
