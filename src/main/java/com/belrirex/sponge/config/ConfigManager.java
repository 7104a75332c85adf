/*
 * Reads the plugin's TOML settings file from its data directory and turns each setting into a
 * typed value with a built-in default. loadConfig creates the file when it is absent, copying a
 * bundled resource located by openBundledConfig or, failing that, writing the
 * MINIMAL_FALLBACK_CONFIG text. It then parses the file into the shared config field; on a parse
 * failure it keeps an in-memory copy of the bundled or minimal text, and at worst an empty
 * document. Every getter reads that one field, so loadConfig has to run before any of them, and
 * reloadConfig afterwards re-parses the same configFile. Numeric getters turn an absent key into a
 * default, and several pass the result through ConfigValidator; string and boolean getters rely on
 * the default argument of the Toml lookup.
 */
package com.belrirex.sponge.config;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.toml4j.Toml;
import com.belrirex.sponge.util.ConfigValidator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Manages the config.toml configuration file
 */
public class ConfigManager {
    /**
     * Supplies the data directory and the logger used for every message here; set once in the
     * constructor.
     */
    private final BelriRexPlugin plugin;
    /**
     * Parsed document read by every getter. It is null until loadConfig runs and is replaced whole
     * by loadConfig or by a successful reloadConfig, never edited in place.
     */
    private Toml config;
    /**
     * Location of config.toml inside the data directory, fixed by loadConfig; reloadConfig reads
     * it, so reloadConfig relies on loadConfig having run first.
     */
    private File configFile;

    /**
     * Hard-coded minimal fallback config, used only if the bundled /config.toml
     * resource can't be found on any classloader.
     */
    private static final String MINIMAL_FALLBACK_CONFIG =
        "# BelriRex could not find its bundled default config.toml when it first started up,\n" +
        "# so this minimal recovery config was written instead. Every setting not listed here\n" +
        "# still works (the plugin falls back to safe built-in defaults) — but you're missing\n" +
        "# the full set of documented options. Please reinstall/redownload the plugin (a fresh\n" +
        "# copy should ship the complete config.toml) or grab the latest from https://downloads.example/\n" +
        "config-version = 3\n" +
        "api-key = \"YOUR_API_KEY_HERE\"\n" +
        "enable-ip-check = true\n" +
        "block-vpn = true\n" +
        "block-proxy = true\n" +
        "block-datacenter = false\n" +
        "block-bogon = true\n" +
        "block-tor = true\n";

    /**
     * Stores the plugin only: no file is touched, and config stays null until loadConfig is
     * called.
     */
    public ConfigManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the bundled default config.toml, trying this class's resource
     * lookup, this class's classloader, and the thread context classloader.
     * Returns null if all of them fail — callers must handle that case.
     */
    private InputStream openBundledConfig() {
        // First try an absolute resource lookup through this class.
        InputStream in = getClass().getResourceAsStream("/config.toml");
        // The leading slash makes Class.getResourceAsStream resolve from the classpath root
        // instead of this class's package directory.
        if (in != null) {
            return in;
        }
        // Fallback 1: this class's own classloader (jar root, no leading slash).
        ClassLoader cl = getClass().getClassLoader();
        // getClassLoader can return null for classes loaded by the bootstrap loader, so the lookup
        // is guarded before use.
        if (cl != null) {
            in = cl.getResourceAsStream("config.toml");
            if (in != null) {
                return in;
            }
        }
        // Fallback 2: the thread context classloader, if it differs.
        ClassLoader ctxCl = Thread.currentThread().getContextClassLoader();
        // The context loader is asked only when it exists and is a different object from cl, so
        // one loader is never queried twice.
        if (ctxCl != null && ctxCl != cl) {
            in = ctxCl.getResourceAsStream("config.toml");
            if (in != null) {
                return in;
            }
        }
        // Any stream returned here belongs to the caller, who must close it; both callers in
        // loadConfig do so through try-with-resources.
        return null;
    }

