/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.command.exception;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Component message;

    public CommandException(final Component message) {
        super(PlainTextComponentSerializer.plainText().serialize(message));
        this.message = message;
    }

    public Component componentMessage() {
        return message;
    }
}
