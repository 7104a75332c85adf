/*
 * Screens each chat message in two stages: first it checks whether the sender is muted, then it
 * runs the text through automod. A muted player's message is cancelled, and the player is told how
 * long the mute lasts, before automod ever sees it. An unmuted message is flattened to plain text
 * and evaluated. On a violation the message is cancelled and handed with its result to the automod
 * manager's action handler.
 */
package com.belrirex.sponge.listener;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.automod.AutoModManager;
import com.belrirex.sponge.util.DurationUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.filter.cause.First;
import org.spongepowered.api.event.message.PlayerChatEvent;

public class ChatListener {

  private final BelriRexPlugin plugin;

  public ChatListener(BelriRexPlugin plugin) {
    this.plugin = plugin;
  }

  @Listener
  public void onChat(final PlayerChatEvent event, @First final ServerPlayer player) {
    // Check if player is muted
    try {
      if (plugin.getWarnManager() != null &&
          plugin.getWarnManager().isMuted(player.uniqueId())) {

        event.setCancelled(true);

        long expiry = plugin.getWarnManager().getMuteExpiry(player.uniqueId());
        // An expiry of zero or less counts as permanent. Otherwise the remaining time is the
        // expiry timestamp minus the current clock, both in milliseconds; for example, an expiry
        // 90,000 ms ahead passes 90000 to formatDuration.
        if (expiry > 0) {
          long remaining = expiry - System.currentTimeMillis();
          String timeLeft = DurationUtils.formatDuration(remaining);
          player.sendMessage(Component.text("§c[BelriRex] §7You are muted. Time remaining: §c" + timeLeft));
        } else {
          player.sendMessage(Component.text("§c[BelriRex] §7You are permanently muted."));
        }
        return;
      }
    } catch (Exception e) {
      // A failed mute lookup is logged and swallowed, so the message still goes on to the automod
      // stage instead of being dropped.
      plugin.getLogger().warn("Error checking mute status for " + player.name() + ": " + e.getMessage());
    }

    // AutoMod check
    final AutoModManager autoModManager = plugin.getAutoModManager();
    if (autoModManager == null)
      return;

    final String message = PlainTextComponentSerializer.plainText().serialize(event.message());
    final AutoModManager.AutoModResult result = autoModManager.evaluate(player, message);

    if (result.isViolation()) {
      event.setCancelled(true);
      autoModManager.executeAction(player, result, message);
    }
  }
}
