/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.network;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;
import org.spongepowered.api.profile.GameProfile;

public interface ServerSideConnection {

    GameProfile profile();

    InetSocketAddress address();

    /** Closes the connection, showing the player the message. */
    void close(Component reason);
}
