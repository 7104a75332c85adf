/*
 * On join, compares the IP of players holding the configured protected permission against the
 * trusted IPs stored for their UUID. When the stored list is empty and auto-trust is on, the first
 * IP seen is stored as trusted. A mismatch triggers the configured action: ban the IP and kick,
 * kick and alert, or alert only. Every action sends the same IP_MISMATCH alert. handleIPCheck is
 * public and accepts a null player, in which case any kick is skipped.
 */
package com.belrirex.sponge.listener;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.alerts.AlertType;
import com.belrirex.sponge.config.ConfigManager;
import com.belrirex.sponge.storage.StorageProvider;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.Order;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;

public class StaffIPProtectionListener {

  private final BelriRexPlugin plugin;

  public StaffIPProtectionListener(final BelriRexPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Runs after other join listeners, and only when the feature is enabled and the player has the
   * permission.
   */
  @Listener(order = Order.LAST)
  public void onJoin(final ServerSideConnectionEvent.Join event) {
    final ServerPlayer player = event.player();

    final ConfigManager config = plugin.getConfigManager();
    if (!config.isStaffIPProtectionEnabled())
      return;

    // Check permission
    if (!player.hasPermission(config.getStaffIPProtectedPermission())) {
      return;
    }

    final InetSocketAddress socketAddress = player.connection().address();
    final String ip = socketAddress.getAddress().getHostAddress();
    handleIPCheck(player, player.uniqueId(), player.name(), ip);
  }

  /**
   * The uuid must be non-null, since the auto-ban path calls toString on it.
   */
  public void handleIPCheck(final ServerPlayer player, final UUID uuid, final String playerName, final String ip) {
    final ConfigManager config = plugin.getConfigManager();
    final StorageProvider storage = plugin.getWarnManager().getStorage();
    final List<String> trusted = storage.getTrustedIPs(uuid);

    // Only this first IP is stored. If auto-trust is off, an empty list goes on to the isTrustedIP
    // check like any other.
    if (trusted.isEmpty() && config.isAutoTrustFirstIP()) {
      storage.addTrustedIP(uuid, ip);
      return;
    }

    if (storage.isTrustedIP(uuid, ip)) {
      return;
    }

    // IP mismatch!
    final String action = config.getStaffIPProtectionAction().toLowerCase();

    switch (action) {
      case "auto-ban":
        // The IP is banned with a single fixed reason before the player is kicked. The {player}
        // and {ip} placeholders in the kick message are filled in.
        plugin.getWarnManager().banIP(ip, uuid.toString(),
            Arrays.asList("Staff IP Protection: unrecognized IP"));
        if (player != null) {
          player.kick(
              LegacyComponentSerializer.legacySection()
                  .deserialize(config.getStaffIPKickMessage().replace("{player}", playerName).replace("{ip}", ip)));
        }
        plugin.getAlertManager().sendAlert(AlertType.IP_MISMATCH, playerName, "System", ip);
        break;
      case "kick-and-alert":
        final String kickMsg = config.getStaffIPKickMessage().replace("{player}", playerName).replace("{ip}", ip);
        if (player != null)
          player.kick(LegacyComponentSerializer.legacySection().deserialize(kickMsg));
        plugin.getAlertManager().sendAlert(AlertType.IP_MISMATCH, playerName, "System", ip);
        break;
      case "alert-only":
      default:
        plugin.getAlertManager().sendAlert(AlertType.IP_MISMATCH, playerName, "System", ip);
        break;
    }
  }
}
