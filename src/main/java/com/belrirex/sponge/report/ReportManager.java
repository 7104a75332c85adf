package com.belrirex.sponge.report;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.config.ConfigManager;
import com.belrirex.sponge.gson.JsonArray;
import com.belrirex.sponge.gson.JsonObject;
import com.belrirex.sponge.util.DateUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * Keeps the per-reporter cooldowns and submits player reports: audit log, staff notice, the main
 * webhook feed and the report webhook.
 */
public class ReportManager {

    private final BelriRexPlugin plugin;
    private final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public ReportManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Seconds the reporter still has to wait, or 0 when they may report now.
     */
    public long getCooldownRemaining(UUID reporter) {
        Long last = lastReport.get(reporter);
        if (last == null) return 0;
        long cooldownMs = plugin.getConfigManager().getReportCooldownSeconds() * 1000L;
        long remaining = last + cooldownMs - System.currentTimeMillis();
        return remaining > 0 ? (remaining + 999) / 1000 : 0;
    }

    /**
     * Records the report and starts the reporter's cooldown.
     */
    public void submitReport(ServerPlayer reporter, String reportedName, String reason) {
        ConfigManager config = plugin.getConfigManager();
        lastReport.put(reporter.uniqueId(), System.currentTimeMillis());

        plugin.getWarnManager().addAuditLog("report", reportedName, reporter.name(), reason);
        plugin.getLogger().info("[Report] " + reporter.name() + " reported " + reportedName + ": " + reason);

        if (config.isReportNotifyStaffEnabled()) {
            Component notice = Component.text("[Report] ", NamedTextColor.RED)
                    .append(Component.text(reporter.name(), NamedTextColor.YELLOW))
                    .append(Component.text(" reported ", NamedTextColor.GRAY))
                    .append(Component.text(reportedName, NamedTextColor.YELLOW))
                    .append(Component.text(": " + reason, NamedTextColor.WHITE));
            for (ServerPlayer staff : Sponge.server().onlinePlayers()) {
                if (staff.hasPermission("belrirex.reports") || staff.hasPermission("belrirex.admin")) {
                    staff.sendMessage(notice);
                }
            }
        }

        plugin.getWebhookManager().sendReportWebhook(reporter.name(), reportedName, reason);

        String url = config.getReportWebhookUrl();
        if (config.isReportWebhookEnabled() && url != null && !url.isEmpty()) {
            sendReportWebhook(url, config.getReportMentionRoleId(), reporter.name(), reportedName, reason);
        }
    }

    private void sendReportWebhook(String url, String roleId, String reporter, String reported, String reason) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "Player Reported");
        embed.addProperty("color", 0xE67E22);
        embed.addProperty("description", "**Reported:** " + reported + "\n**Reporter:** " + reporter + "\n**Reason:** " + reason);
        embed.addProperty("timestamp", DateUtils.formatForWebhook());
        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject body = new JsonObject();
        if (roleId != null && !roleId.isEmpty()) {
            body.addProperty("content", "<@&" + roleId + ">");
        }
        body.add("embeds", embeds);

        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) {
                plugin.getLogger().warn("[Report] Failed to send report webhook: " + error.getMessage());
            } else if (response.statusCode() >= 300) {
                plugin.getLogger().warn("[Report] Report webhook returned HTTP " + response.statusCode());
            }
        });
    }
}
