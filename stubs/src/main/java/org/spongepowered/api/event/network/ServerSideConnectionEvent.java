/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.event.network;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Cancellable;
import org.spongepowered.api.event.Event;
import org.spongepowered.api.network.ServerSideConnection;

public interface ServerSideConnectionEvent extends Event {

    /** A player is being authenticated; cancelling it or closing the connection keeps them out. */
    interface Auth extends ServerSideConnectionEvent, Cancellable {

        ServerSideConnection connection();
    }

    interface Join extends ServerSideConnectionEvent {

        ServerPlayer player();
    }

    interface Disconnect extends ServerSideConnectionEvent {

        ServerPlayer player();
    }
}
