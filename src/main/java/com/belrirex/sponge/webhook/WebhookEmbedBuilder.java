/*
 * Turns a WebhookPayload into the JSON body that a Discord-style webhook expects, which is one
 * embed inside an "embeds" array. buildPayload wraps the embed that buildEmbed assembles.
 * buildEmbed reads the title, emoji, color, footer and thumbnail from ConfigManager under a key
 * taken from the event type, and buildDescription writes the markdown body one line at a time.
 * Per-field toggles in the config decide which IP-check details appear, while getCountryFlag and
 * formatEmoji turn country codes and emoji names into Unicode symbols. The builder holds no state
 * beyond the config reference and a static flag table.
 */
package com.belrirex.sponge.webhook;

import com.belrirex.sponge.api.IPCheckResult;
import com.belrirex.sponge.config.ConfigManager;
import com.belrirex.sponge.gson.JsonArray;
import com.belrirex.sponge.gson.JsonObject;
import com.belrirex.sponge.util.DateUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebhookEmbedBuilder {
    /**
     * Fixed flags for a few common codes, consulted before the regional-indicator arithmetic in
     * getCountryFlag; the map is built once when the class loads and is only read afterwards.
     */
    private static final Map<String, String> COUNTRY_FLAGS = createCountryFlagMap();

    /**
     * Source of all per-event styling and field toggles; it is queried on every build rather than
     * cached here.
     */
    private final ConfigManager configManager;

    public WebhookEmbedBuilder(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Always sends exactly one embed in the array, so the body looks like {"embeds":[{...}]}.
     */
    public JsonObject buildPayload(WebhookPayload payload) {
        JsonObject body = new JsonObject();
        JsonArray embeds = new JsonArray();

        embeds.add(buildEmbed(payload));
        body.add("embeds", embeds);

        return body;
    }

    private JsonObject buildEmbed(WebhookPayload payload) {
        JsonObject embed = new JsonObject();
        // The lowercased enum name is the config key for every lookup below, so EventType.DENIED
        // becomes "denied".
        String eventKey = payload.getEventType().name().toLowerCase(Locale.ROOT);

        String title = configManager.getWebhookEmbedTitle(eventKey);
        String emoji = configManager.getWebhookEmbedEmoji(eventKey);
        // The emoji is resolved first and joined with a space, so a null or empty emoji leaves a
        // title that starts with a space.
        embed.addProperty("title", formatEmoji(emoji) + " " + title);

        int color = configManager.getWebhookEmbedColor(eventKey);
        embed.addProperty("color", color);

        embed.addProperty("description", buildDescription(payload));
        // formatForWebhook takes no argument, so the timestamp does not come from the payload
        // itself.
        embed.addProperty("timestamp", DateUtils.formatForWebhook());

        String footer = configManager.getWebhookEmbedFooter(eventKey);
        // The footer and thumbnail objects are added only when they have non-empty values, so the
        // keys are left out rather than sent empty.
        if (footer != null && !footer.isEmpty()) {
            JsonObject footerObj = new JsonObject();
            footerObj.addProperty("text", footer);
            embed.add("footer", footerObj);
        }

        String thumbnailUrl = configManager.getWebhookEmbedThumbnail(eventKey);
        if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", thumbnailUrl);
            embed.add("thumbnail", thumbnail);
        }

        return embed;
    }

    private String buildDescription(WebhookPayload payload) {
        // Reports carry only the reporter, the reported player and the reason, so they return
        // before the player, UUID and IP lines that the other events share.
        if (payload.getEventType() == WebhookPayload.EventType.REPORT) {
            return "**Reporter:** " + payload.getPlayerName() + "\n**Reported:** " + payload.getReportedName() + "\n**Reason:** " + payload.getReason() + "\n";
        }
        StringBuilder desc = new StringBuilder();
        desc.append("**Player:** ").append(payload.getPlayerName()).append("\n");
        desc.append("**UUID:** ").append(payload.getUuid()).append("\n");
        desc.append("**IP Address:** ").append(payload.getIpAddress()).append("\n");

        // An ERROR event whose payload has no error message does not return here and falls through
        // to the result-based lines below.
        if (payload.getEventType() == WebhookPayload.EventType.ERROR && payload.hasError()) {
            desc.append("**Error:** ").append(payload.getErrorMessage()).append("\n");
            return desc.toString();
        }

        if (payload.getEventType() == WebhookPayload.EventType.WHITELISTED) {
            desc.append("**Status:** IP check bypassed (whitelisted)\n");
            return desc.toString();
        }

        IPCheckResult result = payload.getResult();
        // Without a check result, only the three identity lines above are sent.
        if (result == null) return desc.toString();

        // Each detail line is gated by its own config key, and the order of these blocks is the
        // order in which the lines appear in the embed.
        if (configManager.shouldShowWebhookField("risk-level")) {
            desc.append("**Risk Level:** ").append(result.getRiskLevel()).append("\n");
        }

        if (configManager.shouldShowWebhookField("country")) {
            String countryDisplay = result.getCountry();
            // A flag is shown only when both "country" and "country-flag" are on and a flag could
            // be derived, so code "de" puts the mapped German flag before the country name.
            if (configManager.shouldShowWebhookField("country-flag")) {
                String flag = getCountryFlag(result.getCountryCode());
                if (!flag.isEmpty()) {
                    countryDisplay = flag + " " + countryDisplay;
                }
            }
            desc.append("**Country:** ").append(countryDisplay).append("\n");
        }

        if (configManager.shouldShowWebhookField("city")) {
            desc.append("**City:** ").append(result.getCity()).append("\n");
        }

        if (configManager.shouldShowWebhookField("vpn")) {
            desc.append("**VPN:** ").append(formatBoolean(result.isVPN())).append("\n");
        }

        if (configManager.shouldShowWebhookField("proxy")) {
            desc.append("**Proxy:** ").append(formatBoolean(result.isProxy())).append("\n");
        }

        if (configManager.shouldShowWebhookField("datacenter")) {
            desc.append("**Datacenter:** ").append(formatBoolean(result.isDatacenter())).append("\n");
        }

        if (configManager.shouldShowWebhookField("tor")) {
            desc.append("**Tor:** ").append(formatBoolean(result.isTor())).append("\n");
        }

        if (configManager.shouldShowWebhookField("mobile")) {
            desc.append("**Mobile:** ").append(formatBoolean(result.isMobile())).append("\n");
        }

        if (configManager.shouldShowWebhookField("satellite")) {
            desc.append("**Satellite:** ").append(formatBoolean(result.isSatellite())).append("\n");
        }

        if (configManager.shouldShowWebhookField("crawler")) {
            desc.append("**Crawler:** ").append(formatBoolean(result.isCrawler())).append("\n");
        }

        if (configManager.shouldShowWebhookField("bogon")) {
            desc.append("**Bogon:** ").append(formatBoolean(result.isBogon())).append("\n");
        }

        if (configManager.shouldShowWebhookField("abuser")) {
            desc.append("**Abuser:** ").append(formatBoolean(result.isAbuser())).append("\n");
        }

        if (configManager.shouldShowWebhookField("blacklisted")) {
            desc.append("**Blacklisted:** ").append(formatBoolean(result.isBlacklisted())).append("\n");
        }

        if (configManager.shouldShowWebhookField("company")) {
            desc.append("**Company:** ").append(result.getCompany()).append("\n");
        }

        if (configManager.shouldShowWebhookField("company-risk")) {
            desc.append("**Company Risk:** ").append(result.getCompanyRiskScore()).append("\n");
        }

        return desc.toString();
    }

    private String formatBoolean(boolean value) {
        return value ? "Yes" : "No";
    }

    private String formatEmoji(String emoji) {
        if (emoji == null || emoji.isEmpty()) return "";

        // Only names that start with an ASCII code point are looked up, so a literal emoji passes
        // through unchanged; an unknown name is returned as typed.
        if (emoji.codePointAt(0) <= 127) {
            // Matching ignores case under Locale.ROOT, so "Shield" and "SHIELD" both yield the
            // shield symbol.
            switch (emoji.toLowerCase(Locale.ROOT)) {
                case "white_check_mark": case "check": return "✅";
                case "x": case "cross": return "❌";
                case "warning": return "⚠️";
                case "shield": return "🛡️";
                case "lock": return "🔒";
                case "globe": return "🌐";
                case "no_entry": return "⛔";
                case "exclamation": return "❗";
                case "question": return "❓";
                case "red_circle": return "🔴";
                case "green_circle": return "🟢";
                case "yellow_circle": return "🟡";
                case "orange_circle": return "🟠";
                case "white_circle": return "⚪";
                default: return emoji;
            }
        }

        return emoji;
    }

    private String getCountryFlag(String countryCode) {
        // Null, or anything other than exactly two characters, yields an empty string, which
        // buildDescription treats as no flag.
        if (countryCode == null || countryCode.length() != 2) return "";

        String flag = COUNTRY_FLAGS.get(countryCode.toUpperCase());
        if (flag != null) return flag;

        // Map each letter to its regional indicator symbol
        String code = countryCode.toUpperCase();
        // Each uppercase letter is offset from 'A' onto the block starting at U+1F1E6, so for "CH"
        // the 'C' gives U+1F1E8 and the 'H' gives U+1F1ED, and the pair renders as one flag.
        int firstChar = code.charAt(0) - 'A' + 0x1F1E6;
        int secondChar = code.charAt(1) - 'A' + 0x1F1E6;

        // Character.toChars is needed because these code points lie outside the Basic Multilingual
        // Plane and become surrogate pairs.
        return new String(Character.toChars(firstChar)) +
                new String(Character.toChars(secondChar));
    }

    /**
     * Codes listed here skip the arithmetic, and any other two-letter code still gets a flag from
     * the fallback in getCountryFlag.
     */
    private static Map<String, String> createCountryFlagMap() {
        Map<String, String> flags = new HashMap<>();
        flags.put("US", "🇺🇸");
        flags.put("GB", "🇬🇧");
        flags.put("CA", "🇨🇦");
        flags.put("AU", "🇦🇺");
        flags.put("DE", "🇩🇪");
        flags.put("FR", "🇫🇷");
        flags.put("JP", "🇯🇵");
        flags.put("CN", "🇨🇳");
        flags.put("RU", "🇷🇺");
        flags.put("BR", "🇧🇷");
        flags.put("IN", "🇮🇳");
        flags.put("KR", "🇰🇷");
        flags.put("MX", "🇲🇽");
        flags.put("ES", "🇪🇸");
        flags.put("IT", "🇮🇹");
        flags.put("NL", "🇳🇱");
        flags.put("PL", "🇵🇱");
        flags.put("SE", "🇸🇪");
        flags.put("NO", "🇳🇴");
        flags.put("FI", "🇫🇮");
        return flags;
    }
}
