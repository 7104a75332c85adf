/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.command;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import org.spongepowered.api.command.exception.CommandException;
import org.spongepowered.api.command.parameter.ArgumentReader;

public interface Command {

    /** A command that reads its own arguments. */
    interface Raw extends Command {

        CommandResult process(CommandCause cause, ArgumentReader.Mutable arguments) throws CommandException;

        List<CommandCompletion> complete(CommandCause cause, ArgumentReader.Mutable arguments) throws CommandException;

        boolean canExecute(CommandCause cause);

        Optional<Component> shortDescription(CommandCause cause);

        Optional<Component> extendedDescription(CommandCause cause);

        Component usage(CommandCause cause);
    }
}
