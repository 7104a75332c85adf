/*
 * Parses and dispatches the /belrirex administration command for a Sponge server. process splits
 * the raw argument text on single spaces and routes the lowercased first token to one handler
 * method. Every outcome returns CommandResult.success, so errors reach the sender only as red chat
 * messages. Handlers find targets through the online player list and the warn manager's stored
 * names, then change state through the plugin's whitelist, warn, storage, alert and updater
 * objects, usually writing an audit entry or alert afterwards. The check, kick, stats, version and
 * health subcommands reply from API future callbacks, after process has returned; complete offers
 * tab suggestions from fixed word lists.
 */
package com.belrirex.sponge.command;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.alerts.AlertType;
import com.belrirex.sponge.update.AutoUpdater;
import com.belrirex.sponge.util.DurationUtils;
import com.belrirex.sponge.util.IPMaskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandCompletion;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.exception.CommandException;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.scheduler.Task;

/**
 * Raw Sponge command behind /belrirex. It does its own argument splitting and dispatch instead
 * of using Sponge parameter parsing. Every subcommand is gated by the single "belrirex.admin"
 * permission, which is checked both in canExecute and again in process.
 */
public class BelriRexCommand implements Command.Raw {

    /**
     * Every manager and service is fetched through this reference at the moment a handler runs
     * rather than cached in fields, so each command uses whatever objects the plugin returns at
     * that time.
     */
    private final BelriRexPlugin plugin;

    public BelriRexCommand(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandResult process(CommandCause cause, ArgumentReader.Mutable arguments) throws CommandException {
        // The same permission node is tested by canExecute, and process tests it again itself. A
        // sender without it still gets a success result, with the refusal given only as a chat
        // message.
        if (!cause.hasPermission("belrirex.admin")) {
            cause.audience().sendMessage(Component.text("You don't have permission to use this command.", NamedTextColor.RED));
            return CommandResult.success();
        }

        // trim followed by split on one space means tokens must be separated by exactly one space:
        // "kick  Bob" yields kick, an empty string and Bob, and the empty second token becomes the
        // player name. An empty remainder is mapped to a zero-length array because "".split(" ")
        // would return one empty token.
        String rawArgs = arguments.remaining().trim();
        String[] args = rawArgs.isEmpty() ? new String[0] : rawArgs.split(" ");
        
        if (args.length == 0) {
            sendHelp(cause);
            return CommandResult.success();
        }

        // Only the subcommand token is lowercased; later tokens keep their case, so player names,
        // values and reasons reach the handlers as typed. Each case below checks the minimum token
        // count its handler indexes, which is what lets the handlers read args[1], args[2] and so
        // on without their own bounds checks.
        switch (args[0].toLowerCase()) {
            case "reload":
                // The three reloads run one after another on the command thread; an exception from
                // one is not caught here and would stop the ones after it and skip the
                // confirmation message.
                plugin.getConfigManager().reloadConfig();
                plugin.getWhitelistManager().reloadWhitelist();
                plugin.getWarnManager().reloadWarnings();
                cause.audience().sendMessage(Component.text("BelriRex configuration reloaded!", NamedTextColor.GREEN));
                break;

            case "whitelist":
                // Four tokens are required here (whitelist, action, type, value); any text from
                // the fifth token on becomes the optional reason inside handleWhitelist.
                if (args.length < 4) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex whitelist <add|remove> <player|uuid|ip> <value> [reason]", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleWhitelist(cause, args);
                break;

            case "list":
                handleList(cause);
                break;

            case "check":
                if (args.length < 2) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex check <player|ip> [reason]", NamedTextColor.RED));
                    return CommandResult.success();
                }
                // Everything after the target is rejoined with single spaces as the reason. With
                // exactly two tokens the reason is null, and handleCheck passes that null straight
                // to the audit log.
                String checkReason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                handleCheck(cause, args[1], checkReason);
                break;

            case "stats":
                handleStats(cause);
                break;

            case "version":
                handleVersion(cause);
                break;

            case "health":
                handleHealth(cause);
                break;
            // No count check is needed: handleUpdate falls back to the status view when only
            // "update" is given.
            case "update":
                handleUpdate(cause, args);
                break;

            case "kick":
                if (args.length < 2) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex kick <player> [reason]", NamedTextColor.RED));
                    return CommandResult.success();
                }
                // Same optional-reason rule as check: "kick Bob" gives a null reason, "kick Bob
                // spam bot" gives "spam bot".
                String kickReason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                handleKick(cause, args[1], kickReason);
                break;

            case "warn":
                // At least one reason word is required; handleWarn rebuilds the reason itself from
                // token 2 onward.
                if (args.length < 3) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex warn <player> <reason>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleWarn(cause, args);
                break;

            case "warnings":
                if (args.length < 2) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex warnings <player>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleWarnings(cause, args[1]);
                break;

            case "ban":
                // The ban reason is mandatory, unlike kick and unban, so "ban Bob" alone is
                // rejected with usage text.
                if (args.length < 3) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex ban <player> <reason>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleBan(cause, args);
                break;

            case "unban":
                if (args.length < 2) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex unban <player> [reason]", NamedTextColor.RED));
                    return CommandResult.success();
                }
                // An unban reason is optional and only echoed and logged; a null reason is
                // accepted by handleUnban.
                String unbanReason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                handleUnban(cause, args[1], unbanReason);
                break;

            case "tempban":
                // Player, duration and at least one reason word are needed, so four tokens; the
                // duration is validated later by handleTempBan.
                if (args.length < 4) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex tempban <player> <duration> <reason>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleTempBan(cause, args);
                break;

            case "mute":
                if (args.length < 3) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex mute <player> <reason>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleMute(cause, args);
                break;

            case "tempmute":
                // Same four-token shape as tempban: player, duration, then a reason of one or more
                // words.
                if (args.length < 4) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex tempmute <player> <duration> <reason>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleTempMute(cause, args);
                break;

            case "unmute":
                if (args.length < 2) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex unmute <player>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleUnmute(cause, args[1]);
                break;

            case "clearwarnings":
                if (args.length < 2) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex clearwarnings <player>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleClearWarnings(cause, args[1]);
                break;

            case "removewarning":
                if (args.length < 3) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex removewarning <player> <#>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                // The warning number is passed on as raw text; handleRemoveWarning parses it and
                // checks its range.
                handleRemoveWarning(cause, args[1], args[2]);
                break;

            case "alerts":
                handleAlerts(cause);
                break;

            case "report":
                // report and trustip check their own argument counts, so no length test is made
                // before calling them.
                handleReport(cause, args);
                break;

            case "alts":
                if (args.length < 2) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex alts <player>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleAlts(cause, args[1]);
                break;

            case "migrate":
                if (args.length < 2) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex migrate <yaml|mysql>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleMigrate(cause, args[1]);
                break;

            case "purge":
                if (args.length < 3) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex purge <warnings|bans|mutes|iplogs|auditlog|inactive|all> <days>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handlePurge(cause, args[1], args[2]);
                break;

