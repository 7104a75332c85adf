/*
 * Screens each chat message against a fixed series of content and rate checks and reports the
 * first rule it breaks together with that rule's configured action. `evaluate` returns `ALLOWED`
 * or a violation, and callers then pass a violation to `executeAction`, which applies the action
 * and raises an alert. The only shared state is a per-player history of allowed messages.
 * `recordMessage` writes to it, `isSpamming` reads it, and a cleanup task that the constructor
 * schedules every 60 seconds on the async scheduler prunes it, so this map is touched from more
 * than one thread.
 */
package com.belrirex.sponge.automod;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.alerts.AlertManager;
import com.belrirex.sponge.alerts.AlertType;
import com.belrirex.sponge.config.ConfigManager;
import com.belrirex.sponge.util.DurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.scheduler.Task;

public class AutoModManager {

    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)(https?://\\S+|www\\.\\S+|\\S+\\.(com|net|org|io|gg|me|co|us|uk|de|fr|ru|tv|info|xyz|top|club|online|site|store|app|dev)(/\\S*)?)",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(
            "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?"
    );

    private static final Pattern DISCORD_INVITE_PATTERN = Pattern.compile(
            "(?i)(discord\\.gg/\\S+|discord\\.com/invite/\\S+|discordapp\\.com/invite/\\S+)"
    );

    /**
     * Needs one of the three prefixes followed by at least one more dot, so "play.foo.net" matches
     * but "play.foo" does not.
     */
    private static final Pattern SERVER_ADDRESS_PATTERN = Pattern.compile(
            "(?i)(play\\.|mc\\.|join\\.)\\S+\\.\\S+"
    );

    // Zalgo / combining characters pattern
    private static final Pattern ZALGO_PATTERN = Pattern.compile(
            "[\\u0300-\\u036f\\u0489]{3,}"
    );

    private final BelriRexPlugin plugin;
    
    /**
     * Keyed by player UUID. Each value is a synchronized list created in recordMessage, and it
     * holds only messages that passed every check.
     */
    private final Map<UUID, List<ChatEntry>> chatHistory = new ConcurrentHashMap<>();

    public AutoModManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        
        // The cleanup runs off the main thread while evaluate may be running, which is why the map
        // is concurrent and each list is synchronized.
        Sponge.asyncScheduler().submit(
            Task.builder()
                .plugin(plugin.getPluginContainer())
                .execute(this::cleanupChatHistory)
                .interval(60, TimeUnit.SECONDS)
                .build()
        );
    }

    /**
     * Checks run in a fixed order and the first failure wins, so a message with both a link and
     * all caps is reported as a link violation.
     */
    public AutoModResult evaluate(ServerPlayer player, String message) {
        ConfigManager config = plugin.getConfigManager();
        
        if (!config.isAutoModEnabled()) {
            return AutoModResult.ALLOWED;
        }

        // The global bypass returns before recordMessage, so messages from these players never
        // enter the history.
        if (player.hasPermission("belrirex.automod.bypass")) {
            return AutoModResult.ALLOWED;
        }

        // Each check runs only when it is enabled in config and the player lacks that check's own
        // bypass permission.
        if (config.isAntiLinkEnabled() && !player.hasPermission("belrirex.automod.bypass.links")) {
            List<String> whitelist = config.getAntiLinkWhitelistedDomains();
            if (containsLink(message, whitelist)) {
                return new AutoModResult(AlertType.AUTOMOD_LINK, config.getAntiLinkAction());
            }
        }

        if (config.isAntiAdvertisingEnabled() && !player.hasPermission("belrirex.automod.bypass.advertising")) {
            if (containsAdvertising(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_ADVERTISING, config.getAntiAdvertisingAction());
            }
        }

        // Only earlier, recorded messages are counted, not the current one. With a maximum of 5, a
        // sixth message is blocked once five are recorded inside the window. Blocked messages are
        // not recorded, so the block lasts until older entries age out.
        if (config.isAntiSpamEnabled() && !player.hasPermission("belrirex.automod.bypass.spam")) {
            if (isSpamming(player.uniqueId(), message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_SPAM, config.getAntiSpamAction());
            }
        }

        if (config.isAntiSwearEnabled() && !player.hasPermission("belrirex.automod.bypass.swear")) {
            if (containsSwearWord(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_SWEAR, config.getAntiSwearAction());
            }
        }

        if (config.isAntiCapsEnabled() && !player.hasPermission("belrirex.automod.bypass.caps")) {
            if (isExcessiveCaps(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_CAPS, config.getAntiCapsAction());
            }
        }

        if (config.isAntiFloodEnabled() && !player.hasPermission("belrirex.automod.bypass.flood")) {
            if (isFlood(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_FLOOD, config.getAntiFloodAction());
            }
        }

        if (config.isAntiUnicodeEnabled() && !player.hasPermission("belrirex.automod.bypass.unicode")) {
            if (containsBadUnicode(message, config)) {
                return new AutoModResult(AlertType.AUTOMOD_UNICODE, config.getAntiUnicodeAction());
            }
        }

        // Recording happens only here, after every enabled check has passed.
        recordMessage(player.uniqueId(), message);

        return AutoModResult.ALLOWED;
    }

