/*
 * Sends a moderation or automod event out on two channels: online staff with the alerts permission
 * get a coloured chat line, and the webhook sender gets the raw values. sendAlert first checks the
 * global switch and the per-type switch, re-reading config on every call. It then builds one
 * message and sends it to each permitted player who has not turned alerts off. Opt-outs live only
 * in memory in a concurrent set that starts empty, so every permitted player sees alerts by
 * default after each start.
 */
package com.belrirex.sponge.alerts;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.config.ConfigManager;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

public class AlertManager {

    private final BelriRexPlugin plugin;
    /**
     * Receives the config and logger as they are at construction, unlike sendAlert, which fetches
     * the config through the plugin on each call.
     */
    private final AlertWebhookSender webhookSender;
    /**
     * Holds opt-outs rather than opt-ins, so a player absent from it receives alerts.
     */
    private final Set<UUID> alertsDisabled;

    public AlertManager(final BelriRexPlugin plugin) {
        this.plugin = plugin;
        this.webhookSender = new AlertWebhookSender(plugin.getConfigManager(), plugin.getLogger());
        this.alertsDisabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    public void sendAlert(final AlertType type, final String playerName, final String executor, final String details) {
        final ConfigManager config = plugin.getConfigManager();
        if (!config.isAlertsEnabled()) return;
        // All seven AUTOMOD types share one config key, so this single check turns every automod
        // alert on or off together.
        if (!config.shouldAlertOn(type.getConfigKey())) return;

        if (config.isInGameAlertsEnabled()) {
            // Built once and reused for each recipient rather than rebuilt per player.
            final Component message = formatInGameAlert(type, playerName, executor, details);
            for (final ServerPlayer player : Sponge.server().onlinePlayers()) {
                // A player needs both the permission and no opt-out; turning alerts back on does
                // nothing without the permission.
                if (player.hasPermission("belrirex.alerts") && !alertsDisabled.contains(player.uniqueId())) {
                    player.sendMessage(message);
                }
            }
        }

        // The webhook goes out whether or not in-game alerts are on, but only after both config
        // checks above pass.
        webhookSender.sendAlert(type, playerName, executor, details);
    }

    /**
     * Flips the player's opt-out and returns the new state: true means alerts are now on, false
     * means they were just turned off.
     */
    public boolean toggleAlerts(final UUID uuid) {
        if (alertsDisabled.contains(uuid)) {
            alertsDisabled.remove(uuid);
            return true;
        } else {
            alertsDisabled.add(uuid);
            return false;
        }
    }

    public boolean hasAlertsEnabled(final UUID uuid) {
        return !alertsDisabled.contains(uuid);
    }

    /**
     * Staff actions show the executor in yellow, a verb, the target in white and, when details is
     * non-null, " - details"; automod types put a red AutoMod label where the executor would be
     * and append ": " with details cut to 50 characters.
     */
    private Component formatInGameAlert(final AlertType type, final String playerName, final String executor, final String details) {
        final Component prefix = Component.text("[", NamedTextColor.GRAY)
            .append(Component.text("BelriRex", NamedTextColor.GOLD))
            .append(Component.text("] ", NamedTextColor.GRAY));

        return switch (type) {
            case KICK -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" kicked ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(" - " + details, NamedTextColor.GRAY) : Component.empty());
            case BAN -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" banned ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(" - " + details, NamedTextColor.GRAY) : Component.empty());
            case UNBAN -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" unbanned ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(" - " + details, NamedTextColor.GRAY) : Component.empty());
            case WARN -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" warned ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(" - " + details, NamedTextColor.GRAY) : Component.empty());
            // Clear-warnings, unmute, spam and flood never show details, even when they are given.
            case CLEAR_WARNINGS -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" cleared warnings for ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE));
            case REMOVE_WARNING -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" removed a warning from ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(" - " + details, NamedTextColor.GRAY) : Component.empty());
            case AUTOMOD_LINK -> prefix
                .append(Component.text("AutoMod", NamedTextColor.RED))
                .append(Component.text(" blocked link from ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(": " + truncate(details, 50), NamedTextColor.GRAY) : Component.empty());
            case AUTOMOD_SPAM -> prefix
                .append(Component.text("AutoMod", NamedTextColor.RED))
                .append(Component.text(" blocked spam from ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE));
            case AUTOMOD_ADVERTISING -> prefix
                .append(Component.text("AutoMod", NamedTextColor.RED))
                .append(Component.text(" blocked advertising from ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(": " + truncate(details, 50), NamedTextColor.GRAY) : Component.empty());
            case AUTOMOD_SWEAR -> prefix
                .append(Component.text("AutoMod", NamedTextColor.RED))
                .append(Component.text(" blocked swear from ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(": " + truncate(details, 50), NamedTextColor.GRAY) : Component.empty());
            case AUTOMOD_CAPS -> prefix
                .append(Component.text("AutoMod", NamedTextColor.RED))
                .append(Component.text(" blocked caps from ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(": " + truncate(details, 50), NamedTextColor.GRAY) : Component.empty());
            case AUTOMOD_FLOOD -> prefix
                .append(Component.text("AutoMod", NamedTextColor.RED))
                .append(Component.text(" blocked flood from ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE));
            case AUTOMOD_UNICODE -> prefix
                .append(Component.text("AutoMod", NamedTextColor.RED))
                .append(Component.text(" blocked unicode from ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(": " + truncate(details, 50), NamedTextColor.GRAY) : Component.empty());
            case MUTE -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" muted ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(" - " + details, NamedTextColor.GRAY) : Component.empty());
            case UNMUTE -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" unmuted ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE));
            case TEMPMUTE -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" temp-muted ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(" - " + details, NamedTextColor.GRAY) : Component.empty());
            case TEMPBAN -> prefix
                .append(Component.text(executor, NamedTextColor.YELLOW))
                .append(Component.text(" temp-banned ", NamedTextColor.GRAY))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(details != null ? Component.text(" - " + details, NamedTextColor.GRAY) : Component.empty());
            // Shows "unknown" when details is null instead of dropping the address part.
            case IP_MISMATCH -> prefix
                .append(Component.text("[IP MISMATCH] ", NamedTextColor.RED))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(Component.text(" logged in from unrecognized IP: ", NamedTextColor.GRAY))
                .append(Component.text(details != null ? details : "unknown", NamedTextColor.WHITE));
            // Each of the eighteen current constants has its own case, so this branch only catches
            // a constant without one, falling back to its display name and the player.
            default -> prefix
                .append(Component.text(type.getDisplayName() + " - " + playerName, NamedTextColor.GRAY));
        };
    }

    /**
     * Returns text unchanged up to maxLength characters; otherwise it keeps maxLength - 3 and adds
     * "...", so a 60-character message with max 50 becomes 47 characters plus the dots, 50 in all.
     * Text must be non-null, which each caller ensures with a details check, and maxLength must be
     * at least 3 for substring to accept the end index.
     */
    private String truncate(final String text, final int maxLength) {
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 3) + "...";
    }
}