            case "clear":
                if (args.length < 3) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex clear <warning|ban> <player>", NamedTextColor.RED));
                    return CommandResult.success();
                }
                // clear and remove share the three-token minimum; remove needs a fourth token only
                // for warnings, which handleRemove checks.
                handleClear(cause, args);
                break;

            case "remove":
                if (args.length < 3) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex remove <warning|ban> <player> [#]", NamedTextColor.RED));
                    return CommandResult.success();
                }
                handleRemove(cause, args);
                break;

            case "trustip":
                handleTrustIP(cause, args);
                break;

            default:
                // Any unrecognised subcommand shows the full help list instead of an error
                // message.
                sendHelp(cause);
                break;
        }

        // Reached on every path, including usage errors; for the API-backed subcommands the work
        // has only been started at this point and its messages arrive later.
        return CommandResult.success();
    }

    /**
     * Any subject that is not a ServerPlayer, such as the server console, is recorded as "Console"
     * in audit entries, alerts and warning issuers.
     */
    private String getExecutorName(CommandCause cause) {
        return cause.subject() instanceof ServerPlayer
                ? ((ServerPlayer) cause.subject()).name() : "Console";
    }

    private void handleWhitelist(CommandCause cause, String[] args) {
        // Action and type are matched case-insensitively, while the value keeps its case and is
        // passed to the whitelist manager exactly as typed.
        String action = args[1].toLowerCase();
        String type = args[2].toLowerCase();
        if (args.length < 4) {
            cause.audience().sendMessage(Component.text("Please specify a value.", NamedTextColor.RED));
            return;
        }
        String value = args[3];
        // Text from the fifth token on forms the reason; with exactly four tokens the reason is
        // null and the audit entry gets null.
        String reason = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : null;
        String executor = getExecutorName(cause);
        
        switch (action) {
            case "add":
                switch (type) {
                    case "player":
                        // The manager call comes before the audit entry, so if the manager throws,
                        // no audit record and no confirmation are produced.
                        plugin.getWhitelistManager().addPlayer(value);
                        plugin.getWarnManager().addAuditLog("whitelist-add", value + " (player)", executor, reason);
                        cause.audience().sendMessage(Component.text("Added player " + value + " to whitelist.", NamedTextColor.GREEN));
                        break;
                    case "uuid":
                        try {
                            // UUID.fromString throws IllegalArgumentException on a malformed
                            // value, and the catch covers the whole block, so a bad UUID adds
                            // nothing and logs nothing.
                            UUID uuid = UUID.fromString(value);
                            plugin.getWhitelistManager().addUUID(uuid);
                            plugin.getWarnManager().addAuditLog("whitelist-add", value + " (uuid)", executor, reason);
                            cause.audience().sendMessage(Component.text("Added UUID " + value + " to whitelist.", NamedTextColor.GREEN));
                        } catch (IllegalArgumentException e) {
                            cause.audience().sendMessage(Component.text("Invalid UUID format.", NamedTextColor.RED));
                        }
                        break;
                    case "ip":
                        // The ip value is not checked for format here; any string is handed to the
                        // whitelist manager and logged.
                        plugin.getWhitelistManager().addIP(value);
                        plugin.getWarnManager().addAuditLog("whitelist-add", value + " (ip)", executor, reason);
                        cause.audience().sendMessage(Component.text("Added IP " + value + " to whitelist.", NamedTextColor.GREEN));
                        break;
                    default:
                        cause.audience().sendMessage(Component.text("Invalid type. Use: player, uuid, or ip", NamedTextColor.RED));
                        break;
                }
                break;

            case "remove":
                switch (type) {
                    case "player":
                        plugin.getWhitelistManager().removePlayer(value);
                        plugin.getWarnManager().addAuditLog("whitelist-remove", value + " (player)", executor, reason);
                        cause.audience().sendMessage(Component.text("Removed player " + value + " from whitelist.", NamedTextColor.GREEN));
                        break;
           // Removal mirrors the add branch: the same parse, same catch, and audit only after a
           // successful manager call.
           case "uuid":
                        try {
                            UUID uuid = UUID.fromString(value);
                            plugin.getWhitelistManager().removeUUID(uuid);
                            plugin.getWarnManager().addAuditLog("whitelist-remove", value + " (uuid)", executor, reason);
                            cause.audience().sendMessage(Component.text("Removed UUID " + value + " from whitelist.", NamedTextColor.GREEN));
                        } catch (IllegalArgumentException e) {
                            cause.audience().sendMessage(Component.text("Invalid UUID format.", NamedTextColor.RED));
                        }
                        break;
                    case "ip":
                        plugin.getWhitelistManager().removeIP(value);
                        plugin.getWarnManager().addAuditLog("whitelist-remove", value + " (ip)", executor, reason);
                        cause.audience().sendMessage(Component.text("Removed IP " + value + " from whitelist.", NamedTextColor.GREEN));
                        break;
                    default:
                        cause.audience().sendMessage(Component.text("Invalid type. Use: player, uuid, or ip", NamedTextColor.RED));
                        break;
                }
                break;

            default:
                // An unknown action is rejected before the type is looked at, so "whitelist foo
                // bar x" reports the action, not the type.
                cause.audience().sendMessage(Component.text("Invalid action. Use: add or remove", NamedTextColor.RED));
                break;
        }
    }

    private void handleList(CommandCause cause) {
        cause.audience().sendMessage(Component.text("=== BelriRex Whitelist ===", NamedTextColor.GOLD));
        
        // The three sections are always printed in the order players, UUIDs, IPs, each headed by
        // its size and showing None when empty.
        List<String> players = plugin.getWhitelistManager().getWhitelistedPlayers();
        cause.audience().sendMessage(Component.text("Whitelisted Players (" + players.size() + "):", NamedTextColor.YELLOW));
        if (players.isEmpty()) {
            cause.audience().sendMessage(Component.text("  None", NamedTextColor.GRAY));
        } else {
            for (String player : players) {
                cause.audience().sendMessage(Component.text("  - " + player, NamedTextColor.WHITE));
            }
        }

        List<String> uuids = plugin.getWhitelistManager().getWhitelistedUUIDs();
        cause.audience().sendMessage(Component.text("Whitelisted UUIDs (" + uuids.size() + "):", NamedTextColor.YELLOW));
        if (uuids.isEmpty()) {
            cause.audience().sendMessage(Component.text("  None", NamedTextColor.GRAY));
        } else {
            for (String uuid : uuids) {
                cause.audience().sendMessage(Component.text("  - " + uuid, NamedTextColor.WHITE));
            }
        }

        List<String> ips = plugin.getWhitelistManager().getWhitelistedIPs();
        cause.audience().sendMessage(Component.text("Whitelisted IPs (" + ips.size() + "):", NamedTextColor.YELLOW));
        if (ips.isEmpty()) {
            cause.audience().sendMessage(Component.text("  None", NamedTextColor.GRAY));
        } else {
            for (String ip : ips) {
                cause.audience().sendMessage(Component.text("  - " + ip, NamedTextColor.WHITE));
            }
        }
    }

    private void handleCheck(CommandCause cause, String target, String reason) {
        String executor = getExecutorName(cause);
        
        // An online player with that exact name takes priority; otherwise the target text itself
        // is sent to the API as an IP with no format check, so an offline player's name is
        // submitted as if it were an address.
        ServerPlayer player = Sponge.server().player(target).orElse(null);
        String ipToCheck;
        
        if (player != null) {
            // The live connection address supplies the IP. The audit entry stores it masked
            // through IPMaskUtil for this sender's cause, the same form shown to the sender.
            ipToCheck = player.connection().address().getAddress().getHostAddress();
            String maskedIP = IPMaskUtil.mask(ipToCheck, cause, plugin.getConfigManager());
            cause.audience().sendMessage(Component.text("Checking IP for player " + player.name() + "...", NamedTextColor.YELLOW));
            plugin.getWarnManager().addAuditLog("check", player.name() + " (" + maskedIP + ")", executor, reason);
        } else {
            ipToCheck = target;
            cause.audience().sendMessage(Component.text("Checking IP " + target + "...", NamedTextColor.YELLOW));
            // In this branch the target text is logged as given, without masking.
            plugin.getWarnManager().addAuditLog("check", target, executor, reason);
        }
        
        // The results are sent from the future's completion callback, after process has returned.
        // A null result is reported as an API error, while an exceptional completion is reported
        // with the exception's message.
        plugin.getAPI().checkIP(ipToCheck).thenAccept(result -> {
            if (result == null) {
                cause.audience().sendMessage(Component.text("Failed to check IP. API error.", NamedTextColor.RED));
                return;
            }

            cause.audience().sendMessage(Component.text("=== IP Check Results ===", NamedTextColor.GOLD));
            // The IP returned by the API is masked again for display, using the same
            // sender-dependent rule as the audit entry.
            cause.audience().sendMessage(Component.text("IP Address: " + IPMaskUtil.mask(result.getIpAddress(), cause, plugin.getConfigManager()), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("Risk Level: " + result.getRiskLevel(), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("Country: " + result.getCountry(), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("City: " + result.getCity(), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("Company: " + result.getCompany(), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("VPN: " + (result.isVPN() ? "Yes" : "No"), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("Proxy: " + (result.isProxy() ? "Yes" : "No"), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("Datacenter: " + (result.isDatacenter() ? "Yes" : "No"), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("Bogon: " + (result.isBogon() ? "Yes" : "No"), NamedTextColor.YELLOW));
            cause.audience().sendMessage(Component.text("Mobile: " + (result.isMobile() ? "Yes" : "No"), NamedTextColor.YELLOW));
            
        }).exceptionally(ex -> {
            cause.audience().sendMessage(Component.text("Error checking IP: " + ex.getMessage(), NamedTextColor.RED));
            return null;
        });
    }

    private void handleStats(CommandCause cause) {
        cause.audience().sendMessage(Component.text("Loading API statistics...", NamedTextColor.YELLOW));
        
        plugin.getAPI().getStatistics().thenAccept(stats -> {
            if (stats == null) {
                cause.audience().sendMessage(Component.text("Failed to fetch API statistics.", NamedTextColor.RED));
                return;
            }

            cause.audience().sendMessage(Component.text("=== API Statistics (Global) ===", NamedTextColor.GOLD));
            // plan is printed unconditionally, so a map without that key shows "Plan: null"
            // through string concatenation.
            cause.audience().sendMessage(Component.text("Plan: " + stats.get("plan"), NamedTextColor.YELLOW));
            
            // rate_limit is shown only when present and non-empty, because an empty value would
            // print a bare "req/min" line.
            if (stats.get("rate_limit") != null && !stats.get("rate_limit").isEmpty()) {
                cause.audience().sendMessage(Component.text("Rate Limit: " + stats.get("rate_limit") + " req/min", NamedTextColor.YELLOW));
            }
            
            // The today and all-time sections are keyed on the presence of their total fields;
            // each section's cached-hits line is printed with whatever the map holds for it, null
            // included.
            if (stats.containsKey("today_total_requests")) {
                cause.audience().sendMessage(Component.text(""));
                cause.audience().sendMessage(Component.text("=== Today's Usage ===", NamedTextColor.GOLD));
                cause.audience().sendMessage(Component.text("Total Requests: " + stats.get("today_total_requests"), NamedTextColor.YELLOW));
                cause.audience().sendMessage(Component.text("Cached Hits: " + stats.get("today_cached_hits"), NamedTextColor.YELLOW));
            }
            
            if (stats.containsKey("total_requests")) {
                cause.audience().sendMessage(Component.text(""));
                cause.audience().sendMessage(Component.text("=== All-Time Usage ===", NamedTextColor.GOLD));
                cause.audience().sendMessage(Component.text("Total Requests: " + stats.get("total_requests"), NamedTextColor.YELLOW));
                cause.audience().sendMessage(Component.text("Total Cached Hits: " + stats.get("total_cached_hits"), NamedTextColor.YELLOW));
            }
            
            cause.audience().sendMessage(Component.text(""));
            cause.audience().sendMessage(Component.text("For personalized stats, visit:", NamedTextColor.GRAY));
            cause.audience().sendMessage(Component.text("https://moderation-portal.example", NamedTextColor.AQUA));
            cause.audience().sendMessage(Component.text("Go to Dashboard > API Keys", NamedTextColor.GRAY));
            
        }).exceptionally(ex -> {
            cause.audience().sendMessage(Component.text("Error fetching statistics: " + ex.getMessage(), NamedTextColor.RED));
            return null;
        });
    }

    private void handleUpdate(CommandCause cause, String[] args) {
        AutoUpdater updater = plugin.getAutoUpdater();
        if (updater == null) {
            cause.audience().sendMessage(Component.text("Auto-updater is not initialized.", NamedTextColor.RED));
            return;
        }

        // With no second token the status view is shown, so "/belrirex update" and "/belrirex
        // update status" behave the same.
        String sub = args.length > 1 ? args[1].toLowerCase() : "status";

        switch (sub) {
            case "status":
                cause.audience().sendMessage(Component.text("=== BelriRex Update Status ===", NamedTextColor.GOLD));
                cause.audience().sendMessage(Component.text("Current Version: " + updater.getCurrentVersion(), NamedTextColor.YELLOW));
                if (updater.getLatestVersion() != null) {
                    cause.audience().sendMessage(Component.text("Latest Version: " + updater.getLatestVersion(), NamedTextColor.YELLOW));
                } else {
                    cause.audience().sendMessage(Component.text("Latest Version: Not checked yet", NamedTextColor.GRAY));
                }
                // Status is chosen by priority: a staged update outranks an active download, which
                // outranks an available update; only when none of these hold is the plugin
                // reported as up to date.
                if (updater.isUpdateStaged()) {
                    cause.audience().sendMessage(Component.text("Status: Update staged — restart to apply!", NamedTextColor.GREEN));
                } else if (updater.isDownloading()) {
                    cause.audience().sendMessage(Component.text("Status: Downloading...", NamedTextColor.GOLD));
                } else if (updater.isUpdateAvailable()) {
                    cause.audience().sendMessage(Component.text("Status: Update available!", NamedTextColor.RED));
                    cause.audience().sendMessage(Component.text("Run /belrirex update apply to download.", NamedTextColor.GRAY));
                } else {
                    cause.audience().sendMessage(Component.text("Status: Up to date", NamedTextColor.GREEN));
                }
                String changelog = updater.getChangelog();
                if (changelog != null && !changelog.isEmpty()) {
                    cause.audience().sendMessage(Component.text("--- Changelog ---", NamedTextColor.YELLOW));
                    String[] lines = changelog.split("\n");
                    // At most five changelog lines are shown; with an eight-line changelog, lines
                    // one to five are printed followed by "... (3 more lines)".
                    int maxLines = Math.min(lines.length, 5);
                    for (int i = 0; i < maxLines; i++) {
                        cause.audience().sendMessage(Component.text(lines[i], NamedTextColor.GRAY));
                    }
                    if (lines.length > 5) {
                        cause.audience().sendMessage(Component.text("... (" + (lines.length - 5) + " more lines)", NamedTextColor.GRAY));
                    }
                }
                break;

            case "check":
                cause.audience().sendMessage(Component.text("Checking Modrinth for updates...", NamedTextColor.YELLOW));
                // triggerCheck returns no result. The async task scheduled three seconds later
                // reads the updater's state at that time, so its answer reflects only what the
                // check has recorded by then, and a still-null latest version is reported as a
                // failed check.
                updater.triggerCheck();
                Sponge.asyncScheduler().submit(Task.builder()
                        .plugin(plugin.getPluginContainer())
                        .execute(() -> {
                            if (updater.isUpdateAvailable()) {
                                cause.audience().sendMessage(Component.text("Update found: v" + updater.getLatestVersion(), NamedTextColor.GREEN));
                            } else if (updater.getLatestVersion() != null) {
                                cause.audience().sendMessage(Component.text("You are running the latest version.", NamedTextColor.GREEN));
                            } else {
                                cause.audience().sendMessage(Component.text("Check failed — see console.", NamedTextColor.RED));
                            }
                        })
                        .delay(3, java.util.concurrent.TimeUnit.SECONDS)
                        .build());
                break;

            case "apply":
                // The guards run in a fixed order: already staged, then nothing available, then a
                // download in progress; only when all three pass is a download started.
                if (updater.isUpdateStaged()) {
                    cause.audience().sendMessage(Component.text("Update already staged. Restart to apply.", NamedTextColor.GREEN));
                    return;
                }
                if (!updater.isUpdateAvailable()) {
                    cause.audience().sendMessage(Component.text("No update available. Run /belrirex update check first.", NamedTextColor.RED));
                    return;
                }
                if (updater.isDownloading()) {
                    cause.audience().sendMessage(Component.text("Download already in progress...", NamedTextColor.YELLOW));
                    return;
                }
                cause.audience().sendMessage(Component.text("Downloading update...", NamedTextColor.YELLOW));
                // triggerDownload returning false is the only failure reported here; progress and
                // completion are not reported by this handler.
                if (!updater.triggerDownload()) {
                    cause.audience().sendMessage(Component.text("Failed to start download.", NamedTextColor.RED));
                }
                break;

            default:
                cause.audience().sendMessage(Component.text("Usage: /belrirex update [status|check|apply]", NamedTextColor.YELLOW));
                break;
        }
    }

    private void handleVersion(CommandCause cause) {
        cause.audience().sendMessage(Component.text("=== BelriRex Version Info ===", NamedTextColor.GOLD));
        cause.audience().sendMessage(Component.text("Plugin Version: " + plugin.getPluginVersion(), NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("Platform: Sponge", NamedTextColor.YELLOW));
        // The line labelled Sponge Version prints the Minecraft version name reported by the
        // platform.
        cause.audience().sendMessage(Component.text("Sponge Version: " + Sponge.platform().minecraftVersion().name(),
                NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("Loading API version...", NamedTextColor.YELLOW));

        // The API version comes from the same statistics call used by handleStats. A null map and
        // a map without api_version both print Unavailable; only a failed future prints the error
        // text.
        plugin.getAPI().getStatistics().thenAccept(stats -> {
            if (stats != null && stats.containsKey("api_version")) {
                cause.audience().sendMessage(Component.text("API Version: " + stats.get("api_version"),
                        NamedTextColor.YELLOW));
            } else {
                cause.audience().sendMessage(Component.text("API Version: Unavailable", NamedTextColor.RED));
            }
        }).exceptionally(ex -> {
            cause.audience().sendMessage(Component.text("Error fetching API version: " + ex.getMessage(),
                    NamedTextColor.RED));
            return null;
        });
    }

    private void handleHealth(CommandCause cause) {
        cause.audience().sendMessage(Component.text("Checking API health...", NamedTextColor.YELLOW));

        plugin.getAPI().checkHealth().thenAccept(result -> {
            if (result == null) {
                cause.audience().sendMessage(Component.text("Failed to check API health.", NamedTextColor.RED));
                return;
            }

            cause.audience().sendMessage(Component.text("=== BelriRex API Health ===", NamedTextColor.GOLD));

            // A reachable result shows response time, API version and key validity, with the HTTP
            // status shown only when the key is judged invalid; an unreachable result shows only
            // its error message.
            if (result.isReachable()) {
                cause.audience().sendMessage(
                        Component.text("API Status: ", NamedTextColor.YELLOW)
                                .append(Component.text("Reachable", NamedTextColor.GREEN))
                );
                cause.audience().sendMessage(Component.text("Response Time: " + result.getResponseTimeMs() + "ms", NamedTextColor.YELLOW));
                cause.audience().sendMessage(Component.text("API Version: " + result.getApiVersion(), NamedTextColor.YELLOW));
                if (result.isApiKeyValid()) {
                    cause.audience().sendMessage(
                            Component.text("API Key: ", NamedTextColor.YELLOW)
                                    .append(Component.text("Valid", NamedTextColor.GREEN))
                    );
                } else {
                    cause.audience().sendMessage(Component.text("API Key: Invalid (HTTP " + result.getHttpStatusCode() + ")", NamedTextColor.RED));
                }
            } else {
                cause.audience().sendMessage(Component.text("API Status: Unreachable", NamedTextColor.RED));
                cause.audience().sendMessage(Component.text("Error: " + result.getErrorMessage(), NamedTextColor.RED));
            }
        }).exceptionally(ex -> {
            cause.audience().sendMessage(Component.text("Unexpected error: " + ex.getMessage(), NamedTextColor.RED));
            return null;
        });
    }

    /**
     * Kicks an online player. The kick is decided inside the async IP check and then runs on the
     * main thread, so the player is disconnected only after the API answers or fails. The audit
     * entry is written before the kick happens.
     */
    private void handleKick(CommandCause cause, String playerName, String reason) {
        String executor = getExecutorName(cause);
        
        ServerPlayer player = Sponge.server().player(playerName).orElse(null);

        // Only online players can be kicked; there is no offline lookup in this handler.
        if (player == null) {
            cause.audience().sendMessage(Component.text("Player not found or not online.", NamedTextColor.RED));
            return;
        }

        // The address is read before the async check starts, while the player object is known to
        // be connected.
        String ipAddress = player.connection().address().getAddress().getHostAddress();

        cause.audience().sendMessage(Component.text("Kicking " + player.name() + " and checking their IP...", NamedTextColor.YELLOW));
        // The audit entry is written before the API call, so it exists even if the check fails or
        // the kick never completes.
        plugin.getWarnManager().addAuditLog("kick", player.name(), executor, reason);

        plugin.getAPI().checkIP(ipAddress).thenAccept(result -> {
            // With a null API result the kick still goes ahead with a plain red text message, but
            // no IP details are shown and no alert is sent.
            if (result == null) {
                String kickMsg = "Kicked by Administrator\nYour connection was manually terminated.";
                if (reason != null && !reason.isEmpty()) {
                    kickMsg += "\nReason: " + reason;
                }
                kickOnMainThread(player, Component.text(kickMsg, NamedTextColor.RED));
                cause.audience().sendMessage(Component.text("Kicked " + player.name() + " (API check failed)", NamedTextColor.GREEN));
                return;
            }

            // The kick screen is built as a component tree: heading, optional reason, then the
            // risk level and country from the API result.
            TextComponent.Builder kickBuilder = Component.text()
                .append(Component.text("Kicked by Administrator", NamedTextColor.RED))
                .append(Component.text("\n\n"));
            
            if (reason != null && !reason.isEmpty()) {
                kickBuilder.append(Component.text("Reason: ", NamedTextColor.YELLOW))
                    .append(Component.text(reason + "\n\n", NamedTextColor.WHITE));
            }
            
            kickBuilder.append(Component.text("IP Analysis:\n", NamedTextColor.GRAY))
                .append(Component.text("Risk Level: ", NamedTextColor.YELLOW))
                .append(Component.text(result.getRiskLevel() + "\n", NamedTextColor.WHITE))
                .append(Component.text("Country: ", NamedTextColor.YELLOW))
                .append(Component.text(result.getCountry() + "\n", NamedTextColor.WHITE));

            Component kickMessage = kickBuilder.build();

            // Detection lines are added only when at least one of VPN, proxy, Tor or datacenter is
            // flagged; each flagged item gets its own line.
            if (result.isVPN() || result.isProxy() || result.isTor() || result.isDatacenter()) {
                TextComponent.Builder detections = Component.text();
                if (result.isVPN()) detections.append(Component.text("✘ VPN Detected\n", NamedTextColor.RED));
                if (result.isProxy()) detections.append(Component.text("✘ Proxy Detected\n", NamedTextColor.RED));
                if (result.isTor()) detections.append(Component.text("✘ Tor Detected\n", NamedTextColor.RED));
                if (result.isDatacenter()) detections.append(Component.text("✘ Datacenter IP\n", NamedTextColor.RED));
                // Adventure components are immutable, so append returns a new component and the
                // result must be assigned back.
                kickMessage = kickMessage.append(detections.build());
            }

            kickOnMainThread(player, kickMessage);

            cause.audience().sendMessage(Component.text("Kicked " + player.name(), NamedTextColor.GREEN));
            if (reason != null && !reason.isEmpty()) {
                cause.audience().sendMessage(Component.text("Reason: " + reason, NamedTextColor.GRAY));
            }
            cause.audience().sendMessage(Component.text("IP: " + IPMaskUtil.mask(result.getIpAddress(), cause, plugin.getConfigManager()), NamedTextColor.GRAY));
            cause.audience().sendMessage(Component.text("Risk: " + result.getRiskLevel(), NamedTextColor.GRAY));
            cause.audience().sendMessage(Component.text("Country: " + result.getCountry(), NamedTextColor.GRAY));
            cause.audience().sendMessage(Component.text("VPN: " + (result.isVPN() ? "Yes" : "No"), result.isVPN() ? NamedTextColor.RED : NamedTextColor.GREEN));
            cause.audience().sendMessage(Component.text("Proxy: " + (result.isProxy() ? "Yes" : "No"), result.isProxy() ? NamedTextColor.RED : NamedTextColor.GREEN));
            cause.audience().sendMessage(Component.text("Tor: " + (result.isTor() ? "Yes" : "No"), result.isTor() ? NamedTextColor.RED : NamedTextColor.GREEN));

            // The kick alert is sent only from this successful-check path; the null-result and
            // exception paths kick without an alert.
            if (plugin.getAlertManager() != null) {
                plugin.getAlertManager().sendAlert(AlertType.KICK, player.name(), executor, reason);
            }

        }).exceptionally(ex -> {
            // An exceptional completion falls back to the same plain text kick as the null-result
            // path and tells the sender the IP check failed.
            String kickMsg = "Kicked by Administrator\nYour connection was manually terminated.";
            if (reason != null && !reason.isEmpty()) {
                kickMsg += "\nReason: " + reason;
            }
            kickOnMainThread(player, Component.text(kickMsg, NamedTextColor.RED));
            cause.audience().sendMessage(Component.text("Kicked " + player.name() + " (Error checking IP)", NamedTextColor.GREEN));
            return null;
        });
    }

    /** The API callbacks of handleKick run off the main thread, so the kick is handed to it. */
    private void kickOnMainThread(ServerPlayer player, Component message) {
        // The task has no delay and is submitted to the server scheduler, so the kick runs from
        // the server's own scheduler rather than the API callback thread.
        Sponge.server().scheduler().submit(Task.builder()
                .plugin(plugin.getPluginContainer())
                .execute(() -> player.kick(message))
                .build());
    }

    private void handleWarn(CommandCause cause, String[] args) {
        String playerName = args[1];
        // The reason is every token after the player name joined with single spaces; process
        // guarantees at least one such token.
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // An online player's UUID is used first; otherwise the warn manager's stored name mapping
        // is tried, and a name it has never recorded is rejected.
        ServerPlayer player = Sponge.server().player(playerName).orElse(null);
        UUID playerUUID;

        if (player != null) {
            playerUUID = player.uniqueId();
        } else {
            playerUUID = plugin.getWarnManager().getUUIDByName(playerName);
            if (playerUUID == null) {
                cause.audience().sendMessage(Component.text("Player not found. They must have joined the server at least once.", NamedTextColor.RED));
                return;
            }
        }

        String issuer = getExecutorName(cause);

        // The warning is stored before counting, so the count below already includes it.
        plugin.getWarnManager().addWarning(playerUUID, reason, issuer);

        long expiryMs = plugin.getConfigManager().getWarningExpiryMs();
        // Only warnings younger than the configured expiry count; with a threshold of 3 and two
        // active warnings, this warning makes the count 3.
        int warningCount = plugin.getWarnManager().getActiveWarningCount(playerUUID, expiryMs);
        int autoActionThreshold = plugin.getConfigManager().getWarningAutoActionThreshold();
        // The sender sees the active count over the auto-action threshold, for example (3/5).
        cause.audience().sendMessage(Component.text("§aWarned §e" + playerName + " §7(§6" + warningCount + "§7/§c" + autoActionThreshold + "§7) §7- " + reason, NamedTextColor.GREEN));

        // The warn alert is sent before any escalation or auto-action runs, so it goes out even
        // when the same warning leads to a ban.
        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.WARN, playerName, issuer, reason);
        }

        boolean autoActionEnabled = plugin.getConfigManager().isWarningAutoActionEnabled();
        String autoActionType = plugin.getConfigManager().getWarningAutoActionType();

        boolean kickOnWarnEnabled = plugin.getConfigManager().isWarningKickEnabled();
        int kickThreshold = plugin.getConfigManager().getWarningKickThreshold();

        // When escalation is enabled and a tier matches, the method returns after that tier,
        // skipping the auto-action and kick-on-warn blocks entirely, even when the tier's action
        // is unrecognised or a duration is missing.
        if (plugin.getConfigManager().isEscalationEnabled()) {
            java.util.List<java.util.Map<String, Object>> tiers = plugin.getConfigManager().getEscalationTiers();
            java.util.Map<String, Object> matchedTier = null;

            // Tiers are scanned in list order and the last one whose count the active total
            // reaches wins; with tiers at counts 2 and 4 and five active warnings, the count-4
            // tier is used.
            for (java.util.Map<String, Object> tier : tiers) {
                // Each tier map must hold a numeric count; action is read as a string, and
                // duration is optional and read only when the key exists.
                int count = ((Number) tier.get("count")).intValue();
                if (warningCount >= count) {
                    matchedTier = tier;
                }
            }

            if (matchedTier != null) {
                String tierAction = (String) matchedTier.get("action");
                String tierDuration = matchedTier.containsKey("duration") ? (String) matchedTier.get("duration") : null;

                if ("BAN".equalsIgnoreCase(tierAction)) {
                    // The ban receives the reasons of the full stored warning list, expired
                    // entries included, not only the active ones.
                    java.util.List<String> reasons = plugin.getWarnManager().getWarningsList(playerUUID).stream()
                            .map(w -> (String) w.get("reason"))
                            .collect(java.util.stream.Collectors.toList());
                    plugin.getWarnManager().banPlayer(playerUUID, reasons);
                    if (player != null) {
                        // Unlike handleKick, escalation kicks run directly on the command thread;
                        // an offline player is banned in storage and only the sender is told.
                        player.kick(Component.text("§4§l[BANNED]\n\n§cBanned after " + warningCount + " warnings.\n§7This ban is permanent."));
                    }
                    cause.audience().sendMessage(Component.text("§c§l" + playerName + " has been BANNED (escalation: " + warningCount + " warnings)", NamedTextColor.DARK_RED));
                } else if ("TEMPBAN".equalsIgnoreCase(tierAction) && tierDuration != null) {
                    // The tier's duration text is parsed once and then formatted back for both the
                    // kick screen and the sender message, so both show the same length.
                    long duration = com.belrirex.sponge.util.DurationUtils.parseDuration(tierDuration);
                    java.util.List<String> reasons = plugin.getWarnManager().getWarningsList(playerUUID).stream()
                            .map(w -> (String) w.get("reason"))
                            .collect(java.util.stream.Collectors.toList());
                    plugin.getWarnManager().tempBanPlayer(playerUUID, reasons, duration);
                    String formatted = com.belrirex.sponge.util.DurationUtils.formatDuration(duration);
                    if (player != null) {
                        player.kick(Component.text("§4§l[TEMPORARILY BANNED]\n\n§cBanned for " + formatted + " after " + warningCount + " warnings."));
                    }
                    cause.audience().sendMessage(Component.text("§c" + playerName + " has been temp-banned for " + formatted + " (escalation: " + warningCount + " warnings)", NamedTextColor.RED));
                } else if ("TEMPMUTE".equalsIgnoreCase(tierAction) && tierDuration != null) {
                    long duration = com.belrirex.sponge.util.DurationUtils.parseDuration(tierDuration);
                    String formatted = com.belrirex.sponge.util.DurationUtils.formatDuration(duration);
                    // A tempmute stores a generated reason naming the warning count rather than
                    // the text of this warning.
                    plugin.getWarnManager().tempMutePlayer(playerUUID, "Escalation: " + warningCount + " warnings", issuer, duration);
                    if (player != null) {
                        player.sendMessage(Component.text("§c[BelriRex] §7You have been muted for §c" + formatted + " §7due to warnings.", NamedTextColor.RED));
                    }
                    cause.audience().sendMessage(Component.text("§e" + playerName + " has been temp-muted for " + formatted + " (escalation: " + warningCount + " warnings)", NamedTextColor.YELLOW));
                } else if ("KICK".equalsIgnoreCase(tierAction)) {
                    // A KICK tier only affects an online player; for an offline player the sender
                    // is still told the player was kicked.
                    if (player != null) {
                        player.kick(Component.text("§c§l[KICKED]\n\n§eKicked after " + warningCount + " warnings.\n§eReason: §f" + reason));
                    }
                    cause.audience().sendMessage(Component.text("§e" + playerName + " has been kicked (escalation: " + warningCount + " warnings)", NamedTextColor.YELLOW));
                } else if ("WARN".equalsIgnoreCase(tierAction)) {
                    // A WARN tier only messages an online player and sends the sender nothing
                    // beyond the earlier Warned line.
                    if (player != null) {
                        player.sendMessage(Component.text("§c§l[WARNING " + warningCount + "]", NamedTextColor.RED));
                        player.sendMessage(Component.text("§eYou have been warned by " + issuer, NamedTextColor.YELLOW));
                        player.sendMessage(Component.text("§eReason: §f" + reason, NamedTextColor.YELLOW));
                    }
                }
                return;
            }
        }

        // Auto-action fires on every warning at or above the threshold; with a threshold of 3, the
        // third, fourth and later active warnings each trigger it.
        if (autoActionEnabled && warningCount >= autoActionThreshold) {
            java.util.List<String> reasons = plugin.getWarnManager().getWarningsList(playerUUID).stream()
                    .map(w -> (String) w.get("reason"))
                    .collect(java.util.stream.Collectors.toList());

            // Only BAN and KICK are acted on; any other configured type does nothing in this
            // block, not even a message to the player.
            if (autoActionType.equalsIgnoreCase("BAN")) {
                plugin.getWarnManager().banPlayer(playerUUID, reasons);
                
                // The ban screen states the threshold rather than the actual count, followed by
                // every stored warning reason on its own line.
                String banMessage = "§4§l[PERMANENTLY BANNED]\n\n" +
                        "§cYou have been banned for receiving " + autoActionThreshold + " warnings.\n\n" +
                        "§7Reasons:\n" + reasons.stream()
                                .map(r -> "§7- §f" + r)
                                .collect(java.util.stream.Collectors.joining("\n")) + "\n\n" +
                        "§7Appeal at: §ahttps://moderation-portal.example";

                if (player != null) {
                    player.kick(Component.text(banMessage));
                }

                cause.audience().sendMessage(Component.text("§c" + playerName + " has been automatically banned for receiving " + autoActionThreshold + " warnings.", NamedTextColor.RED));
                
            } else if (autoActionType.equalsIgnoreCase("KICK")) {
                String kickMsg = "§c§l[AUTO-KICKED]\n\n" +
                        "§eYou have reached " + autoActionThreshold + " warnings.\n" +
                        "§eLatest reason: §f" + reason + "\n\n" +
                        "§7Please follow the server rules.";

                if (player != null) {
                    player.kick(Component.text(kickMsg));
                }

                cause.audience().sendMessage(Component.text("§e" + playerName + " has been automatically kicked for reaching " + autoActionThreshold + " warnings.", NamedTextColor.YELLOW));
            }
        } else if (kickOnWarnEnabled && warningCount == kickThreshold) {
            // With an auto-action threshold of 5 and a count of 4, remaining is 1 and the singular
            // "warning" is used.
            int remaining = autoActionThreshold - warningCount;
            String kickMessage = "§c§l[WARNING " + warningCount + "/" + autoActionThreshold + "]\n\n" +
                    "§eYou have been warned by " + issuer + "\n" +
                    "§eReason: §f" + reason + "\n\n" +
                    "§c§lFINAL WARNING!\n" +
                    "§7" + remaining + " more warning" + (remaining == 1 ? "" : "s") + 
                    " will result in a §4" + autoActionType.toLowerCase() + "§7.";
            
            if (player != null) {
                player.kick(Component.text(kickMessage));
            }
            
            cause.audience().sendMessage(Component.text("§e" + playerName + " has been kicked with a final warning.", NamedTextColor.YELLOW));
        } else {
            // When auto-action is disabled the count can pass the threshold, and remaining then
            // becomes zero or negative; with six warnings against a threshold of 5 the player is
            // told -1.
            int remaining = autoActionThreshold - warningCount;
            if (player != null) {
                player.sendMessage(Component.text("§c§l[WARNING " + warningCount + "/" + autoActionThreshold + "]", NamedTextColor.RED));
                player.sendMessage(Component.text("§eYou have been warned by " + issuer, NamedTextColor.YELLOW));
                player.sendMessage(Component.text("§eReason: §f" + reason, NamedTextColor.YELLOW));
                player.sendMessage(Component.text("§7You have §6" + remaining + " §7warning" + (remaining == 1 ? "" : "s") + " remaining before a " + autoActionType.toLowerCase() + ".", NamedTextColor.GRAY));
            }
        }
    }

    private void handleWarnings(CommandCause cause, String playerName) {
        ServerPlayer player = Sponge.server().player(playerName).orElse(null);
        UUID playerUUID;

        if (player != null) {
            playerUUID = player.uniqueId();
        } else {
            playerUUID = plugin.getWarnManager().getUUIDByName(playerName);
            if (playerUUID == null) {
                cause.audience().sendMessage(Component.text("Player not found. They must have joined the server at least once.", NamedTextColor.RED));
                return;
            }
        }

        // The list holds every stored warning, while activeCount applies the configured expiry, so
        // the two can differ.
        java.util.List<java.util.Map<String, Object>> warnings = plugin.getWarnManager().getWarningsList(playerUUID);
        boolean isBanned = plugin.getWarnManager().isBanned(playerUUID);
        long expiryMs = plugin.getConfigManager().getWarningExpiryMs();
        int activeCount = plugin.getWarnManager().getActiveWarningCount(playerUUID, expiryMs);

        cause.audience().sendMessage(Component.text("§6§l=== Warnings for " + playerName + " ===", NamedTextColor.GOLD));
        // The active count is shown only when an expiry is configured; with no expiry, total and
        // active are the same.
        cause.audience().sendMessage(Component.text("§eTotal Warnings: §f" + warnings.size() + (expiryMs > 0 ? " §7(Active: §f" + activeCount + "§7)" : ""), NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("§eBanned: " + (isBanned ? "§cYes" : "§aNo"), NamedTextColor.YELLOW));

        if (warnings.isEmpty()) {
            cause.audience().sendMessage(Component.text("§7No warnings on record.", NamedTextColor.GRAY));
        } else {
            // Warnings are numbered from 1, the same numbering that removewarning and remove
            // warning expect.
            for (int i = 0; i < warnings.size(); i++) {
                java.util.Map<String, Object> warning = warnings.get(i);
                long timestamp = ((Number) warning.get("timestamp")).longValue();
                String reason = (String) warning.get("reason");
                String issuer = (String) warning.get("issuer");

                String date = com.belrirex.sponge.util.DateUtils.formatForDisplay(timestamp);
                // A warning is expired when its age is strictly greater than the expiry; with a
                // seven-day expiry, an eight-day-old warning is tagged EXPIRED.
                boolean isExpired = expiryMs > 0 && (System.currentTimeMillis() - timestamp) > expiryMs;
                String expiredTag = isExpired ? " §8[EXPIRED]" : "";

                cause.audience().sendMessage(Component.text("§7#" + (i + 1) + " §f" + date + expiredTag, NamedTextColor.GRAY));
                cause.audience().sendMessage(Component.text("  §7Reason: §f" + reason, NamedTextColor.GRAY));
                cause.audience().sendMessage(Component.text("  §7By: §e" + issuer, NamedTextColor.GRAY));
            }
        }
    }

    private void handleBan(CommandCause cause, String[] args) {
        String playerName = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        ServerPlayer player = Sponge.server().player(playerName).orElse(null);
        UUID playerUUID;

        if (player != null) {
            playerUUID = player.uniqueId();
        } else {
            playerUUID = plugin.getWarnManager().getUUIDByName(playerName);
            if (playerUUID == null) {
                cause.audience().sendMessage(Component.text("Player not found. They must have joined the server at least once.", NamedTextColor.RED));
                return;
            }
        }

        // A direct ban stores a one-element reason list, the same shape the auto-action path
        // builds from several warnings.
        java.util.List<String> reasons = new java.util.ArrayList<>();
        reasons.add(reason);

        plugin.getWarnManager().banPlayer(playerUUID, reasons);

        String banMessage = "§4§l[PERMANENTLY BANNED]\n\n" +
                "§cYou have been permanently banned.\n" +
                "§7Reason: §f" + reason + "\n\n" +
                "§7Appeal at: §ahttps://moderation-portal.example";

        // Only an online player is kicked; an offline player is banned in storage only.
        if (player != null) {
            player.kick(Component.text(banMessage));
        }

        cause.audience().sendMessage(Component.text("§a" + playerName + " has been permanently banned.", NamedTextColor.GREEN));
        cause.audience().sendMessage(Component.text("§7Reason: " + reason, NamedTextColor.GRAY));

        String banExecutor = getExecutorName(cause);
        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.BAN, playerName, banExecutor, reason);
        }
    }

    private void handleUnban(CommandCause cause, String playerName, String reason) {
        String executor = getExecutorName(cause);
        
        // Any four dot-separated groups of one to three digits take the IP path, so the branch is
        // chosen by shape alone and no player lookup is attempted for such input.
        if (playerName.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            if (!plugin.getWarnManager().isIPBanned(playerName)) {
                cause.audience().sendMessage(Component.text("IP address " + playerName + " is not banned.", NamedTextColor.RED));
                return;
            }
            
            // The IP is lifted before the audit entry is written; the IP branch sends no alert.
            plugin.getWarnManager().unbanIP(playerName);
            plugin.getWarnManager().addAuditLog("unban-ip", playerName, executor, reason);
            
            cause.audience().sendMessage(Component.text("IP address " + playerName + " has been unbanned.", NamedTextColor.GREEN));
            if (reason != null && !reason.isEmpty()) {
                cause.audience().sendMessage(Component.text("Reason: " + reason, NamedTextColor.GRAY));
            }
            return;
        }
        
        ServerPlayer player = Sponge.server().player(playerName).orElse(null);
        UUID playerUUID;

        if (player != null) {
            playerUUID = player.uniqueId();
        } else {
            playerUUID = plugin.getWarnManager().getUUIDByName(playerName);
            if (playerUUID == null) {
                cause.audience().sendMessage(Component.text("Player '" + playerName + "' not found. They must have joined while this plugin was active.", NamedTextColor.RED));
                return;
            }
        }

        // A player who is not banned is reported and nothing is logged or changed.
        if (!plugin.getWarnManager().isBanned(playerUUID)) {
            cause.audience().sendMessage(Component.text(playerName + " is not banned.", NamedTextColor.YELLOW));
            return;
        }
        
        // The IP list is read before the unban so the count can be reported afterwards.
        java.util.List<String> playerIPsBeforeUnban = plugin.getWarnManager().getPlayerIPs(playerUUID);
        
        // The player ban and their associated IP bans are lifted in one manager call; the warning
        // records are left in place.
        plugin.getWarnManager().unbanPlayerAndIPs(playerUUID);
        plugin.getWarnManager().addAuditLog("unban", playerName, executor, reason);
        
        cause.audience().sendMessage(Component.text(playerName + " has been unbanned.", NamedTextColor.GREEN));
        if (reason != null && !reason.isEmpty()) {
            cause.audience().sendMessage(Component.text("Reason: " + reason, NamedTextColor.GRAY));
        }
        
        if (!playerIPsBeforeUnban.isEmpty()) {
            cause.audience().sendMessage(Component.text("Unbanned " + playerIPsBeforeUnban.size() + " associated IP" + (playerIPsBeforeUnban.size() == 1 ? "" : "s") + ".", NamedTextColor.GRAY));
        }
        
        cause.audience().sendMessage(Component.text("Their warnings have been kept on record.", NamedTextColor.GRAY));

        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.UNBAN, playerName, executor, reason);
        }
    }

    private void handleReport(CommandCause cause, String[] args) {
        if (args.length < 2) {
            cause.audience().sendMessage(Component.text("Usage: /belrirex report <enable|disable>", NamedTextColor.RED));
            return;
        }

        String action = args[1].toLowerCase();

        // Neither branch changes configuration; both only report the configured state and point to
        // the config file.
        switch (action) {
            case "enable":
                if (plugin.getConfigManager().isReportsEnabled()) {
                    cause.audience().sendMessage(Component.text("Player reports are already enabled.", NamedTextColor.YELLOW));
                } else {
                    cause.audience().sendMessage(Component.text("Player reports are configured as disabled in config.toml. Please update the config and reload.", NamedTextColor.YELLOW));
                }
                break;

            case "disable":
                if (!plugin.getConfigManager().isReportsEnabled()) {
                    cause.audience().sendMessage(Component.text("Player reports are already disabled.", NamedTextColor.YELLOW));
                } else {
                    cause.audience().sendMessage(Component.text("Player reports are configured as enabled in config.toml. Please update the config and reload.", NamedTextColor.YELLOW));
                }
                break;

            default:
                cause.audience().sendMessage(Component.text("Usage: /belrirex report <enable|disable>", NamedTextColor.RED));
                break;
        }
    }

    private void handleAlerts(CommandCause cause) {
        // Alert toggling is stored per player UUID, so the console cannot use it.
        if (!(cause.subject() instanceof ServerPlayer)) {
            cause.audience().sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return;
        }

        ServerPlayer player = (ServerPlayer) cause.subject();
        com.belrirex.sponge.alerts.AlertManager alertManager = plugin.getAlertManager();

        if (alertManager == null) {
            cause.audience().sendMessage(Component.text("Alert system is not initialized.", NamedTextColor.RED));
            return;
        }

        // toggleAlerts returns the new state, which selects the message below.
        boolean enabled = alertManager.toggleAlerts(player.uniqueId());

        if (enabled) {
            cause.audience().sendMessage(Component.text("Staff alerts have been enabled.", NamedTextColor.GREEN));
        } else {
            cause.audience().sendMessage(Component.text("Staff alerts have been disabled.", NamedTextColor.YELLOW));
        }
    }

    private void handleTempBan(CommandCause cause, String[] args) {
        String playerName = args[1];
        String durationStr = args[2];
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        // The duration is validated before the player lookup, so a bad duration is reported even
        // for an unknown player; any result of zero or less counts as invalid.
        long durationMs = DurationUtils.parseDuration(durationStr);
        
        if (durationMs <= 0) {
            cause.audience().sendMessage(Component.text("Invalid duration. Use formats like 1h, 6h, 1d, 7d, 30d", NamedTextColor.RED));
            return;
        }

        ServerPlayer target = Sponge.server().player(playerName).orElse(null);
        UUID targetUUID;

        if (target != null) {
            targetUUID = target.uniqueId();
        } else {
            targetUUID = plugin.getWarnManager().getUUIDByName(playerName);
            if (targetUUID == null) {
                cause.audience().sendMessage(Component.text("Player not found. They must have joined the server at least once.", NamedTextColor.RED));
                return;
            }
        }

        String executor = getExecutorName(cause);

        List<String> reasons = new ArrayList<>();
        reasons.add(reason);

        // The tempban is stored before the kick, so an offline player is banned in storage and the
        // kick is skipped.
        plugin.getWarnManager().tempBanPlayer(targetUUID, reasons, durationMs);

        String formattedDuration = DurationUtils.formatDuration(durationMs);
        
        String banMessage = "§4§l[TEMPORARILY BANNED]\n\n" +
                "§cYou have been temporarily banned.\n" +
                "§eReason: §f" + reason + "\n" +
                "§eDuration: §f" + formattedDuration + "\n\n" +
                "§7You may rejoin after the ban expires.";

        if (target != null) {
            target.kick(Component.text(banMessage));
        }

        cause.audience().sendMessage(Component.text(playerName + " has been temporarily banned for " + formattedDuration + ".", NamedTextColor.RED));
        cause.audience().sendMessage(Component.text("Reason: " + reason, NamedTextColor.GRAY));

        if (plugin.getAlertManager() != null) {
            // The alert reason carries the formatted duration, for example "griefing (Duration: 1
            // day)".
            plugin.getAlertManager().sendAlert(AlertType.TEMPBAN, playerName, executor, reason + " (Duration: " + formattedDuration + ")");
        }
    }

    private void handleMute(CommandCause cause, String[] args) {
        String playerName = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        ServerPlayer target = Sponge.server().player(playerName).orElse(null);
        UUID targetUUID;

        if (target != null) {
            targetUUID = target.uniqueId();
        } else {
            targetUUID = plugin.getWarnManager().getUUIDByName(playerName);
            if (targetUUID == null) {
                cause.audience().sendMessage(Component.text("Player not found. They must have joined the server at least once.", NamedTextColor.RED));
                return;
            }
        }

        String executor = getExecutorName(cause);

        // The mute is stored before the player is notified; an offline player gets no notice.
        plugin.getWarnManager().mutePlayer(targetUUID, reason, executor);

        if (target != null) {
            target.sendMessage(Component.text("§c[BelriRex] §7You have been permanently muted. Reason: §c" + reason, NamedTextColor.RED));
        }

        cause.audience().sendMessage(Component.text(playerName + " has been permanently muted.", NamedTextColor.GREEN));
        cause.audience().sendMessage(Component.text("Reason: " + reason, NamedTextColor.GRAY));

        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.MUTE, playerName, executor, reason);
        }
    }

    private void handleTempMute(CommandCause cause, String[] args) {
        String playerName = args[1];
        String durationStr = args[2];
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));

        // Same rule as tempban: a duration that parses to zero or less is rejected before any
        // lookup.
        long durationMs = DurationUtils.parseDuration(durationStr);
        if (durationMs <= 0) {
            cause.audience().sendMessage(Component.text("Invalid duration. Use formats like 10m, 1h, 6h, 1d", NamedTextColor.RED));
            return;
        }

        ServerPlayer target = Sponge.server().player(playerName).orElse(null);
        UUID targetUUID;

        if (target != null) {
            targetUUID = target.uniqueId();
        } else {
            targetUUID = plugin.getWarnManager().getUUIDByName(playerName);
            if (targetUUID == null) {
                cause.audience().sendMessage(Component.text("Player not found. They must have joined the server at least once.", NamedTextColor.RED));
                return;
            }
        }

        String executor = getExecutorName(cause);
        String formattedDuration = DurationUtils.formatDuration(durationMs);

        // The mute is stored with the raw millisecond length; formattedDuration is only used in
        // messages and the alert.
        plugin.getWarnManager().tempMutePlayer(targetUUID, reason, executor, durationMs);

        if (target != null) {
            target.sendMessage(Component.text("§c[BelriRex] §7You have been muted for §c" + formattedDuration + "§7. Reason: §c" + reason, NamedTextColor.RED));
        }

        cause.audience().sendMessage(Component.text(playerName + " has been muted for " + formattedDuration + ".", NamedTextColor.GREEN));
        cause.audience().sendMessage(Component.text("Reason: " + reason, NamedTextColor.GRAY));

        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.TEMPMUTE, playerName, executor, reason + " (Duration: " + formattedDuration + ")");
        }
    }

    private void handleUnmute(CommandCause cause, String playerName) {
        ServerPlayer target = Sponge.server().player(playerName).orElse(null);
        UUID targetUUID;

        if (target != null) {
            targetUUID = target.uniqueId();
        } else {
            targetUUID = plugin.getWarnManager().getUUIDByName(playerName);
            if (targetUUID == null) {
                cause.audience().sendMessage(Component.text("Player not found. They must have joined the server at least once.", NamedTextColor.RED));
                return;
            }
        }

        String executor = getExecutorName(cause);

        // An unmuted target is reported and no alert is sent, so unmute alerts mark real changes
        // only.
        if (!plugin.getWarnManager().isMuted(targetUUID)) {
            cause.audience().sendMessage(Component.text(playerName + " is not muted.", NamedTextColor.RED));
            return;
        }

        plugin.getWarnManager().unmutePlayer(targetUUID);

        if (target != null) {
            target.sendMessage(Component.text("§a[BelriRex] §7You have been unmuted.", NamedTextColor.GREEN));
        }

        cause.audience().sendMessage(Component.text(playerName + " has been unmuted.", NamedTextColor.GREEN));

        if (plugin.getAlertManager() != null) {
            // Unmute takes no reason, so the alert is sent with a null reason.
            plugin.getAlertManager().sendAlert(AlertType.UNMUTE, playerName, executor, null);
        }
    }

    private void handleClearWarnings(CommandCause cause, String playerName) {
        String executor = getExecutorName(cause);
        
        // PlayerResolver is used here instead of the online-then-stored lookup of the warn and ban
        // handlers.
        UUID playerUUID = com.belrirex.sponge.util.PlayerResolver.resolve(playerName, plugin);
        if (playerUUID == null) {
            cause.audience().sendMessage(Component.text("Player '" + playerName + "' not found.", NamedTextColor.RED));
            return;
        }
        
        // The resolved name replaces the typed one in messages and the audit entry, so logs use
        // the stored spelling.
        String resolvedName = com.belrirex.sponge.util.PlayerResolver.getName(playerUUID, plugin);
        if (resolvedName != null) {
            playerName = resolvedName;
        }

        // This total includes expired warnings, so a player with only expired warnings can still
        // be cleared.
        int warningCount = plugin.getWarnManager().getWarningCount(playerUUID);
        if (warningCount == 0) {
            cause.audience().sendMessage(Component.text(playerName + " has no warnings to clear.", NamedTextColor.YELLOW));
            return;
        }

        // The warnings are cleared before the audit entry and alert, which both carry the
        // pre-clear count.
        plugin.getWarnManager().clearWarnings(playerUUID);
        plugin.getWarnManager().addAuditLog("clear-warnings", playerName, executor, "Cleared " + warningCount + " warning(s)");

        cause.audience().sendMessage(Component.text("Cleared " + warningCount + " warning(s) for " + playerName + ".", NamedTextColor.GREEN));

        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.CLEAR_WARNINGS, playerName, executor, "Cleared " + warningCount + " warning(s)");
        }
    }

    /**
     * index is 1-based, as shown by /belrirex warnings, and is converted to a 0-based list
     * position. The entry is read before removal so that its reason and date can be echoed back
     * and logged.
     */
    private void handleRemoveWarning(CommandCause cause, String playerName, String indexStr) {
        String executor = getExecutorName(cause);
        
        UUID playerUUID = com.belrirex.sponge.util.PlayerResolver.resolve(playerName, plugin);
        if (playerUUID == null) {
            cause.audience().sendMessage(Component.text("Player '" + playerName + "' not found.", NamedTextColor.RED));
            return;
        }
        
        String resolvedName = com.belrirex.sponge.util.PlayerResolver.getName(playerUUID, plugin);
        if (resolvedName != null) {
            playerName = resolvedName;
        }

        int index;
        try {
            // A non-numeric index is rejected before the warning list is fetched.
            index = Integer.parseInt(indexStr);
        } catch (NumberFormatException e) {
            cause.audience().sendMessage(Component.text("Invalid warning number. Must be a number.", NamedTextColor.RED));
            return;
        }

        java.util.List<java.util.Map<String, Object>> warnings = plugin.getWarnManager().getWarningsList(playerUUID);
        // The index must lie between 1 and the total list size, counting expired warnings,
        // matching the numbering shown by handleWarnings.
        if (index < 1 || index > warnings.size()) {
            cause.audience().sendMessage(Component.text("Invalid warning number. " + playerName + " has " + warnings.size() + " warning(s).", NamedTextColor.RED));
            return;
        }

        java.util.Map<String, Object> warning = warnings.get(index - 1);
        String reason = (String) warning.get("reason");
        long timestamp = ((Number) warning.get("timestamp")).longValue();
        String date = com.belrirex.sponge.util.DateUtils.formatForDisplay(timestamp);

        // The entry was read above at the same 0-based position, so the echoed reason and date
        // belong to the removed warning.
        plugin.getWarnManager().removeWarning(playerUUID, index - 1);
        plugin.getWarnManager().addAuditLog("remove-warning", playerName, executor, "Removed warning #" + index + ": " + reason);

        cause.audience().sendMessage(Component.text("Removed warning #" + index + " from " + playerName + ":", NamedTextColor.GREEN));
        cause.audience().sendMessage(Component.text("  Reason: " + reason, NamedTextColor.GRAY));
        cause.audience().sendMessage(Component.text("  Date: " + date, NamedTextColor.GRAY));
        // The remaining count comes from the list fetched before removal; with three warnings,
        // removing one reports 2.
        cause.audience().sendMessage(Component.text("Remaining warnings: " + (warnings.size() - 1), NamedTextColor.GRAY));

        if (plugin.getAlertManager() != null) {
            plugin.getAlertManager().sendAlert(AlertType.REMOVE_WARNING, playerName, executor, "Removed warning #" + index + ": " + reason);
        }
    }

    private void handleAlts(CommandCause cause, String playerName) {
        java.util.UUID uuid = com.belrirex.sponge.util.PlayerResolver.resolve(playerName, plugin);
        if (uuid == null) {
            cause.audience().sendMessage(Component.text("Player not found. They must have joined the server at least once.", NamedTextColor.RED));
            return;
        }

        // Alts are found only through this player's recorded IP history; with no history, nothing
        // else is checked.
        java.util.List<String> ips = plugin.getWarnManager().getPlayerIPs(uuid);
        if (ips.isEmpty()) {
            cause.audience().sendMessage(Component.text("No IP history found for " + playerName + ".", NamedTextColor.YELLOW));
            return;
        }

        // The map is keyed by UUID string, and each value lists the IPs that account shares with
        // this player.
        java.util.Map<String, java.util.List<String>> alts = plugin.getWarnManager().getAltsByIPs(ips);
        cause.audience().sendMessage(Component.text("=== Alts for " + playerName + " ===", NamedTextColor.GOLD));

        boolean hasAlts = false;
        for (java.util.Map.Entry<String, java.util.List<String>> entry : alts.entrySet()) {
            String altUuidStr = entry.getKey();
            // The player's own UUID appears among accounts on their IPs and is skipped so it is
            // not listed as an alt.
            if (altUuidStr.equals(uuid.toString())) continue;

            java.util.UUID altUuid;
            try {
                // Keys that do not parse as UUIDs are skipped without a message.
                altUuid = java.util.UUID.fromString(altUuidStr);
            } catch (IllegalArgumentException e) {
                continue;
            }

            // When no name is known, the UUID string is shown instead.
            String altName = com.belrirex.sponge.util.PlayerResolver.getName(altUuid, plugin);
            if (altName == null) {
                altName = altUuidStr;
            }

            cause.audience().sendMessage(Component.text("- " + altName + " (" + entry.getValue().size() + " shared IP(s))", NamedTextColor.YELLOW));
            hasAlts = true;
        }

        if (!hasAlts) {
            cause.audience().sendMessage(Component.text("No alts found.", NamedTextColor.GRAY));
        }
    }

    private void handleMigrate(CommandCause cause, String targetType) {
        boolean currentIsMySQL = plugin.getConfigManager().isDatabaseMySQL();
        // Any target other than "mysql" counts as file storage, so "yaml", "toml" or a typo all
        // select the TOML provider. With the config already on MySQL, "yaml" starts a migration to
        // TOML.
        boolean targetIsMySQL = targetType.equalsIgnoreCase("mysql");

        if (currentIsMySQL == targetIsMySQL) {
            cause.audience().sendMessage(Component.text("Already using " + (currentIsMySQL ? "MySQL" : "YAML/TOML") + " storage. No migration needed.", NamedTextColor.RED));
            return;
        }

        cause.audience().sendMessage(Component.text("Starting migration to " + targetType.toUpperCase() + "...", NamedTextColor.YELLOW));

        com.belrirex.sponge.storage.StorageProvider source = plugin.getWarnManager().getStorage();
        com.belrirex.sponge.storage.StorageProvider target;

        try {
            if (targetIsMySQL) {
                // Provider construction failures are caught and reported, and the migration is not
                // started.
                target = new com.belrirex.sponge.storage.MySQLStorageProvider(plugin);
            } else {
                target = new com.belrirex.sponge.storage.TomlStorageProvider(plugin);
            }
        } catch (Exception e) {
            cause.audience().sendMessage(Component.text("Failed to initialize target storage: " + e.getMessage(), NamedTextColor.RED));
            return;
        }

        com.belrirex.sponge.storage.MigrationService migrationService = new com.belrirex.sponge.storage.MigrationService();
        // The migration runs synchronously on the command thread, copying from the storage
        // currently in use.
        com.belrirex.sponge.storage.MigrationResult result = migrationService.migrate(source, target);

        // Only the target is closed; the plugin keeps using the source until the config is changed
        // and reloaded.
        target.close();

        cause.audience().sendMessage(Component.text("Migration complete!", NamedTextColor.GREEN));
        cause.audience().sendMessage(Component.text("Players: " + result.playersMigrated + " | Warnings: " + result.warningsMigrated + " | Bans: " + result.bansMigrated + " | Mutes: " + result.mutesMigrated, NamedTextColor.GRAY));
        cause.audience().sendMessage(Component.text("IP History: " + result.ipHistoryMigrated + " | IP Bans: " + result.ipBansMigrated + " | Audit Entries: " + result.auditsMigrated, NamedTextColor.GRAY));

        if (!result.errors.isEmpty()) {
            cause.audience().sendMessage(Component.text("Errors (" + result.errors.size() + "):", NamedTextColor.RED));
            // At most five error lines are shown; the header still gives the full error count.
            result.errors.stream().limit(5).forEach(e -> cause.audience().sendMessage(Component.text("  - " + e, NamedTextColor.RED)));
        }

        cause.audience().sendMessage(Component.text("Update database.type in config.toml and run /pc reload to switch.", NamedTextColor.YELLOW));
    }

    private void handlePurge(CommandCause cause, String type, String daysStr) {
        int days;
        try {
            days = Integer.parseInt(daysStr);
            // Values below 1 are rejected through the same catch as unparsable text.
            if (days < 1) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            cause.audience().sendMessage(Component.text("Invalid number of days.", NamedTextColor.RED));
            return;
        }

        // The cast to long happens before multiplying so the product cannot overflow int: 30 days
        // is 2,592,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647.
        long ms = (long) days * 24 * 60 * 60 * 1000;
        com.belrirex.sponge.storage.StorageProvider storage = plugin.getWarnManager().getStorage();

        switch (type.toLowerCase()) {
            case "warnings":
                int w = storage.purgeWarnings(ms);
                cause.audience().sendMessage(Component.text("Purged " + w + " warnings older than " + days + " days.", NamedTextColor.GREEN));
                break;
            case "bans":
                int b = storage.purgeExpiredBans(ms);
                cause.audience().sendMessage(Component.text("Purged " + b + " expired bans older than " + days + " days.", NamedTextColor.GREEN));
                break;
            case "mutes":
                int m = storage.purgeExpiredMutes(ms);
                cause.audience().sendMessage(Component.text("Purged " + m + " expired mutes older than " + days + " days.", NamedTextColor.GREEN));
                break;
            case "iplogs":
                int ip = storage.purgeIPHistory(ms);
                cause.audience().sendMessage(Component.text("Purged " + ip + " IP history entries older than " + days + " days.", NamedTextColor.GREEN));
                break;
            case "auditlog":
                int a = storage.purgeAuditLog(ms);
                cause.audience().sendMessage(Component.text("Purged " + a + " audit log entries older than " + days + " days.", NamedTextColor.GREEN));
                break;
            case "inactive":
                int p = storage.purgeInactivePlayers(ms);
                cause.audience().sendMessage(Component.text("Purged " + p + " inactive player records.", NamedTextColor.GREEN));
                break;
            // all runs the six purges in a fixed order with the same cutoff and reports each
            // count.
            case "all":
                int wa = storage.purgeWarnings(ms);
                int ba = storage.purgeExpiredBans(ms);
                int ma = storage.purgeExpiredMutes(ms);
                int ipa = storage.purgeIPHistory(ms);
                int aa = storage.purgeAuditLog(ms);
                int pa = storage.purgeInactivePlayers(ms);
                cause.audience().sendMessage(Component.text("Purge complete: " + wa + " warnings, " + ba + " bans, " + ma + " mutes, " + ipa + " IP logs, " + aa + " audit entries, " + pa + " inactive players.", NamedTextColor.GREEN));
                break;
            default:
                cause.audience().sendMessage(Component.text("Unknown purge type. Use: warnings, bans, mutes, iplogs, auditlog, inactive, all", NamedTextColor.RED));
                break;
        }
    }

    private void handleTrustIP(CommandCause cause, String[] args) {
        // Three tokens are needed even for list and clear, because every trustip action names a
        // player.
        if (args.length < 3) {
            cause.audience().sendMessage(Component.text("Usage: /pc trustip <add|remove|list|clear> <player> [ip]", NamedTextColor.RED));
            return;
        }

        String sub = args[1].toLowerCase();
        String targetName = args[2];

        // Resolve player UUID
        UUID targetUUID = plugin.getWarnManager().getUUIDByName(targetName);
        // Unlike most handlers, the stored name mapping is tried before the online list, and the
        // player must resolve before the action is validated, so an unknown action with an unknown
        // player reports the player.
        if (targetUUID == null) {
            Optional<ServerPlayer> onlinePlayer = Sponge.server().player(targetName);
            if (onlinePlayer.isPresent()) {
                targetUUID = onlinePlayer.get().uniqueId();
            }
        }

        if (targetUUID == null) {
            cause.audience().sendMessage(Component.text("Player not found: " + targetName, NamedTextColor.RED));
            return;
        }

        com.belrirex.sponge.storage.StorageProvider storage = plugin.getWarnManager().getStorage();

        switch (sub) {
            case "add":
                if (args.length < 4) {
                    cause.audience().sendMessage(Component.text("Usage: /pc trustip add <player> <ip>", NamedTextColor.RED));
                    return;
                }
                // The IP text is not checked for format; it is stored as given.
                storage.addTrustedIP(targetUUID, args[3]);
                cause.audience().sendMessage(Component.text("Added trusted IP " + args[3] + " for " + targetName, NamedTextColor.GREEN));
                break;

            case "remove":
                if (args.length < 4) {
                    cause.audience().sendMessage(Component.text("Usage: /pc trustip remove <player> <ip>", NamedTextColor.RED));
                    return;
                }
                storage.removeTrustedIP(targetUUID, args[3]);
                cause.audience().sendMessage(Component.text("Removed trusted IP " + args[3] + " from " + targetName, NamedTextColor.GREEN));
                break;

            case "list":
                java.util.List<String> ips = storage.getTrustedIPs(targetUUID);
                if (ips.isEmpty()) {
                    cause.audience().sendMessage(Component.text(targetName + " has no trusted IPs.", NamedTextColor.GRAY));
                } else {
                    cause.audience().sendMessage(Component.text("Trusted IPs for " + targetName + ":", NamedTextColor.YELLOW));
                    // Trusted IPs are listed numbered from 1.
                    for (int i = 0; i < ips.size(); i++) {
                        cause.audience().sendMessage(Component.text((i + 1) + ". " + ips.get(i), NamedTextColor.WHITE));
                    }
                }
                break;

            case "clear":
                storage.clearTrustedIPs(targetUUID);
                cause.audience().sendMessage(Component.text("Cleared all trusted IPs for " + targetName, NamedTextColor.GREEN));
                break;

            default:
                cause.audience().sendMessage(Component.text("Usage: /pc trustip <add|remove|list|clear> <player> [ip]", NamedTextColor.RED));
                break;
        }
    }

    private void handleClear(CommandCause cause, String[] args) {
        String type = args[1].toLowerCase();
        String playerName = args[2];
        String executor = getExecutorName(cause);
        
        // The stored name mapping is tried first, then the online player list.
        UUID uuid = plugin.getWarnManager().getUUIDByName(playerName);
        if (uuid == null) {
            Optional<ServerPlayer> onlinePlayer = Sponge.server().player(playerName);
            if (onlinePlayer.isPresent()) uuid = onlinePlayer.get().uniqueId();
        }
        
        if (uuid == null) {
            cause.audience().sendMessage(Component.text("Player not found: " + playerName, NamedTextColor.RED));
            return;
        }

        // The stored name is preferred for messages, falling back to the typed name.
        String resolvedName = plugin.getWarnManager().getPlayerName(uuid);
        if (resolvedName == null) resolvedName = playerName;

        switch (type) {
            case "warning":
            // "warning" and "warnings" are handled the same way, as are the completion
            // suggestions.
            case "warnings":
                plugin.getWarnManager().clearWarnings(uuid);
                plugin.getWarnManager().addAuditLog("clear-warnings", resolvedName, executor, null);
                if (plugin.getAlertManager() != null) {
                    plugin.getAlertManager().sendAlert(AlertType.CLEAR_WARNINGS, resolvedName, executor, null);
                }
                cause.audience().sendMessage(Component.text("Cleared all warnings for " + resolvedName, NamedTextColor.GREEN));
                break;

            case "ban":
                // The ban record is cleared and an UNBAN alert is sent, with no reason.
                plugin.getWarnManager().clearBanRecord(uuid);
                plugin.getWarnManager().addAuditLog("clear-ban", resolvedName, executor, null);
                if (plugin.getAlertManager() != null) {
                    plugin.getAlertManager().sendAlert(AlertType.UNBAN, resolvedName, executor, null);
                }
                cause.audience().sendMessage(Component.text("Cleared ban record for " + resolvedName, NamedTextColor.GREEN));
                break;

            default:
                cause.audience().sendMessage(Component.text("Invalid type. Use: warning or ban", NamedTextColor.RED));
                break;
        }
    }

    private void handleRemove(CommandCause cause, String[] args) {
        String type = args[1].toLowerCase();
        String playerName = args[2];
        String executor = getExecutorName(cause);
        
        UUID uuid = plugin.getWarnManager().getUUIDByName(playerName);
        if (uuid == null) {
            Optional<ServerPlayer> onlinePlayer = Sponge.server().player(playerName);
            if (onlinePlayer.isPresent()) uuid = onlinePlayer.get().uniqueId();
        }
        
        if (uuid == null) {
            cause.audience().sendMessage(Component.text("Player not found: " + playerName, NamedTextColor.RED));
            return;
        }

        String resolvedName = plugin.getWarnManager().getPlayerName(uuid);
        if (resolvedName == null) resolvedName = playerName;

        switch (type) {
            case "warning":
            case "warnings":
                if (args.length < 4) {
                    cause.audience().sendMessage(Component.text("Usage: /belrirex remove warning <player> <#>", NamedTextColor.RED));
                    return;
                }
                try {
                    int index = Integer.parseInt(args[3]);
                    // The 1-based number is converted to a 0-based position, and the manager's
                    // boolean result selects the message; the audit entry is written only when
                    // something was removed.
                    boolean removed = plugin.getWarnManager().removeWarning(uuid, index - 1);
                    if (removed) {
                        plugin.getWarnManager().addAuditLog("remove-warning", resolvedName, executor, "Warning #" + index);
                        cause.audience().sendMessage(Component.text("Removed warning #" + index + " from " + resolvedName, NamedTextColor.GREEN));
                    } else {
                        cause.audience().sendMessage(Component.text("Warning #" + index + " not found for " + resolvedName, NamedTextColor.RED));
                    }
                } catch (NumberFormatException e) {
                    cause.audience().sendMessage(Component.text("Invalid warning number.", NamedTextColor.RED));
                }
                break;

            case "ban":
                // Removing a ban logs an audit entry but, unlike clear ban, sends no alert.
                plugin.getWarnManager().unbanPlayer(uuid);
                plugin.getWarnManager().addAuditLog("remove-ban", resolvedName, executor, null);
                cause.audience().sendMessage(Component.text("Removed ban for " + resolvedName, NamedTextColor.GREEN));
                break;

            default:
                cause.audience().sendMessage(Component.text("Invalid type. Use: warning or ban", NamedTextColor.RED));
                break;
        }
    }

    private void sendHelp(CommandCause cause) {
        cause.audience().sendMessage(Component.text("=== BelriRex Commands ===", NamedTextColor.GOLD));
        cause.audience().sendMessage(Component.text("/belrirex reload - Reload configuration", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex whitelist add <player|uuid|ip> <value> [reason] - Add to whitelist", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex whitelist remove <player|uuid|ip> <value> [reason] - Remove from whitelist", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex list - List whitelisted entries", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex check <player|ip> [reason] - Check an IP address", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex kick <player> [reason] - Kick player with IP analysis", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex warn <player> <reason> - Warn a player (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex warnings <player> - View player warnings (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex clearwarnings <player> - Clear all warnings for a player (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex removewarning <player> <#> - Remove a specific warning (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex clear <warning|ban> <player> - Clear all warnings or ban record for a player", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex remove <warning|ban> <player> [#] - Remove a specific warning or ban for a player", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex ban <player> <reason> - Ban a player (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex tempban <player> <duration> <reason> - Temporarily ban a player (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex unban <player> [reason] - Unban a player", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex mute <player> <reason> - Permanently mute a player (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex tempmute <player> <duration> <reason> - Temporarily mute a player (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex unmute <player> - Unmute a player (offline supported)", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex alts <player> - Check for alternate accounts", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex migrate <yaml|mysql> - Migrate data between storage backends", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex purge <warnings|bans|mutes|iplogs|auditlog|inactive|all> <days> - Purge old data", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex stats - View API statistics", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex version - View version information", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex alerts - Toggle staff alerts", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex report <enable|disable> - View report system status", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex health - Check API connectivity and health", NamedTextColor.YELLOW));
        cause.audience().sendMessage(Component.text("/belrirex update [status|check|apply] - Manage auto-updates", NamedTextColor.YELLOW));
    }

    /**
     * Tab completion follows the same single-space split as process, except that a trailing space
     * keeps an empty last token, so the next argument is suggested. Only the subcommand and a few
     * fixed second and third tokens are suggested, and player names are never offered.
     */
    @Override
    public List<CommandCompletion> complete(CommandCause cause, ArgumentReader.Mutable arguments) throws CommandException {
        String rawArgs = arguments.remaining().stripLeading();
        // With input "whitelist " this yields the tokens whitelist and an empty string, length 2,
        // so the add and remove suggestions are offered in full; empty input yields length 0 and
        // every subcommand is suggested.
        String[] args = rawArgs.isEmpty() ? new String[0] : rawArgs.split(" ", -1);

        if (args.length <= 1) {
            String partial = args.length == 1 ? args[0].toLowerCase() : "";
            // Candidates are lowercase and matched by prefix against the lowercased partial token,
            // so "WA" suggests warn and warnings.
            return Arrays.asList("reload", "whitelist", "list", "check", "kick", "warn", "warnings", "clearwarnings", "removewarning", "clear", "remove", "ban", "tempban", "unban", "mute", "tempmute", "unmute", "alts", "migrate", "purge", "alerts", "report", "stats", "version", "health", "trustip", "update")
                    .stream()
                    .filter(s -> s.startsWith(partial))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("update")) {
            return Arrays.asList("status", "check", "apply")
                    .stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
            return Arrays.asList("add", "remove")
                    .stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
            return Arrays.asList("player", "uuid", "ip")
                    .stream()
                    .filter(s -> s.startsWith(args[2].toLowerCase()))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        // Only fixed sample durations are offered; other values are still accepted by
        // parseDuration when the command runs.
        if (args.length == 3 && (args[0].equalsIgnoreCase("tempban") || args[0].equalsIgnoreCase("tempmute"))) {
            return Arrays.asList("1h", "6h", "12h", "1d", "3d", "7d", "14d", "30d")
                    .stream()
                    .filter(s -> s.startsWith(args[2].toLowerCase()))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("remove"))) {
            return Arrays.asList("warning", "ban")
                    .stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("migrate")) {
            return Arrays.asList("yaml", "mysql")
                    .stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("purge")) {
            return Arrays.asList("warnings", "bans", "mutes", "iplogs", "auditlog", "inactive", "all")
                    .stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("trustip")) {
            return Arrays.asList("add", "remove", "list", "clear")
                    .stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .map(CommandCompletion::of)
                    .collect(Collectors.toList());
        }

        // Any other position or subcommand gets no suggestions.
        return new ArrayList<>();
    }

    @Override
    public boolean canExecute(CommandCause cause) {
        // Same node that process checks.
        return cause.hasPermission("belrirex.admin");
    }

    @Override
    public Optional<Component> shortDescription(CommandCause cause) {
        return Optional.of(Component.text("BelriRex administration commands"));
    }

    @Override
    public Optional<Component> extendedDescription(CommandCause cause) {
        // No extended description is supplied; usage gives only the generic subcommand form.
        return Optional.empty();
    }

    @Override
    public Component usage(CommandCause cause) {
        return Component.text("/belrirex <subcommand>");
    }
}
