package com.belrirex.sponge.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.sponge.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** help, reload, whitelist, alts, purge, trustip, alerts, report enable/disable, tab completion, and the IP masking of check. */
class AdminCommandsTest extends CommandTestBase {

    /**
     * Asserts the text is there, so a changed bundled default fails the test instead of silently
     * editing nothing.
     */
    private static void edit(final Path file, final String from, final String to) throws Exception {
        final String text = Files.readString(file);
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void helpReportStateAndReloadOfConfigAndWhitelist(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            server.run("belrirex");
            server.await("[Console] === BelriRex Commands ===");
            // An unknown subcommand shows the help lines to a permitted sender.
            server.run("as Admin pc nonsense");
            server.await("[Admin] /belrirex alts <player> - Check for alternate accounts");
            server.run("as Steve belrirex");
            server.await("[Steve] You do not have permission to use this command.");

            server.run("belrirex report enable");
            server.await("[Console] Player reports are already enabled.");
            // Disable is refused while the config says enabled. Only a config edit plus reload
            // changes it.
            server.run("as Admin belrirex report disable");
            server.await("[Admin] Player reports are configured as enabled in config.toml. Please update the config and reload.");
            server.run("belrirex report");
            server.await("[Console] Usage: /belrirex report <enable|disable>");

            final Path config = dir.resolve("config/belrirex");
            // Relies on the bundled layout: the header directly followed by "enabled = true".
            edit(config.resolve("config.toml"), "[reports]\nenabled = true", "[reports]\nenabled = false");
            edit(config.resolve("whitelist.toml"), "whitelisted-players = []", "whitelisted-players = [\"bob\"]");
            server.run("as Admin belrirex reload");
            server.await("[Admin] BelriRex configuration reloaded!");
            server.run("belrirex report disable");
            server.await("[Console] Player reports are already disabled.");
            server.run("belrirex list");
            server.await("[Console]   - bob");
        }
    }