/**
 * Expects a violation result from evaluate. ALLOWED carries a null action, and a switch on a null
 * enum throws NullPointerException. The alert at the end is sent for every action, including
 * unhandled ones.
 */
public void executeAction(ServerPlayer player, AutoModResult result, String message) {
    AlertManager alertManager = plugin.getAlertManager();
    
    switch (result.getAction()) {
        case BLOCK:
            player.sendMessage(Component.text(
                "§c[BelriRex] §7Your message was blocked by AutoMod."
            ));
            break;
        case WARN:
            player.sendMessage(Component.text(
                "§c[BelriRex] §7Your message was blocked by AutoMod. This has been recorded as a warning."
            ));
            
            // Handle Warning Storage
            String issuer = "AutoMod";
            String reason = "AutoMod violation: " + result.getAlertType().getDisplayName();
            
            // The warning is stored before the count is read, so warningCount already includes
            // this violation.
            plugin.getWarnManager().addWarning(player.uniqueId(), reason, issuer);
            
            // Check Auto-Action
            int warningCount = plugin.getWarnManager().getWarningCount(player.uniqueId());
            boolean autoActionEnabled = plugin.getConfigManager().isWarningAutoActionEnabled();
            String autoActionType = plugin.getConfigManager().getWarningAutoActionType();
            int autoActionThreshold = plugin.getConfigManager().getWarningAutoActionThreshold();
            
            // Check for Kick threshold
            boolean kickOnWarnEnabled = plugin.getConfigManager().isWarningKickEnabled();
            int kickThreshold = plugin.getConfigManager().getWarningKickThreshold();
            
            // 1. Check Auto Action (Ban/Kick at max threshold)
            if (autoActionEnabled && warningCount >= autoActionThreshold) {
                if (autoActionType.equalsIgnoreCase("BAN")) {
                    // Collects the reason of every stored warning for the ban record by reading
                    // the "reason" entry of each warning map.
                    List<String> reasons = plugin.getWarnManager().getWarningsList(player.uniqueId()).stream()
                            .map(w -> (String) w.get("reason"))
                            .collect(java.util.stream.Collectors.toList());
                    plugin.getWarnManager().banPlayer(player.uniqueId(), reasons);
                    
                    String banMsg = "§4§l[PERMANENTLY BANNED]\n\n" +
                                    "§cYou have been banned for receiving " + autoActionThreshold + " warnings.\n\n" +
                                    "§7Appeal at: §ahttps://appeals.example";
                    player.kick(Component.text(banMsg));
                } else if (autoActionType.equalsIgnoreCase("KICK")) {
                    String autoKickMsg = "§c§l[AUTO-KICKED]\n\n" +
                                         "§eYou have reached " + autoActionThreshold + " warnings.\n" +
                                         "§eLatest reason: §f" + reason + "\n\n" +
                                         "§7Please follow the server rules.";
                    player.kick(Component.text(autoKickMsg));
                }
            }
            // 2. Check Kick Threshold
            else if (kickOnWarnEnabled && warningCount == kickThreshold) {
                int remaining = autoActionThreshold - warningCount;
                String kickMsg = "§c§l[WARNING " + warningCount + "/" + autoActionThreshold + "]\n\n" +
                                 "§eYou have been warned by AutoMod\n" +
                                 "§eReason: §f" + reason + "\n\n" +
                                 "§c§lFINAL WARNING!\n" +
                                 "§7" + remaining + " more warning" + (remaining == 1 ? "" : "s") + 
                                 " will result in a §4" + autoActionType.toLowerCase() + "§7.";
                player.kick(Component.text(kickMsg));
            }
            break;
        case KICK:
            // Shows the violated rule's display name as the kick reason.
            String kickMessage = "§c§lKicked by AutoMod\n\n§eReason: §f" + result.getAlertType().getDisplayName() + "\n\n§7Please follow the server rules.";
            player.kick(Component.text(kickMessage));
            break;
        case MUTE:
            player.sendMessage(Component.text("§c[BelriRex] §7You have been muted by AutoMod."));
            plugin.getWarnManager().mutePlayer(player.uniqueId(), 
                "AutoMod: " + result.getAlertType().getDisplayName(), "AutoMod");
            break;
        case TEMPMUTE:
            // The configured duration string is parsed to milliseconds for the mute, while the
            // player is shown the raw string.
            String tmDuration = plugin.getConfigManager().getAutoModTempMuteDuration();
            long tmDurationMs = DurationUtils.parseDuration(tmDuration);
            player.sendMessage(Component.text("§c[BelriRex] §7You have been temporarily muted by AutoMod for " + tmDuration + "."));
            plugin.getWarnManager().tempMutePlayer(player.uniqueId(), 
                "AutoMod: " + result.getAlertType().getDisplayName(), "AutoMod", tmDurationMs);
            break;
        default:
            break;
    }
    
    // The alert manager is null-checked, and the alert carries the original message text.
    if (alertManager != null) {
        alertManager.sendAlert(
            result.getAlertType(),
            player.name(),
            "AutoMod",
            message
        );
    }
}

    /**
     * A match counts as allowed when it contains any whitelisted domain as a substring, compared
     * in lower case. The first match with no whitelisted domain returns true, so with an empty
     * whitelist any URL-like text blocks.
     */
    private boolean containsLink(String message, List<String> whitelistedDomains) {
        Matcher matcher = URL_PATTERN.matcher(message);
        
        while (matcher.find()) {
            String matched = matcher.group().toLowerCase();
            
            boolean whitelisted = false;
            for (String domain : whitelistedDomains) {
                if (matched.contains(domain.toLowerCase())) {
                    whitelisted = true;
                    break;
                }
            }
            
            if (!whitelisted) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * The IP and server-address checks both sit under the block-server-IPs flag, Discord invites
     * have their own flag, and all three share one whitelist.
     */
    private boolean containsAdvertising(String message, ConfigManager config) {
        List<String> whitelistedDomains = config.getAntiAdvertisingWhitelistedDomains();
        
        if (config.isBlockServerIPs()) {
            Matcher ipMatcher = IP_ADDRESS_PATTERN.matcher(message);
            while (ipMatcher.find()) {
                String matched = ipMatcher.group();
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (matched.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                if (!whitelisted) {
                    return true;
                }
            }
            
            Matcher serverMatcher = SERVER_ADDRESS_PATTERN.matcher(message);
            while (serverMatcher.find()) {
                String matched = serverMatcher.group().toLowerCase();
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (matched.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                if (!whitelisted) {
                    return true;
                }
            }
        }
        
        if (config.isBlockDiscordInvites()) {
            Matcher discordMatcher = DISCORD_INVITE_PATTERN.matcher(message);
            while (discordMatcher.find()) {
                String matched = discordMatcher.group().toLowerCase();
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (matched.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                if (!whitelisted) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * With no history the player cannot be spamming, so a player's first recorded message always
     * passes this check.
     */
    private boolean isSpamming(UUID playerUUID, String message, ConfigManager config) {
        List<ChatEntry> entries = chatHistory.get(playerUUID);
        if (entries == null) {
            return false;
        }
        
        long now = System.currentTimeMillis();
        // Config gives seconds, and multiplying by 1000L keeps the product in long arithmetic.
        long windowMs = config.getAntiSpamTimeWindow() * 1000L;
        int maxMessages = config.getAntiSpamMaxMessages();
        int maxDuplicates = config.getAntiSpamMaxDuplicates();
        
        List<ChatEntry> recentEntries;
        // A synchronized list must be locked by hand while it is streamed.
        synchronized (entries) {
            // Cleanup drops entries older than 60 seconds, so a window longer than that still sees
            // only about the last minute.
            recentEntries = entries.stream()
                    .filter(e -> now - e.timestamp <= windowMs)
                    .collect(Collectors.toList());
        }
        
        if (recentEntries.size() >= maxMessages) {
            return true;
        }
        
        // Duplicates are compared after trimming and lower-casing. With a maximum of 2, history
        // holding "hi" and "HI " blocks a new "hi".
        String normalizedMessage = message.trim().toLowerCase();
        long duplicateCount = recentEntries.stream()
                .filter(e -> e.message.trim().toLowerCase().equals(normalizedMessage))
                .count();
        
        return duplicateCount >= maxDuplicates;
    }

    private void recordMessage(UUID playerUUID, String message) {
        // The add happens inside compute, so the cleanup cannot drop the list in between.
        chatHistory.compute(playerUUID, (k, entries) -> {
            // The synchronized list is created on a player's first allowed message.
            List<ChatEntry> list = entries != null ? entries : Collections.synchronizedList(new ArrayList<>());
            list.add(new ChatEntry(message, System.currentTimeMillis()));
            return list;
        });
    }

    /**
     * Runs in two passes: old entries are removed first, then empty lists are dropped. Dropping
     * through computeIfPresent keeps it atomic against recordMessage's compute on the same key.
     */
    private void cleanupChatHistory() {
        long now = System.currentTimeMillis();
        long maxAge = 60000L;
        
        chatHistory.forEach((uuid, entries) -> {
            entries.removeIf(e -> now - e.timestamp > maxAge);
        });
        
        chatHistory.keySet().forEach(uuid -> chatHistory.computeIfPresent(uuid, (k, entries) -> entries.isEmpty() ? null : entries));
    }

    /**
     * Removes all of the player's entries, so their next message starts with no spam history.
     */
    public void clearPlayerHistory(UUID playerUUID) {
        chatHistory.remove(playerUUID);
    }

    /**
     * Whitelisted words are stripped before blocked words are searched. With "class" whitelisted
     * and "ass" blocked in substring mode, "class" is deleted first and no match remains.
     */
    private boolean containsSwearWord(String message, ConfigManager config) {
        String lower = message.toLowerCase();
        List<String> whitelisted = config.getAntiSwearWhitelistedWords();
        boolean wholeWordOnly = config.isAntiSwearWholeWordOnly();

        // Remove whitelisted words from the message before checking
        String cleaned = lower;
        for (String wl : whitelisted) {
            String wlLower = wl.toLowerCase();
            if (wholeWordOnly) {
                // Replace whole-word occurrences of whitelisted words
                cleaned = cleaned.replaceAll("(?i)\\b" + java.util.regex.Pattern.quote(wlLower) + "\\b", " ");
            } else {
                cleaned = cleaned.replace(wlLower, "");
            }
        }

        // Check against blocked words
        for (String word : config.getAntiSwearBlockedWords()) {
            if (word == null || word.isEmpty()) continue;
            String wordLower = word.toLowerCase();
            if (wholeWordOnly) {
                // The pattern is built for each word on every call. Quoting makes regex characters
                // in the configured word match literally.
                Pattern p = Pattern.compile("(?i)\\b" + java.util.regex.Pattern.quote(wordLower) + "\\b");
                if (p.matcher(cleaned).find()) {
                    return true;
                }
            } else {
                if (cleaned.contains(wordLower)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The minimum length counts every character, but the ratio counts letters only. "HELLO world"
     * has 5 upper-case letters out of 10, giving 50%, which passes a threshold of 70.
     */
    private boolean isExcessiveCaps(String message, ConfigManager config) {
        if (message.length() < config.getAntiCapsMinLength()) {
            return false;
        }
        long upperCount = 0;
        long letterCount = 0;
        for (char c : message.toCharArray()) {
            if (Character.isLetter(c)) {
                letterCount++;
                if (Character.isUpperCase(c)) {
                    upperCount++;
                }
            }
        }
        // A message with no letters passes and skips a division by zero.
        if (letterCount == 0) return false;
        double percent = (double) upperCount / (double) letterCount * 100.0;
        return percent >= config.getAntiCapsThreshold();
    }

    /**
     * Tracks the length of the current run of identical consecutive characters, case-sensitively.
     * With a maximum of 3, "soooo" reaches a run of 4 and is flagged.
     */
    private boolean isFlood(String message, ConfigManager config) {
        if (message.length() < config.getAntiFloodMinLength()) {
            return false;
        }
        int maxRepeats = config.getAntiFloodMaxRepeats();
        int count = 1;
        for (int i = 1; i < message.length(); i++) {
            if (message.charAt(i) == message.charAt(i - 1)) {
                count++;
                if (count > maxRepeats) {
                    return true;
                }
            } else {
                count = 1;
            }
        }
        return false;
    }

    /**
     * The combining-mark check runs first, and only when that option is enabled. The non-ASCII
     * ratio is then checked regardless of that option.
     */
    private boolean containsBadUnicode(String message, ConfigManager config) {
        // Check Zalgo / combining characters
        if (config.isAntiUnicodeBlockZalgo()) {
            if (ZALGO_PATTERN.matcher(message).find()) {
                return true;
            }
        }
        // Check non-ASCII percentage
        double maxPercent = config.getAntiUnicodeMaxPercent();
        // An empty message returns before the division.
        if (message.isEmpty()) return false;
        long nonAsciiCount = 0;
        for (char c : message.toCharArray()) {
            // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane adds two.
            if (c > 127) { // Non-ASCII
                nonAsciiCount++;
            }
        }
        double percent = (double) nonAsciiCount / (double) message.length() * 100.0;
        // Uses a strict comparison: 3 non-ASCII chars out of 10 is 30%, which passes a maximum of
        // 30.
        return percent > maxPercent;
    }

    /**
     * One recorded message with its arrival time in epoch milliseconds, as read by the spam window
     * and the cleanup age test.
     */
    private static class ChatEntry {
        final String message;
        final long timestamp;

        ChatEntry(String message, long timestamp) {
            this.message = message;
            this.timestamp = timestamp;
        }
    }

    /**
     * A null alert type means no violation. ALLOWED is a single shared instance whose alert type
     * and action are both null.
     */
    public static class AutoModResult {
        public static final AutoModResult ALLOWED = new AutoModResult(null, null);
        
        private final AlertType alertType;
        private final AutoModAction action;

        public AutoModResult(AlertType alertType, AutoModAction action) {
            this.alertType = alertType;
            this.action = action;
        }

        /**
         * Only the alert type is tested, so a result built with a type and a null action still
         * counts as a violation.
         */
        public boolean isViolation() {
            return alertType != null;
        }

        public AlertType getAlertType() {
            return alertType;
        }

        public AutoModAction getAction() {
            return action;
        }
    }
}