    /**
     * Load or create config.toml configuration.
     */
    public void loadConfig() {
        // The plugin hands back a Path, which is converted so the File-based exists and mkdirs
        // checks below can be used.
        File dataFolder = plugin.getDataDirectory().toFile();
        if (!dataFolder.exists()) {
            // The mkdirs result is not checked. If the folder still does not exist, the write
            // below throws IOException, which is logged, and the parse step then falls into the
            // in-memory fallback.
            dataFolder.mkdirs();
        }

        // The path is kept in the field so reloadConfig can read the same file later.
        configFile = new File(dataFolder, "config.toml");

        // Create default config if it doesn't exist
        if (!configFile.exists()) {
            // try-with-resources accepts a null resource and simply skips closing it, so the null
            // branch below needs no separate cleanup.
            try (InputStream in = openBundledConfig()) {
                if (in != null) {
                    // Files.copy without options fails if the target exists; the exists check just
                    // above is what lets this copy run.
                    Files.copy(in, configFile.toPath());
                } else {
                    // Bundled default is missing — write a minimal hard-coded
                    // fallback so the plugin can still load with safe defaults.
                    plugin.getLogger().error("Could not create config.toml: bundled default resource not found on any classloader — writing a minimal recovery config instead");
                    // The fallback text is encoded as UTF-8 bytes, so the written file does not
                    // depend on the platform's default charset.
                    java.nio.file.Files.write(
                        configFile.toPath(),
                        MINIMAL_FALLBACK_CONFIG.getBytes(java.nio.charset.StandardCharsets.UTF_8)
                    );
                }
            } catch (IOException e) {
                // A failed create is only logged. Loading continues, and the parse below either
                // reads whatever was written or drops into the fallback branch.
                plugin.getLogger().error("Could not create config.toml: " + e.getMessage());
            }
        }

        try {
            // Any exception from reading or parsing, including a file that was never created,
            // lands in the catch block below.
            config = new Toml().read(configFile);
            // This runs only after a successful parse, so the version notice is never logged for a
            // fallback document; reloadConfig does not call it at all.
            checkConfigVersion();
        } catch (Exception e) {
            plugin.getLogger().error("Could not load config.toml: " + e.getMessage());
            // Fall back to the bundled defaults (or the minimal fallback) in memory;
            // if even that can't be read, use an empty config.
            try (InputStream in = openBundledConfig()) {
                // Parses the bundled resource if one can be found, otherwise the same minimal text
                // that would have been written to disk. Nothing is written back, so the unreadable
                // file on disk stays as it is.
                config = new Toml().read(in != null ? in : new java.io.ByteArrayInputStream(MINIMAL_FALLBACK_CONFIG.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                plugin.getLogger().warn("Falling back to an in-memory default configuration (not saved to disk).");
            } catch (Exception fallbackError) {
                // An empty document makes every lookup miss, so each getter returns its own
                // hard-coded default.
                config = new Toml().read("");
                plugin.getLogger().warn("Falling back to empty configuration — all settings will use defaults.");
            }
        }

    }

    /**
     * Reload configuration
     */
    public void reloadConfig() {
        try {
            // On failure the previous document stays in config, so a broken edit on disk leaves
            // the last parsed settings active. Unlike loadConfig, there is no fallback document
            // here and no version check.
            config = new Toml().read(configFile);
        } catch (Exception e) {
            plugin.getLogger().error("Could not reload config.toml: " + e.getMessage());
        }
    }

    public String getApiKey() {
        // A missing key yields the same placeholder the minimal config writes, so callers see one
        // value whether the key is absent or was never edited.
        return config.getString("api-key", "YOUR_API_KEY_HERE");
    }

    // API Timeout settings (in milliseconds)
    public int getConnectTimeout() {
        // getLong returns null for an absent key, which becomes 15000. A present value is narrowed
        // with intValue, which keeps only the low 32 bits, and is then passed to validateTimeout
        // with 15000 as its fallback.
        Long timeout = config.getLong("api-timeout.connect");
        int value = timeout != null ? timeout.intValue() : 15000;
        return ConfigValidator.validateTimeout(value, 15000);
    }

    public int getReadTimeout() {
        // Same pattern as the connect timeout, using the api-timeout.read key and the same 15000
        // default.
        Long timeout = config.getLong("api-timeout.read");
        int value = timeout != null ? timeout.intValue() : 15000;
        return ConfigValidator.validateTimeout(value, 15000);
    }

    // API Retry settings with validation
    public int getRetryMaxAttempts() {
        // An absent key becomes 3 attempts; unlike the timeout and delay validators, this one gets
        // no separate fallback argument.
        Long maxAttempts = config.getLong("api-retry.max-attempts");
        int value = maxAttempts != null ? maxAttempts.intValue() : 3;
        return ConfigValidator.validateRetryMaxAttempts(value);
    }

    public int getRetryInitialDelay() {
        // The initial delay defaults to 1000, and the max delay below defaults to 5000; each
        // default is also handed to validateRetryDelay as its fallback.
        Long delay = config.getLong("api-retry.initial-delay");
        int value = delay != null ? delay.intValue() : 1000;
        return ConfigValidator.validateRetryDelay(value, 1000);
    }

    public int getRetryMaxDelay() {
        Long delay = config.getLong("api-retry.max-delay");
        int value = delay != null ? delay.intValue() : 5000;
        return ConfigValidator.validateRetryDelay(value, 5000);
    }

    public double getRetryMultiplier() {
        // getDouble returns null when the key is absent, giving 2.0; otherwise the read value is
        // unboxed and validated.
        Double multiplier = config.getDouble("api-retry.multiplier");
        double value = multiplier != null ? multiplier : 2.0;
        return ConfigValidator.validateRetryMultiplier(value);
    }

    public boolean isCheckEnabled() {
        // getBoolean returns the second argument only when the key is missing; a present true or
        // false is returned as written.
        return config.getBoolean("enable-ip-check", true);
    }

    // IP category blocking settings
    public boolean shouldBlockVPN() {
        return config.getBoolean("block-vpn", true);
    }

    public boolean shouldBlockProxy() {
        return config.getBoolean("block-proxy", true);
    }

    public boolean shouldBlockDatacenter() {
        // Unlike the other category flags here, datacenter blocking is off when its key is
        // missing.
        return config.getBoolean("block-datacenter", false);
    }

    public boolean shouldBlockBogon() {
        return config.getBoolean("block-bogon", true);
    }

    public boolean shouldBlockTor() {
        return config.getBoolean("block-tor", true);
    }

    // Risk level blocking
    public boolean isRiskLevelBlockingEnabled() {
        return config.getBoolean("enable-risk-level-blocking", false);
    }

    public String getBlockedRiskLevel() {
        // The HIGH default also goes through validateRiskLevel, so an absent key and an explicit
        // value take the same path.
        return ConfigValidator.validateRiskLevel(config.getString("blocked-risk-level", "HIGH"));
    }

    // Geolocation blocking
    public boolean isGeoBlockingEnabled() {
        return config.getBoolean("geo-blocking.enabled", false);
    }

    public String getGeoBlockingMode() {
        // As with the risk level, the blacklist default is passed through the validator as well.
        return ConfigValidator.validateGeoMode(config.getString("geo-blocking.mode", "blacklist"));
    }

    public List<String> getGeoBlockingCountries() {
        // Returns the TOML array as read, or an immutable empty list when the key is missing, so
        // callers must not add to the default.
        return config.getList("geo-blocking.countries", java.util.Collections.emptyList());
    }

    public String getMessage(String path) {
        // The lookup key is built from the argument, e.g. getMessage("account-limit-kicked") reads
        // messages.account-limit-kicked.
        String message = config.getString("messages." + path, "");
        // Every ampersand becomes the section sign used for colour codes, e.g. "&cDenied" becomes
        // "§cDenied"; a missing message stays an empty string.
        return message.replace("&", "§");
    }

    // Webhook and monitoring settings
    public String getWebhookUrl() {
        // An empty string means no URL is set; no format check happens here.
        return config.getString("discord-webhook.url", "");
    }

    public boolean isWebhookEnabled() {
        return config.getBoolean("discord-webhook.enabled", false);
    }

    public boolean shouldWebhookOnDenied() {
        // The four per-event switches default to denied true, accepted false, whitelisted true and
        // error true. isWebhookEventEnabled reads these same keys with a false default.
        return config.getBoolean("discord-webhook.events.denied", true);
    }

    public boolean shouldWebhookOnAccepted() {
        return config.getBoolean("discord-webhook.events.accepted", false);
    }

    public boolean shouldWebhookOnWhitelisted() {
        return config.getBoolean("discord-webhook.events.whitelisted", true);
    }

    public boolean shouldWebhookOnError() {
        return config.getBoolean("discord-webhook.events.error", true);
    }

    public int getWebhookTimeout() {
        Long timeout = config.getLong("discord-webhook.timeout");
        // The webhook timeout defaults to 10000 and is validated with that same value as its
        // fallback.
        int value = timeout != null ? timeout.intValue() : 10000;
        return ConfigValidator.validateTimeout(value, 10000);
    }

    // Webhook retry and rate-limit settings
    public boolean isWebhookRetryEnabled() {
        return config.getBoolean("discord-webhook.retry.enabled", true);
    }

    public int getWebhookRetryMaxAttempts() {
        Long maxAttempts = config.getLong("discord-webhook.retry.max-attempts");
        int value = maxAttempts != null ? maxAttempts.intValue() : 3;
        // Uses the webhook-specific attempts validator rather than the one applied to API retries.
        return ConfigValidator.validateWebhookRetryMaxAttempts(value);
    }

    public int getWebhookRetryInitialDelay() {
        Long delay = config.getLong("discord-webhook.retry.initial-delay");
        int value = delay != null ? delay.intValue() : 1000;
        return ConfigValidator.validateRetryDelay(value, 1000);
    }

    public int getWebhookRetryMaxDelay() {
        Long delay = config.getLong("discord-webhook.retry.max-delay");
        int value = delay != null ? delay.intValue() : 10000;
        // The webhook max delay defaults to 10000, while the API retry max delay above defaults to
        // 5000.
        return ConfigValidator.validateRetryDelay(value, 10000);
    }

    public double getWebhookRetryMultiplier() {
        Double multiplier = config.getDouble("discord-webhook.retry.multiplier");
        double value = multiplier != null ? multiplier : 2.0;
        return ConfigValidator.validateRetryMultiplier(value);
    }

    public int getWebhookRateLimitPerSecond() {
        Long rate = config.getLong("discord-webhook.rate-limit.max-per-second");
        int value = rate != null ? rate.intValue() : 2;
        // Defaults to 2 per second; the burst limit below defaults to 5. Each goes through its own
        // validator.
        return ConfigValidator.validateWebhookRateLimit(value);
    }

    public int getWebhookRateLimitBurst() {
        Long burst = config.getLong("discord-webhook.rate-limit.burst-limit");
        int value = burst != null ? burst.intValue() : 5;
        return ConfigValidator.validateWebhookBurstLimit(value);
    }

    // Customizable webhook embeds
    public boolean shouldShowWebhookField(String field) {
        // The key is built from the argument, e.g. field "ip" reads
        // discord-webhook.data-fields.show-ip; any field without a key is shown.
        return config.getBoolean("discord-webhook.data-fields.show-" + field, true);
    }

    public String getWebhookEmbedTitle(String eventType) {
        // The default is picked from the lowercased event type, but the key uses eventType as
        // given. For example, "Denied" gets the default title Connection Denied yet reads
        // discord-webhook.embeds.Denied.title.
        String defaultTitle = getDefaultEmbedTitle(eventType);
        return config.getString("discord-webhook.embeds." + eventType + ".title", defaultTitle);
    }

    public String getWebhookEmbedEmoji(String eventType) {
        String defaultEmoji = getDefaultEmbedEmoji(eventType);
        // Emoji default comes from getDefaultEmbedEmoji and is replaced whenever the per-event key
        // is present.
        return config.getString("discord-webhook.embeds." + eventType + ".emoji", defaultEmoji);
    }

    public int getWebhookEmbedColor(String eventType) {
        int defaultColor = getDefaultEmbedColor(eventType);
        // The colour is narrowed to int and returned without validation; an absent key gives the
        // event's default from getDefaultEmbedColor.
        Long color = config.getLong("discord-webhook.embeds." + eventType + ".color");
        return color != null ? color.intValue() : defaultColor;
    }

    public String getWebhookEmbedFooter(String eventType) {
        // Footer and thumbnail have no per-event default; both fall back to an empty string.
        return config.getString("discord-webhook.embeds." + eventType + ".footer", "");
    }

    public String getWebhookEmbedThumbnail(String eventType) {
        return config.getString("discord-webhook.embeds." + eventType + ".thumbnail-url", "");
    }

    private String getDefaultEmbedTitle(String eventType) {
        // Matching is case-insensitive through toLowerCase, so eventType must be non-null or a
        // NullPointerException is thrown; unknown types get the generic title.
        switch (eventType.toLowerCase()) {
            case "denied": return "Connection Denied";
            case "accepted": return "Connection Accepted";
            case "whitelisted": return "Whitelisted Player Joined";
            case "error": return "API Error";
            default: return "BelriRex Event";
        }
    }

    private String getDefaultEmbedEmoji(String eventType) {
        // Emoji values are bare names without surrounding colons; unknown event types get an empty
        // string.
        switch (eventType.toLowerCase()) {
            case "denied": return "x";
            case "accepted": return "white_check_mark";
            case "whitelisted": return "white_circle";
            case "error": return "warning";
            default: return "";
        }
    }

    private int getDefaultEmbedColor(String eventType) {
        // Values are 24-bit RGB integers written in hex, e.g. 0xE74C3C is 15158332 in decimal.
        switch (eventType.toLowerCase()) {
            case "denied": return 0xE74C3C; // Red
            case "accepted": return 0x2ECC71; // Green
            case "whitelisted": return 0xFFFF00; // Yellow
            case "error": return 0xE67E22; // Orange
            default: return 0x7289DA; // Discord blue
        }
    }

    // Advanced webhook configuration
    public boolean shouldValidateWebhookUrlOnStartup() {
        return config.getBoolean("discord-webhook.advanced.validate-url-on-startup", true);
    }

    public boolean shouldLogWebhookFailures() {
        return config.getBoolean("discord-webhook.advanced.log-failures", true);
    }

    public boolean shouldLogWebhookRetries() {
        return config.getBoolean("discord-webhook.advanced.log-retries", true);
    }

    public int getWebhookQueueSize() {
        // Queue size defaults to 100 before validateWebhookQueueSize sees it.
        Long size = config.getLong("discord-webhook.advanced.queue-size");
        int value = size != null ? size.intValue() : 100;
        return ConfigValidator.validateWebhookQueueSize(value);
    }

    // Account Per IP Limit settings
    public boolean isAccountPerIPLimitEnabled() {
        return config.getBoolean("account-per-ip-limit.enabled", false);
    }

    public int getAccountPerIPMax() {
        Long maxAccounts = config.getLong("account-per-ip-limit.max-accounts");
        // Defaults to 3 accounts per IP, then passes through validateMaxAccounts.
        int value = maxAccounts != null ? maxAccounts.intValue() : 3;
        return ConfigValidator.validateMaxAccounts(value);
    }

    public String getAccountPerIPEnforcement() {
        // Enforcement defaults to BLOCK and is always run through validateEnforcement.
        return ConfigValidator.validateEnforcement(config.getString("account-per-ip-limit.enforcement", "BLOCK"));
    }

    public String getAccountLimitReachedMessage() {
        // Delegates to getMessage, so the text gets the same ampersand-to-section-sign conversion;
        // the kicked message below does the same.
        return getMessage("account-limit-reached");
    }

    public String getAccountLimitKickedMessage() {
        return getMessage("account-limit-kicked");
    }

    // Server information settings
    public String getServerName() {
        return config.getString("server.name", "My Server");
    }

    public String getServerIp() {
        return config.getString("server.ip", "");
    }

    public int getServerPort() {
        Long port = config.getLong("server.port");
        // The port is narrowed without validation; a missing key gives 25565.
        return port != null ? port.intValue() : 25565;
    }

    public String getServerType() {
        return config.getString("server.type", "sponge");
    }

    // Dashboard API settings
    public String getDashboardApiUrl() {
        // The built-in endpoint is used whenever the key is missing, and a configured value is not
        // validated here.
        return config.getString("dashboard-api-url", "https://dashboard-api.example");
    }

    public boolean isDashboardTrackingEnabled() {
        return config.getBoolean("dashboard-tracking", true);
    }

    // Player tracking settings
    public boolean isPlayerTrackingEnabled() {
        return config.getBoolean("player-tracking.enabled", true);
    }

    public boolean isBlockFlaggedPlayersEnabled() {
        return config.getBoolean("player-tracking.block-flagged-players", true);
    }

    public boolean isBlockInactivePlayersEnabled() {
        return config.getBoolean("player-tracking.block-inactive-players", false);
    }

    // Alerts system settings
    public boolean isAlertsEnabled() {
        return config.getBoolean("alerts.enabled", true);
    }

    public boolean isInGameAlertsEnabled() {
        return config.getBoolean("alerts.in-game.enabled", true);
    }

    public boolean isAlertsWebhookEnabled() {
        return config.getBoolean("alerts.discord-webhook.enabled", false);
    }

    public String getAlertsWebhookUrl() {
        return config.getString("alerts.discord-webhook.url", "");
    }

    public boolean shouldAlertOn(String eventType) {
        // Generic form of the four getters below: shouldAlertOn("mute") reads the same key as
        // isAlertMuteEnabled and also defaults to true.
        return config.getBoolean("alerts.events." + eventType, true);
    }

    public boolean isAlertMuteEnabled() {
        return config.getBoolean("alerts.events.mute", true);
    }

    public boolean isAlertUnmuteEnabled() {
        return config.getBoolean("alerts.events.unmute", true);
    }

    public boolean isAlertTempmuteEnabled() {
        return config.getBoolean("alerts.events.tempmute", true);
    }

    public boolean isAlertTempbanEnabled() {
        return config.getBoolean("alerts.events.tempban", true);
    }

    // AutoMod settings
    public boolean isAutoModEnabled() {
        return config.getBoolean("automod.enabled", false);
    }

    public boolean isAntiLinkEnabled() {
        return config.getBoolean("automod.anti-link.enabled", true);
    }

    public com.belrirex.sponge.automod.AutoModAction getAntiLinkAction() {
        // The action text, BLOCK when absent, is turned into an enum by AutoModAction.fromString;
        // handling of unknown names is left to that method.
        return com.belrirex.sponge.automod.AutoModAction.fromString(
            config.getString("automod.anti-link.action", "BLOCK"));
    }

    public List<String> getAntiLinkWhitelistedDomains() {
        return config.getList("automod.anti-link.whitelisted-domains", java.util.Collections.emptyList());
    }

    public boolean isAntiSpamEnabled() {
        return config.getBoolean("automod.anti-spam.enabled", true);
    }

    public com.belrirex.sponge.automod.AutoModAction getAntiSpamAction() {
        return com.belrirex.sponge.automod.AutoModAction.fromString(
            config.getString("automod.anti-spam.action", "BLOCK"));
    }

    public int getAntiSpamMaxMessages() {
        Long val = config.getLong("automod.anti-spam.max-messages");
        // Automod counts are narrowed and returned without any validator, unlike the API and
        // webhook numbers above.
        return val != null ? val.intValue() : 5;
    }

    public int getAntiSpamTimeWindow() {
        Long val = config.getLong("automod.anti-spam.time-window-seconds");
        return val != null ? val.intValue() : 10;
    }

    public int getAntiSpamMaxDuplicates() {
        Long val = config.getLong("automod.anti-spam.max-duplicates");
        return val != null ? val.intValue() : 3;
    }

    public boolean isAntiAdvertisingEnabled() {
        return config.getBoolean("automod.anti-advertising.enabled", true);
    }

    public com.belrirex.sponge.automod.AutoModAction getAntiAdvertisingAction() {
        return com.belrirex.sponge.automod.AutoModAction.fromString(
            config.getString("automod.anti-advertising.action", "BLOCK"));
    }

    public boolean isBlockServerIPs() {
        return config.getBoolean("automod.anti-advertising.block-server-ips", true);
    }

    public boolean isBlockDiscordInvites() {
        return config.getBoolean("automod.anti-advertising.block-discord-invites", true);
    }

    public List<String> getAntiAdvertisingWhitelistedDomains() {
        return config.getList("automod.anti-advertising.whitelisted-domains", java.util.Collections.emptyList());
    }

    public String getAutoModTempMuteDuration() {
        return config.getString("automod.tempmute-duration", "10m");
    }

    public boolean isAntiSwearEnabled() {
        return config.getBoolean("automod.anti-swear.enabled", false);
    }

    public com.belrirex.sponge.automod.AutoModAction getAntiSwearAction() {
        return com.belrirex.sponge.automod.AutoModAction.fromString(
            config.getString("automod.anti-swear.action", "BLOCK"));
    }

    public List<String> getAntiSwearBlockedWords() {
        return config.getList("automod.anti-swear.blocked-words", java.util.Collections.emptyList());
    }

    public List<String> getAntiSwearWhitelistedWords() {
        return config.getList("automod.anti-swear.whitelisted-words", java.util.Collections.emptyList());
    }

    public boolean isAntiSwearWholeWordOnly() {
        return config.getBoolean("automod.anti-swear.whole-word-only", true);
    }

    public boolean isAntiCapsEnabled() {
        return config.getBoolean("automod.anti-caps.enabled", false);
    }

    public com.belrirex.sponge.automod.AutoModAction getAntiCapsAction() {
        return com.belrirex.sponge.automod.AutoModAction.fromString(
            config.getString("automod.anti-caps.action", "BLOCK"));
    }

    public int getAntiCapsMinLength() {
        Long val = config.getLong("automod.anti-caps.min-message-length");
        return val != null ? val.intValue() : 5;
    }

    public double getAntiCapsThreshold() {
        Double val = config.getDouble("automod.anti-caps.threshold-percent");
        // Defaults to 70.0 when absent, and the value is not range-checked here.
        return val != null ? val : 70.0;
    }

    public boolean isAntiFloodEnabled() {
        return config.getBoolean("automod.anti-flood.enabled", false);
    }

    public com.belrirex.sponge.automod.AutoModAction getAntiFloodAction() {
        return com.belrirex.sponge.automod.AutoModAction.fromString(
            config.getString("automod.anti-flood.action", "BLOCK"));
    }

    public int getAntiFloodMaxRepeats() {
        Long val = config.getLong("automod.anti-flood.max-repeated-chars");
        return val != null ? val.intValue() : 5;
    }

    public int getAntiFloodMinLength() {
        Long val = config.getLong("automod.anti-flood.min-message-length");
        return val != null ? val.intValue() : 3;
    }

    public boolean isAntiUnicodeEnabled() {
        return config.getBoolean("automod.anti-unicode.enabled", false);
    }

    public com.belrirex.sponge.automod.AutoModAction getAntiUnicodeAction() {
        return com.belrirex.sponge.automod.AutoModAction.fromString(
            config.getString("automod.anti-unicode.action", "BLOCK"));
    }

    public boolean isAntiUnicodeBlockZalgo() {
        return config.getBoolean("automod.anti-unicode.block-zalgo", true);
    }

    public double getAntiUnicodeMaxPercent() {
        Double val = config.getDouble("automod.anti-unicode.max-unicode-percent");
        return val != null ? val : 50.0;
    }

    // ─── WARNINGS AUTO-ACTION & KICK-ON-WARN ─────────────────────

    public boolean isWarningAutoActionEnabled() {
        // getBoolean is called without a default and null becomes true, which gives the same
        // result as passing true as the default argument.
        Boolean val = config.getBoolean("warnings.auto-action.enabled");
        return val != null ? val : true;
    }

    public String getWarningAutoActionType() {
        String val = config.getString("warnings.auto-action.action");
        // The action name defaults to BAN and is returned without validation or enum conversion.
        return val != null ? val : "BAN";
    }

    public int getWarningAutoActionThreshold() {
        Long val = config.getLong("warnings.auto-action.threshold");
        return val != null ? val.intValue() : 3;
    }

    public boolean isWarningKickEnabled() {
        Boolean val = config.getBoolean("warnings.kick-on-warn.enabled");
        return val != null ? val : true;
    }

    public int getWarningKickThreshold() {
        Long val = config.getLong("warnings.kick-on-warn.threshold");
        // The kick threshold defaults to 2 and the auto-action threshold above to 3; neither is
        // validated.
        return val != null ? val.intValue() : 2;
    }

    // ─── WARNING EXPIRY ──────────────────────────────────────────

    public long getWarningExpiryMs() {
        // The duration text, "0" when absent, is handed to DurationUtils.parseDuration, which
        // decides the millisecond value and how malformed input is handled.
        String duration = config.getString("warnings.expiry.duration", "0");
        return com.belrirex.sponge.util.DurationUtils.parseDuration(duration);
    }

    // ─── ESCALATION SYSTEM ───────────────────────────────────────

    public boolean isEscalationEnabled() {
        return config.getBoolean("warnings.escalation.enabled", false);
    }

    public java.util.List<java.util.Map<String, Object>> getEscalationTiers() {
        java.util.List<java.util.Map<String, Object>> tiers = new java.util.ArrayList<>();
        // getTables reads an array of tables and returns null when the key is missing, which
        // leaves the result empty.
        java.util.List<Toml> rawList = config.getTables("warnings.escalation.tiers");
        if (rawList != null) {
            for (Toml tier : rawList) {
                // Each tier table is flattened with toMap, so callers get plain maps holding
                // whatever keys that tier defines.
                tiers.add(tier.toMap());
            }
        }
        // A new list is built on every call, so callers can modify it without affecting the parsed
        // document.
        return tiers;
    }

    // ─── REPORTS ─────────────────────────────────────────────────

    public boolean isReportsEnabled() {
        return config.getBoolean("reports.enabled", true);
    }

    public int getReportCooldownSeconds() {
        Long val = config.getLong("reports.cooldown-seconds");
        return val != null ? val.intValue() : 60;
    }

    public boolean isReportWebhookEnabled() {
        return config.getBoolean("reports.discord-webhook.enabled", false);
    }

    public String getReportWebhookUrl() {
        return config.getString("reports.discord-webhook.url", "");
    }

    public String getReportMentionRoleId() {
        return config.getString("reports.discord-webhook.mention-role-id", "");
    }

    public boolean isReportNotifyStaffEnabled() {
        return config.getBoolean("reports.notify-staff", true);
    }

    // ─── DATABASE ────────────────────────────────────────────────

    public boolean isDatabaseMySQL() {
        // The comparison ignores case, so "mysql" also counts; the YAML default means a missing
        // key selects the non-MySQL storage.
        return "MYSQL".equalsIgnoreCase(config.getString("database.type", "YAML"));
    }

    public String getMySQLHost() {
        return config.getString("database.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        Long val = config.getLong("database.mysql.port");
        return val != null ? val.intValue() : 3306;
    }

    public String getMySQLDatabase() {
        return config.getString("database.mysql.database", "belrirex");
    }

    public String getMySQLUsername() {
        return config.getString("database.mysql.username", "root");
    }

    public String getMySQLPassword() {
        // Connection settings are read from the parsed document on every call, so changes take
        // effect after reloadConfig; the password defaults to empty.
        return config.getString("database.mysql.password", "");
    }

    public String getMySQLTablePrefix() {
        return config.getString("database.mysql.table-prefix", "pc_");
    }

    public int getMySQLMaxPoolSize() {
        Long val = config.getLong("database.mysql.pool.max-pool-size");
        return val != null ? val.intValue() : 10;
    }

    public int getMySQLMinIdle() {
        Long val = config.getLong("database.mysql.pool.min-idle");
        return val != null ? val.intValue() : 2;
    }

    public long getMySQLConnectionTimeout() {
        Long val = config.getLong("database.mysql.pool.connection-timeout");
        // Pool timings stay long values and are not narrowed like the int getters; the defaults
        // are 30000, 600000 and 1800000.
        return val != null ? val : 30000L;
    }

    public long getMySQLIdleTimeout() {
        Long val = config.getLong("database.mysql.pool.idle-timeout");
        return val != null ? val : 600000L;
    }

    public long getMySQLMaxLifetime() {
        Long val = config.getLong("database.mysql.pool.max-lifetime");
        return val != null ? val : 1800000L;
    }

    // ── IP MASKING ──────────────────────────────────────────────

    public boolean isIPMaskingEnabled() {
        return config.getBoolean("ip-masking.enabled", false);
    }

    public String getIPMaskFormat() {
        // The mask format defaults to last-octet and is not checked against any list here.
        return config.getString("ip-masking.mask-format", "last-octet");
    }

    // ── STAFF IP PROTECTION ─────────────────────────────────────

    public boolean isStaffIPProtectionEnabled() {
        return config.getBoolean("staff-ip-protection.enabled", false);
    }

    public String getStaffIPProtectionAction() {
        String val = config.getString("staff-ip-protection.action");
        // Uses the same null-to-default substitution as the warning getters, giving kick-and-alert
        // when the key is absent.
        return val != null ? val : "kick-and-alert";
    }

    public String getStaffIPProtectedPermission() {
        String val = config.getString("staff-ip-protection.protected-permission");
        return val != null ? val : "belrirex.ip.protected";
    }

    public boolean isAutoTrustFirstIP() {
        return config.getBoolean("staff-ip-protection.auto-trust-first-ip", true);
    }

    public String getStaffIPKickMessage() {
        String val = config.getString("staff-ip-protection.kick-message");
        // The fallback text already uses section signs and newlines. Neither it nor a configured
        // value passes through getMessage, so ampersands in a configured kick message stay as
        // written.
        return val != null ? val : "§4§l[IP MISMATCH]\n\n§cYour IP address is not recognized.\nPlease contact a server administrator to add your new IP.";
    }

    public String getStaffIPAlertMessage() {
        String val = config.getString("staff-ip-protection.alert-message");
        // {player} and {ip} are returned as literal placeholders for the caller to fill in.
        return val != null ? val : "§e[BelriRex] §c{player} §7logged in from unrecognized IP: §f{ip}";
    }

    public boolean isNeoAuthMeIntegrationEnabled() {
        return config.getBoolean("staff-ip-protection.neoauthme-integration", false);
    }

    public List<String> getReportPredefinedReasons() {
        // The six default reasons apply only when the key is absent; an empty array in the file
        // yields an empty list.
        return config.getList("reports.predefined-reasons",
            Arrays.asList("Hacking", "Cheating", "Spam", "Advertising", "Harassment", "Inappropriate behavior"));
    }

    // ─── INTERACTIVECHAT COMPATIBILITY ───────────────────────────

    public boolean isInteractiveChatCompatEnabled() {
        return config.getBoolean("compatibility.interactivechat.enabled", true);
    }

    public boolean shouldStripInteractiveChatMarkers() {
        return config.getBoolean("compatibility.interactivechat.strip-markers", true);
    }

    public boolean shouldStripBracketKeywords() {
        return config.getBoolean("compatibility.interactivechat.strip-bracket-keywords", true);
    }

    public boolean shouldLogInteractiveChatDetection() {
        return config.getBoolean("compatibility.interactivechat.log-detection", true);
    }

    public boolean shouldStripInteractiveChatMentions() {
        return config.getBoolean("compatibility.interactivechat.strip-mentions", true);
    }

    // ─── AWESOMECHAT COMPATIBILITY ─────────────────────────────

    public boolean isAwesomeChatCompatEnabled() {
        return config.getBoolean("compatibility.awesomechat.enabled", true);
    }

    public boolean shouldStripColorCodes() {
        return config.getBoolean("compatibility.awesomechat.strip-color-codes", true);
    }

    public boolean shouldStripAwesomeChatMentions() {
        return config.getBoolean("compatibility.awesomechat.strip-mentions", true);
    }

    public boolean shouldLogAwesomeChatDetection() {
        return config.getBoolean("compatibility.awesomechat.log-detection", true);
    }

    // ─── FLOODGATE COMPATIBILITY ─────────────────────────────────

    public boolean isFloodgateCompatEnabled() {
        return config.getBoolean("compatibility.floodgate.enabled", true);
    }

    public boolean shouldFloodgateBypassProxy() {
        // The bypass switches default to on for the proxy and datacenter checks but off for the
        // VPN check.
        return config.getBoolean("compatibility.floodgate.bypass-proxy-check", true);
    }

    public boolean shouldFloodgateBypassDatacenter() {
        return config.getBoolean("compatibility.floodgate.bypass-datacenter-check", true);
    }

    public boolean shouldFloodgateBypassVPN() {
        return config.getBoolean("compatibility.floodgate.bypass-vpn-check", false);
    }

    public boolean shouldFloodgateExemptAccountPerIP() {
        return config.getBoolean("compatibility.floodgate.exempt-account-per-ip", true);
    }

    public boolean shouldLogFloodgateDetection() {
        return config.getBoolean("compatibility.floodgate.log-detection", true);
    }

    // ─── AUTO-UPDATE SETTINGS ─────────────────────────────────────

    /**
     * Whether auto-update checking is enabled.
     * Default: true
     */
    public boolean isAutoUpdateEnabled() {
        return config.getBoolean("auto-update.enabled", true);
    }

    /**
     * Whether to automatically download updates when available.
     * Default: false (notify only)
     */
    public boolean isAutoDownloadEnabled() {
        return config.getBoolean("auto-update.auto-download", false);
    }

    /**
     * How often (in hours) to check for updates, at least 1.
     * Default: 12 hours
     */
    public long getAutoUpdateCheckIntervalHours() {
        Long val = config.getLong("auto-update.check-interval-hours");
        // Values below 1 are raised to 1, so 0 or -5 becomes 1 while 24 stays 24; an absent key
        // gives 12.
        return val != null ? Math.max(1L, val) : 12L;
    }

    /**
     * Whether to notify staff when they join and an update is available.
     * Default: true
     */
    public boolean isNotifyOpsOnJoin() {
        return config.getBoolean("auto-update.notify-ops-on-join", true);
    }

    /**
     * Generic helper: check if a webhook event type is enabled.
     * Reads from discord-webhook.events.<eventType>, defaulting to false if not set.
     *
     * @param eventType the event type key
     * @return true if the event is enabled
     */
    public boolean isWebhookEventEnabled(String eventType) {
        // shouldWebhookOnDenied reads the same key for "denied" with a true default, so the two
        // return different values when that key is missing.
        return config.getBoolean("discord-webhook.events." + eventType, false);
    }

    // ─── CONFIG VERSION CHECK ─────────────────────────────────

    private void checkConfigVersion() {
        Long version = config.getLong("config-version");
        // Both a missing config-version and any value below 3 trigger the notice. The file itself
        // is never changed, so the notice repeats on each loadConfig until the number is raised by
        // hand.
        if (version == null || version < 3) {
            plugin.getLogger().info("[Config] Your config.toml may be from a previous version of BelriRex.");
            plugin.getLogger().info("[Config] v1.3.0 adds [auto-update] section for automatic Modrinth update checking.");
            plugin.getLogger().info("[Config] New options will use their defaults. To see all options,");
            plugin.getLogger().info("[Config] delete config.toml and restart to regenerate it.");
        }
    }
}
