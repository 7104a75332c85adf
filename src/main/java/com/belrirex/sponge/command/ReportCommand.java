package com.belrirex.sponge.command;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.report.ReportManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandCompletion;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.exception.CommandException;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * Raw Sponge command behind /report &lt;player&gt; &lt;reason&gt;. Commands are registered before
 * the plugin has started, so the report manager is looked up through the plugin on each use.
 */
public class ReportCommand implements Command.Raw {

    private final BelriRexPlugin plugin;

    public ReportCommand(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandResult process(CommandCause cause, ArgumentReader.Mutable arguments) throws CommandException {
        if (!(cause.subject() instanceof ServerPlayer)) {
            cause.audience().sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return CommandResult.success();
        }
        ServerPlayer reporter = (ServerPlayer) cause.subject();

        if (!plugin.getConfigManager().isReportsEnabled()) {
            cause.audience().sendMessage(Component.text("Player reports are disabled on this server.", NamedTextColor.RED));
            return CommandResult.success();
        }

        String rawArgs = arguments.remaining().trim();
        String[] args = rawArgs.isEmpty() ? new String[0] : rawArgs.split(" ");

        if (args.length < 2) {
            cause.audience().sendMessage(Component.text("Usage: /report <player> <reason>", NamedTextColor.RED));
            cause.audience().sendMessage(Component.text("Reasons: " + String.join(", ", plugin.getConfigManager().getReportPredefinedReasons()), NamedTextColor.GRAY));
            return CommandResult.success();
        }

        ServerPlayer online = Sponge.server().player(args[0]).orElse(null);
        UUID targetUUID = online != null ? online.uniqueId() : plugin.getWarnManager().getUUIDByName(args[0]);
        if (targetUUID == null) {
            cause.audience().sendMessage(Component.text("Player not found.", NamedTextColor.RED));
            return CommandResult.success();
        }
        if (targetUUID.equals(reporter.uniqueId())) {
            cause.audience().sendMessage(Component.text("You cannot report yourself.", NamedTextColor.RED));
            return CommandResult.success();
        }

        ReportManager reportManager = plugin.getReportManager();
        long remaining = reportManager.getCooldownRemaining(reporter.uniqueId());
        if (remaining > 0) {
            cause.audience().sendMessage(Component.text("Please wait " + remaining + " seconds before reporting again.", NamedTextColor.RED));
            return CommandResult.success();
        }

        String targetName = online != null ? online.name() : args[0];
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        reportManager.submitReport(reporter, targetName, reason);
        cause.audience().sendMessage(Component.text("Thank you! Your report against " + targetName + " has been sent to the staff.", NamedTextColor.GREEN));
        return CommandResult.success();
    }

    /**
     * Suggests online player names for the first argument and the predefined reasons for the
     * second.
     */
    @Override
    public List<CommandCompletion> complete(CommandCause cause, ArgumentReader.Mutable arguments) throws CommandException {
        String rawArgs = arguments.remaining();
        String[] args = rawArgs.trim().isEmpty() ? new String[0] : rawArgs.trim().split(" ");
        boolean newWord = rawArgs.endsWith(" ");
        int index = newWord ? args.length : Math.max(args.length - 1, 0);
        String partial = newWord || args.length == 0 ? "" : args[args.length - 1].toLowerCase();

        List<String> options;
        if (index == 0) {
            options = Sponge.server().onlinePlayers().stream().map(ServerPlayer::name).collect(Collectors.toList());
        } else if (index == 1) {
            options = plugin.getConfigManager().getReportPredefinedReasons();
        } else {
            return new ArrayList<>();
        }
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(partial))
                .map(CommandCompletion::of)
                .collect(Collectors.toList());
    }

    @Override
    public boolean canExecute(CommandCause cause) {
        return true;
    }

    @Override
    public Optional<Component> shortDescription(CommandCause cause) {
        return Optional.of(Component.text("Report a player to the staff"));
    }

    @Override
    public Optional<Component> extendedDescription(CommandCause cause) {
        return Optional.empty();
    }

    @Override
    public Component usage(CommandCause cause) {
        return Component.text("/report <player> <reason>");
    }
}
