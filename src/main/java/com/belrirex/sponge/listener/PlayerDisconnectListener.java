/*
 * Removes a departing player's session from the session manager, keyed by their IP text and name,
 * which frees a slot under the per-IP account limit enforced at login.
 */
package com.belrirex.sponge.listener;

import com.belrirex.sponge.BelriRexPlugin;

import java.net.InetSocketAddress;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.Order;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;

/**
 * Listens for player disconnects to remove their sessions from the session
 * manager.
 */
public class PlayerDisconnectListener {

  private final BelriRexPlugin plugin;

  public PlayerDisconnectListener(final BelriRexPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Runs after other disconnect listeners.
   */
  @Listener(order = Order.LAST)
  public void onPlayerDisconnect(final ServerSideConnectionEvent.Disconnect event) {
    final ServerPlayer player = event.player();
    final String playerName = player.name();
    final InetSocketAddress address = player.connection().address();

    // Without an address there is no key to match, so nothing is removed.
    if (address == null) {
      return;
    }

    // This uses the same host-address form the login listener used when adding the session, so the
    // keys line up.
    final String ip = address.getAddress().getHostAddress();
    plugin.getSessionManager().removeSession(ip, playerName);
  }
}
