package com.belrirex.sponge.command;

import com.belrirex.sponge.BelriRexPlugin;
import java.util.List;
import java.util.Optional;
import net.kyori.adventure.text.Component;
import org.spongepowered.api.command.*;
import org.spongepowered.api.command.parameter.ArgumentReader;

// PLACEHOLDER
public class ReportCommand implements Command.Raw {
    public ReportCommand(BelriRexPlugin plugin) { }
    public CommandResult process(CommandCause cause, ArgumentReader.Mutable arguments) { return CommandResult.success(); }
    public List<CommandCompletion> complete(CommandCause cause, ArgumentReader.Mutable arguments) { return List.of(); }
    public boolean canExecute(CommandCause cause) { return true; }
    public Optional<Component> shortDescription(CommandCause cause) { return Optional.empty(); }
    public Optional<Component> extendedDescription(CommandCause cause) { return Optional.empty(); }
    public Component usage(CommandCause cause) { return Component.empty(); }
}
