/*
 * Decides at login whether a connection may proceed, running checks in a fixed order. The order
 * is: an account ban, then an IP ban, then the config and API gates, then a bypass for local
 * addresses, then a whitelist bypass, then the per-IP account limit, and finally an asynchronous
 * reputation check through the API. The account limit records sessions in the plugin's session
 * manager, and the disconnect listener removes them again. The IP lookup and an optional player
 * lookup are started together. A decision engine judges the IP result, and the player result is
 * then awaited inside the IP callback. Allowed players get their IP and name logged, and both
 * outcomes go to webhooks and, if enabled, to the dashboard.
 */
package com.belrirex.sponge.listener;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.api.APIException;
import com.belrirex.sponge.api.IPCheckResult;
import com.belrirex.sponge.api.PlayerCheckResult;
import com.belrirex.sponge.util.BlockingDecision;
import com.belrirex.sponge.util.BlockingDecisionEngine;
import com.belrirex.sponge.util.DurationUtils;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.Order;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;

/**
 * Listens for player connections and checks their IP against BelriRex API.
 */
public class PlayerConnectionListener {

  private final BelriRexPlugin plugin;

  public PlayerConnectionListener(final BelriRexPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Handles the auth event to check bans, account limits and the player's IP.
   *
   * @param event The auth event
   */
  @Listener(order = Order.FIRST)
  public void onAuth(final ServerSideConnectionEvent.Auth event) {
    // The UUID is guarded against null at every later use, and uuidStr gives a printable form for
    // logs and webhooks.
    final String playerName = event.connection().profile().name().orElse("Unknown");

    final java.util.UUID uuid = event.connection().profile().uniqueId();

    final String uuidStr = uuid != null ? uuid.toString() : "unknown";
    final java.net.InetSocketAddress address = event.connection().address();
    final java.net.InetAddress inetAddress = address.getAddress();
    // This host-address text is the key for IP bans, the whitelist, sessions and the API lookup.
    final String ipAddress = inetAddress.getHostAddress();

    // Check if player or IP is banned
    try {
      // The account ban is checked before the IP ban, so an account that is banned outright gets
      // its own message with its expiry.
      if (uuid != null && plugin.getWarnManager().isBanned(uuid)) {
        final var banReasons = plugin.getWarnManager().getBanReasons(uuid);
        final long banExpiry = plugin.getWarnManager().getBanExpiry(uuid);

        String banDuration;
        // A positive expiry gives the remaining time as expiry minus the current time; zero or
        // less is shown as a permanent ban.
        if (banExpiry > 0) {
          final long remaining = banExpiry - System.currentTimeMillis();
          final String timeLeft = DurationUtils.formatDuration(remaining);
          banDuration = "§7This ban expires in: §e" + timeLeft;
        } else {
          banDuration = "§7This ban is permanent.";
        }

        // Each ban reason becomes its own bulleted line. The section-sign colour codes are parsed
        // into a component just below.
        final String banMessage = "§4§l[BANNED]\n\n§cYou are banned from this server.\n\n" +
            "§7Reasons:\n" + banReasons.stream()
                .map(r -> "§7- §f" + r)
                .collect(java.util.stream.Collectors.joining("\n"))
            +
            "\n\n" + banDuration +
            "\n\n§7Appeal at: §ahttps://appeal.example";

        final net.kyori.adventure.text.Component banComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
            .legacySection().deserialize(banMessage);
        // The event is cancelled and the connection also closed with the message, so the player
        // sees why they were refused.
        event.setCancelled(true);
        event.connection().close(banComponent);
        plugin.getLogger()
            .warn("Blocked banned player " + playerName + " (" + uuidStr + ") from connecting");
        return;
      }

      // Check IP ban
      if (plugin.getWarnManager().isIPBanned(ipAddress)) {
        final var ipBanReasons = plugin.getWarnManager().getIPBanReasons(ipAddress);

        final String banMessage = "§4§l[IP BANNED]\n\n" +
            "§cThis IP address is banned from this server.\n\n" +
            "§7Reasons:\n" + ipBanReasons.stream()
                .map(r -> "§7- §f" + r)
                .collect(java.util.stream.Collectors.joining("\n"))
            +
            "\n\n§7Appeal at: §ahttps://appeal.example";

        final net.kyori.adventure.text.Component banComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
            .legacySection().deserialize(banMessage);
        event.setCancelled(true);
        event.connection().close(banComponent);
        plugin.getLogger().warn("Blocked banned IP " + ipAddress + " (player: " + playerName + ", " + uuidStr
            + ") from connecting");
        return;
      }
    } catch (final Exception e) {
      // Errors in the ban lookup are logged and the login carries on to the remaining checks, so a
      // storage failure does not lock players out.
      plugin.getLogger().error("Error checking ban status for " + playerName + ": " + e.getMessage());
    }

    // Check if IP checking is enabled
    if (!plugin.getConfigManager().isCheckEnabled())
      return;

    // Check if API is available
    if (plugin.getAPI() == null) {
      return;
    }

    // Skip localhost and private network IPs (always allow local connections)
    if (inetAddress.isLoopbackAddress() || // 127.0.0.1, ::1
        inetAddress.isLinkLocalAddress() || // Link-local
        inetAddress.isSiteLocalAddress()) { // Private networks (192.168.x.x, 10.x.x.x, 172.16-31.x.x)
      plugin.getLogger().info("Player " + playerName + " bypassed IP check (local/private IP: " + ipAddress + ")");
      // Log local IP
      if (uuid != null) {
        plugin.getWarnManager().logPlayerIP(uuid, ipAddress);
        plugin.getWarnManager().logPlayerName(uuid, playerName);
      }
      return;
    }

    // Check if player is whitelisted to bypass IP check
    final boolean isWhitelisted = uuid != null &&
        plugin.getWhitelistManager().isWhitelisted(playerName, uuid, ipAddress);

    if (isWhitelisted) {
      plugin.getLogger().info("Player " + playerName + " bypassed IP check (whitelisted)");
      plugin.getWebhookManager().sendWhitelistedWebhook(playerName, uuidStr, ipAddress);
      // Log IP even when whitelisted
      plugin.getWarnManager().logPlayerIP(uuid, ipAddress);
      plugin.getWarnManager().logPlayerName(uuid, playerName);
      return;
    }

    // Check account-per-IP limit
    if (plugin.getConfigManager().isAccountPerIPLimitEnabled() && !isWhitelisted && uuid != null) {
      final int maxAccounts = plugin.getConfigManager().getAccountPerIPMax();
      final String enforcement = plugin.getConfigManager().getAccountPerIPEnforcement();

      // The current count is read only after a refusal, to fill the {current} placeholder in the
      // message.
      if (!plugin.getSessionManager().canConnect(ipAddress, playerName, uuid, maxAccounts)) {
        // Limit reached - apply enforcement
        final int currentSessions = plugin.getSessionManager().getSessionCount(ipAddress);

        // Enforcement is matched case-insensitively. Any value other than KICK_OLDEST behaves as
        // BLOCK.
        if (enforcement.equalsIgnoreCase("KICK_OLDEST")) {
          // Kick oldest session to make room
          final var kickedPlayer = plugin.getSessionManager().kickOldestSession(ipAddress, plugin);
          if (kickedPlayer.isPresent()) {
            plugin.getLogger().info("Kicked oldest session (" + kickedPlayer.get() + ") to allow " + playerName +
                " from " + ipAddress);
            // Add the new session
            plugin.getSessionManager().addSession(ipAddress, playerName, uuid);
          } else {
            // Failed to kick, fall through to block
            final String kickMessage = plugin.getConfigManager().getAccountLimitReachedMessage()
                .replace("{max}", String.valueOf(maxAccounts))
                .replace("{current}", String.valueOf(currentSessions));

            // The account-limit messages are parsed with ampersand colour codes, while the other
            // messages here use section signs.
            final net.kyori.adventure.text.Component kickComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                .legacyAmpersand().deserialize(kickMessage);
            event.setCancelled(true);
            event.connection().close(kickComponent);
            plugin.getLogger().warn("Blocked " + playerName + " from " + ipAddress +
                " - Account limit reached (kick failed, used BLOCK mode)");
            return;
          }
        } else {
          // BLOCK mode (default)
          final String kickMessage = plugin.getConfigManager().getAccountLimitReachedMessage()
              .replace("{max}", String.valueOf(maxAccounts))
              .replace("{current}", String.valueOf(currentSessions));

          final net.kyori.adventure.text.Component kickComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
              .legacyAmpersand().deserialize(kickMessage);
          event.setCancelled(true);
          event.connection().close(kickComponent);
          plugin.getLogger().warn("Blocked " + playerName + " from " + ipAddress +
              " - Account limit reached (" + currentSessions + "/" + maxAccounts + ")");
          return;
        }
      } else {
        // Under limit, add session
        plugin.getSessionManager().addSession(ipAddress, playerName, uuid);
      }
    }

    // Check IP asynchronously
    final CompletableFuture<IPCheckResult> ipFuture = plugin.getAPI().checkIP(ipAddress);

    // Prepare player check future
    CompletableFuture<PlayerCheckResult> playerFuture = null;
    if (plugin.getConfigManager().isPlayerTrackingEnabled() && plugin.getAPI().getServerId() > 0) {
      // Dashes are stripped, so 123e4567-e89b-12d3-a456-426614174000 is sent as
      // 123e4567e89b12d3a456426614174000.
      final String cleanUuid = uuid != null ? uuid.toString().replace("-", "") : null;
      if (cleanUuid != null) {
        playerFuture = plugin.getAPI().checkPlayer(cleanUuid, playerName, plugin.getAPI().getServerId(), ipAddress);
      }
    }

    // An effectively final copy is made so the callback below can capture it.
    CompletableFuture<PlayerCheckResult> finalPlayerFuture = playerFuture;

    // This runs once the IP lookup completes. The lookup counter goes up even when the result
    // turns out to be null.
    ipFuture.thenAccept(result -> {
      // Increment IP lookup counter
      plugin.getIpLookupCounter().incrementAndGet();

      // A null result is logged and reported, and nothing else happens: the player is neither
      // blocked nor recorded.
      if (result == null) {
        plugin.getLogger().warn("Failed to check IP for " + playerName + " (" + ipAddress + "): API returned no result");
        plugin.getWebhookManager().sendErrorWebhook(playerName, uuidStr, ipAddress, "API returned no result after retries");
        return;
      }

      // Use blocking decision engine
      final BlockingDecisionEngine blockingEngine = new BlockingDecisionEngine(plugin.getConfigManager());
      final BlockingDecision decision = blockingEngine.evaluate(result, false);

      if (decision.shouldBlock()) {
        // The configured message gets the engine's reason and the API's risk level substituted
        // into it.
        final String kickMessage = plugin.getConfigManager().getMessage("connection-denied")
            .replace("{reason}", decision.getReason())
            .replace("{risk}", result.getRiskLevel());

        final net.kyori.adventure.text.Component kickComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
            .legacySection().deserialize(kickMessage);
        event.setCancelled(true);
        event.connection().close(kickComponent);
        plugin.getLogger()
            .warn("Blocked " + playerName + " (" + ipAddress + ") - " + decision.getReason());

        plugin.getWebhookManager().sendDeniedWebhook(playerName, uuidStr, ipAddress, result);
        // Report blocked attempt to dashboard
        if (plugin.getConfigManager().isDashboardTrackingEnabled()) {
          plugin.getAPI().reportPlayerCheck(
              plugin.getConfigManager().getDashboardApiUrl(),
              uuidStr, playerName, ipAddress,
              plugin.getConfigManager().getServerName(), "minecraft",
              result, true, "kicked");
        }
      } else {
        // IP Check passed or warned (but passed)

        // Check player reputation if enabled
        if (finalPlayerFuture != null) {
          try {
            // get() blocks the callback thread until the player lookup finishes. Any failure there
            // is caught below and the player is let through.
            PlayerCheckResult playerResult = finalPlayerFuture.get();
            if (playerResult != null) {

              // Block if flagged
              if (plugin.getConfigManager().isBlockFlaggedPlayersEnabled() && playerResult.isFlagged()) {
                final String kickMessage = plugin.getConfigManager().getMessage("player-flagged")
                    .replace("{flags}", playerResult.getFlags());

                final net.kyori.adventure.text.Component kickComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                    .legacySection().deserialize(kickMessage);
                event.setCancelled(true);
                event.connection().close(kickComponent);

                plugin.getLogger().warn("Blocked flagged player " + playerName + " (" + ipAddress + ") - Flags: "
                    + playerResult.getFlags());
                return;
              }

              // Block if inactive
              if (plugin.getConfigManager().isBlockInactivePlayersEnabled() && !playerResult.isActive()) {
                final String kickMessage = plugin.getConfigManager().getMessage("player-inactive");

                final net.kyori.adventure.text.Component kickComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                    .legacySection().deserialize(kickMessage);
                event.setCancelled(true);
                event.connection().close(kickComponent);

                plugin.getLogger().warn("Blocked inactive player " + playerName + " (" + ipAddress + ")");
                return;
              }
            }
          } catch (final Exception playerEx) {
            plugin.getLogger().warn("Player check failed (fail-open): " + playerEx.getMessage());
          }
        }

        // This point is reached when the IP passed and the player check passed, was not run, or
        // failed.
        plugin.getLogger().info("Allowed " + playerName + " (" + ipAddress + ") - Risk: " + result.getRiskLevel());
        plugin.getWebhookManager().sendAcceptedWebhook(playerName, uuidStr, ipAddress, result);
        // Log IP address
        if (uuid != null) {
          plugin.getWarnManager().logPlayerIP(uuid, ipAddress);
          plugin.getWarnManager().logPlayerName(uuid, playerName);
        }
        // Report to dashboard
        if (plugin.getConfigManager().isDashboardTrackingEnabled()) {
          plugin.getAPI().reportPlayerCheck(
              plugin.getConfigManager().getDashboardApiUrl(),
              uuidStr, playerName, ipAddress,
              plugin.getConfigManager().getServerName(), "minecraft",
              result, false, "allowed");
        }
      }
    }).exceptionally(throwable -> {
      // Determine error type using APIException
      String errorReason;
      // Failures reach this handler wrapped, including those thrown inside the callback above, so
      // the cause is inspected. An APIException is sorted into auth failure, rate limit, or
      // another HTTP status.
      final Throwable cause = throwable.getCause();
      if (cause instanceof APIException apiEx) {
        if (apiEx.isAuthFailure()) {
          errorReason = "Invalid API key";
        } else if (apiEx.isRateLimited()) {
          errorReason = "Rate limit exceeded";
        } else {
          errorReason = "API error (HTTP " + apiEx.getHttpStatusCode() + ")";
        }
        plugin.getLogger().error("API error checking IP for " + playerName + " (" + ipAddress + "): " + apiEx.getMessage());
      } else {
        // For any other error, the wrapper's own message serves as the reason.
        errorReason = throwable.getMessage();
        plugin.getLogger().error("Error checking IP for " + playerName + " (" + ipAddress + "): " + errorReason);
      }

      plugin.getWebhookManager().sendErrorWebhook(playerName, uuidStr, ipAddress, errorReason);
      // Returning null completes the chain normally. On error the connection is not closed, so the
      // player is admitted.
      return null;
    });
  }
}
