/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.event.message;

import net.kyori.adventure.text.Component;
import org.spongepowered.api.event.Cancellable;
import org.spongepowered.api.event.Event;

public interface PlayerChatEvent extends Event, Cancellable {

    Component message();
}
