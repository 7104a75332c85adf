package com.belrirex.sponge.report;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.alerts.AlertWebhookSender;
import com.belrirex.sponge.config.ConfigManager;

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
    private final AlertWebhookSender webhookSender;

    public ReportManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        this.webhookSender = new AlertWebhookSender(plugin.getConfigManager(), plugin.getLogger());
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
            String roleId = config.getReportMentionRoleId();
            webhookSender.sendEmbed(url, roleId == null || roleId.isEmpty() ? null : "<@&" + roleId + ">", "Player Reported", 0xE67E22,
                    "**Reported:** " + reportedName + "\n**Reporter:** " + reporter.name() + "\n**Reason:** " + reason);
        }
    }
}