    @Test
    void whitelistAddRemoveAndList(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            // Names are stored lower-case, as the "- carl" line shows.
            server.run("belrirex whitelist add player Carl trusted");
            server.await("[Console] Added player Carl to whitelist.");
            server.run("as Admin belrirex whitelist add uuid " + uuid("Carl"));
            server.run("as Admin belrirex whitelist add ip 10.0.0.9");
            // "1234" is no UUID, so nothing is added.
            server.run("belrirex whitelist add uuid 1234");
            server.await("[Console] Invalid UUID format.");
            server.run("belrirex whitelist add player");
            server.await("[Console] Usage: /belrirex whitelist <add|remove> <player|uuid|ip> <value> [reason]");
            server.run("as Admin belrirex list");
            server.await("[Admin]   - carl");
            server.await("[Admin]   - " + uuid("Carl"));
            server.await("[Admin]   - 10.0.0.9");

            // Removal accepts the lower-case name.
            server.run("belrirex whitelist remove player carl");
            server.run("belrirex whitelist remove uuid " + uuid("Carl"));
            server.run("as Admin belrirex whitelist remove ip 10.0.0.9");
            server.await("[Admin] Removed IP 10.0.0.9 from whitelist.");
            server.clear();
            server.run("belrirex list");
            // Each of the three lists prints "None" when empty.
            assertTrue(server.output().stream().filter(l -> l.equals("[Console]   None")).count() == 3,
                String.join("\n", server.output()));

            // A whitelist.toml that no longer parses is not overwritten by the next change.
            final Path file = dir.resolve("config/belrirex/whitelist.toml");
            // The array's closing bracket is missing, so the file no longer parses.
            final String broken = "whitelisted-players = [\"bob\"\n";
            Files.writeString(file, broken);
            server.run("belrirex reload").run("belrirex whitelist add player Dan");
            // The file is left as written after the failed reload and the add of Dan.
            assertTrue(Files.readString(file).equals(broken), Files.readString(file));
            Files.writeString(file, "whitelisted-players = [\"bob\"]\n");
            // Once fixed, a reload reads bob again.
            server.run("belrirex reload").run("belrirex list");
            server.await("[Console]   - bob");
        }
    }

    @Test
    void altsShareAnIp(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            server.run("join Steve2 192.168.1.20");
            server.run("leave Steve2");
            server.run("belrirex alts Steve");
            server.await("[Console] - Steve2 (1 shared IP(s))");
            server.run("as Admin belrirex alts Alex");
            server.await("[Admin] No alts found.");
            server.run("belrirex alts Nobody");
            server.await("[Console] Player not found.");
        }
    }

    @Test
    void purgeDropsOnlyOldRecords(@TempDir final Path dir) throws Exception {
        // The player-names table maps the lower-case name "old" to this UUID.
        final String old = "players.00000000-0000-0000-0000-00000000000a";
        // Timestamps of 1000 ms after the epoch are far older than 30 days. The ban and mute
        // expired at 2000.
        storage(dir, "[" + old + "]\nname = \"Old\"\nip-history = [\"10.1.1.1\", \"10.1.1.2\"]\nlast-seen = 1000\n"
            + "[[" + old + ".warnings]]\nreason = \"ancient\"\nissuer = \"Console\"\ntimestamp = 1000\n"
            + "[" + old + ".ban]\nbanned = true\nreasons = [\"x\"]\ntimestamp = 1000\nexpires = 2000\n"
            + "[" + old + ".mute]\nmuted = true\nreason = \"x\"\nissuer = \"Console\"\ntimestamp = 1000\nexpires = 2000\n"
            + "[[audit-log]]\naction = \"ban\"\ntarget = \"Old\"\nexecutor = \"Console\"\ntimestamp = 1000\n"
            + "[player-names]\nold = \"00000000-0000-0000-0000-00000000000a\"\n");
        try (TestServer server = start(dir, Map.of())) {
            server.run("belrirex warn Steve recent");
            server.run("as Admin belrirex purge warnings 30");
            // Only Old's warning is that old. Steve's recent one is checked later to still be
            // there.
            server.await("[Admin] Purged 1 warnings older than 30 days.");
            // A player whose warnings were all purged can be warned again.
            server.run("belrirex warn Old fresh");
            server.await("[Console] Warned Old (1/3) - fresh");
            server.run("belrirex purge bans 30");
            server.await("[Console] Purged 1 expired bans older than 30 days.");
            server.run("belrirex purge mutes 30");
            server.await("[Console] Purged 1 expired mutes older than 30 days.");
            server.run("belrirex purge auditlog 30");
            server.await("[Console] Purged 1 audit log entries older than 30 days.");
            server.run("belrirex purge iplogs 30");
            // Both of Old's IP history entries.
            server.await("[Console] Purged 2 IP history entries older than 30 days.");
            server.run("belrirex purge inactive 30");
            // Old's last-seen of 1000 makes the record inactive.
            server.await("[Console] Purged 1 inactive player records.");
            server.run("belrirex purge all 1");
            // Nothing older than one day remains, and Steve's fresh records survive.
            server.await("[Console] Purge complete: 0 warnings, 0 bans, 0 mutes, 0 IP logs, 0 audit entries, 0 inactive players.");
            server.run("belrirex warnings Steve");
            server.await("[Console]   Reason: recent");
            // Zero days is rejected.
            server.run("belrirex purge warnings 0");
            server.await("[Console] Invalid number of days.");
            server.run("belrirex purge everything 3");
            server.await("[Console] Unknown purge type.");
        }
    }

    @Test
    void trustedIpsAreAddedListedRemovedAndCleared(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            server.run("belrirex trustip add Steve 1.2.3.4");
            server.run("as Admin belrirex trustip add Steve 5.6.7.8");
            server.await("[Admin] Added trusted IP 5.6.7.8 for Steve");
            server.run("belrirex trustip list Steve");
            server.await("[Console] 1. 1.2.3.4");
            server.await("[Console] 2. 5.6.7.8");
            server.run("belrirex trustip remove Steve 1.2.3.4");
            server.clear();
            server.run("belrirex trustip list Steve");
            server.await("[Console] 1. 5.6.7.8");
            server.run("belrirex trustip clear Steve");
            server.run("belrirex trustip list Steve");
            server.await("[Console] Steve has no trusted IPs.");
            server.run("belrirex trustip add Steve");
            // The usage line names "/pc".
            server.await("[Console] Usage: /pc trustip add <player> <ip>");
            server.run("belrirex trustip add Nobody 1.1.1.1");
            server.await("[Console] Player not found: Nobody");
        }
    }

    @Test
    void alertsReachPermittedPlayersWhoDidNotToggleThemOff(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            // Mod holds belrirex.admin only. The check below shows that alone brings no staff
            // alerts.
            server.run("join Mod 192.168.1.6 belrirex.admin");
            server.run("belrirex warn Alex one");
            server.await("[Admin] [BelriRex] Console warned Alex - one");
            server.run("as Admin belrirex alerts");
            server.await("[Admin] Staff alerts have been disabled.");
            // Admin has alerts off at this point, so no alert for this mute should reach Admin.
            server.run("belrirex mute Alex two");
            server.run("as Admin belrirex alerts");
            server.await("[Admin] Staff alerts have been enabled.");
            server.run("belrirex unmute Alex");
            server.await("[Admin] [BelriRex] Console unmuted Alex");
            // No clear was made, so this covers every line of the test.
            assertFalse(server.output().stream().anyMatch(l -> l.startsWith("[Mod] [BelriRex]") || l.contains("muted Alex - two")),
                String.join("\n", server.output()));
            server.run("belrirex alerts");
            // Only players can toggle; the console is refused.
            server.await("[Console] This command can only be used by players.");
        }
    }

    @Test
    void tabCompletesSubcommandsAndTheirFixedArguments(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            server.run("tab belrirex wa");
            server.await("[Console] Completions: warn, warnings");
            // The trailing space asks for the next argument.
            server.run("tab belrirex whitelist ");
            server.await("[Console] Completions: add, remove");
            server.run("tab belrirex whitelist add p");
            server.await("[Console] Completions: player");
            server.run("tab belrirex tempban Steve ");
            // Fixed durations, in this order.
            server.await("[Console] Completions: 1h, 6h, 12h, 1d, 3d, 7d, 14d, 30d");
            server.run("tab belrirex purge i");
            // The prefix "i" matches two purge types.
            server.await("[Console] Completions: iplogs, inactive");
        }
    }

    @Test
    void checkMasksIpsForStaffWithoutTheFullIpPermission(@TempDir final Path dir) throws Exception {
        // The bundled mask-format is "last-octet", as the edit below requires.
        try (TestServer server = start(dir, Map.of("ip-masking.enabled", "true"))) {
            server.run("join Full 192.168.1.6 belrirex.admin belrirex.ip.full");
            server.run("as Admin belrirex check Steve");
            server.await("[Admin] IP Address: 192.168.1.*");
            server.run("as Full belrirex check Steve");
            server.await("[Full] IP Address: 192.168.1.20");
            server.run("belrirex check Steve");
            // The console always sees the full IP.
            server.await("[Console] IP Address: 192.168.1.20");
            edit(dir.resolve("config/belrirex/config.toml"), "mask-format = \"last-octet\"", "mask-format = \"full-mask\"");
            server.run("belrirex reload");
            server.run("as Admin belrirex check Alex");
            server.await("[Admin] IP Address: *.*.*.*");
            // Kick output is masked as well.
            server.run("as Admin belrirex kick Alex");
            server.await("[Admin] IP: *.*.*.*");
            assertFalse(server.output().stream().anyMatch(l -> l.startsWith("[Admin]") && l.contains("192.168.1.2")),
                String.join("\n", server.output()));
        }
    }
}
