/*
 * Drives warn and the commands that read or remove warnings, checking the exact lines printed to
 * the console, to staff and to the player. Each test starts a server from the base class, with
 * Admin, Steve and Alex online, and applies its own config overrides. These cover the default
 * kick-then-ban run, removal and clearing in both command spellings, escalation tiers over a
 * seeded expired warning, and a kick auto-action. The awaited text is the contract, so changing a
 * message means changing these lines.
 */
package com.belrirex.sponge.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.sponge.TestServer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** warn (auto-action, kick-on-warn, escalation tiers), warnings and the ways to take warnings off. */
class WarningCommandsTest extends CommandTestBase {

    @Test
    void warnKicksOnTheFinalWarningAndBansAtTheThreshold(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            server.run("belrirex warn Steve spam");
            server.await("[Console] Warned Steve (1/3) - spam");
            // The default threshold shows as 3 in "1/3", so one warning leaves 2 before a ban.
            server.await("[Steve] You have 2 warnings remaining before a ban.");
            server.await("[Admin] [BelriRex] Console warned Steve - spam");
            server.run("as Admin belrirex warn Steve caps lock");
            // The second warning is one short of the threshold, so it counts as the final warning
            // and kick-on-warn disconnects Steve.
            server.await("[Steve kicked] FINAL WARNING!");
            server.run("as Admin belrirex warn Steve third");
            server.await("[Admin] Steve has been automatically banned for receiving 3 warnings.");
            // The auto-ban refuses Steve on rejoin and lists the stored reasons, so the second
            // warning's reason appears.
            server.run("join Steve 192.168.1.20");
            server.await("[Steve refused] - caps lock");

            // Only players who have joined are known, so a name never seen gets this reply.
            server.run("belrirex warn Nobody spam");
            server.await("[Console] Player not found. They must have joined the server at least once.");
            // A warning needs a reason, so the bare name only prints usage.
            server.run("belrirex warn Steve");
            server.await("[Console] Usage: /belrirex warn <player> <reason>");
            server.run("as Admin belrirex warnings Steve");
            server.await("[Admin] Total Warnings: 3");
            server.await("[Admin] Banned: Yes");
            server.await("[Admin]   Reason: third");
        }
    }

    @Test
    void warningsAreRemovedOneByOneOrCleared(@TempDir final Path dir) throws Exception {
        // With both kick-on-warn and the auto-action off, four warnings can pile up while Alex
        // stays online and unbanned.
        try (TestServer server = start(dir, Map.of("warnings.kick-on-warn.enabled", "false",
                "warnings.auto-action.enabled", "false"))) {
            for (final String reason : new String[] {"a", "b", "c", "d"}) {
                server.run("belrirex warn Alex " + reason);
            }
            // Warning numbers start at 1. With 4 warnings, 9 is out of range and the reply gives
            // the count.
            server.run("belrirex removewarning Alex 9");
            server.await("[Console] Invalid warning number. Alex has 4 warning(s).");
            server.run("belrirex removewarning Alex x");
            server.await("[Console] Invalid warning number. Must be a number.");
            // Removing #1 drops reason a, leaving b, c and d, which are renumbered from 1.
            server.run("as Admin belrirex removewarning Alex 1");
            server.await("[Admin]   Reason: a");
            server.await("[Admin] Remaining warnings: 3");
            // The two-word form fails on #5 because only three warnings remain. Its #1 is now b,
            // so after it only c and d are left.
            server.run("belrirex remove warning Alex 5");
            server.await("[Console] Warning #5 not found for Alex");
            server.run("belrirex remove warning Alex 1");
            server.await("[Console] Removed warning #1 from Alex");
            // Dropping earlier output means the absence check below is judged on this listing
            // alone.
            server.clear();
            server.run("belrirex warnings Alex");
            assertFalse(server.output().contains("[Console]   Reason: b"), String.join("\n", server.output()));
            server.await("[Console]   Reason: c");
            server.run("belrirex clearwarnings Alex");
            // Only c and d remain, so 2 are cleared, and the second call finds none to clear.
            server.await("[Console] Cleared 2 warning(s) for Alex.");
            server.run("belrirex clearwarnings Alex");
            server.await("[Console] Alex has no warnings to clear.");

            server.run("belrirex warn Alex e");
            // This spelling clears every warning and replies without a count.
            server.run("as Admin belrirex clear warning Alex");
            server.await("[Admin] Cleared all warnings for Alex");
            server.run("belrirex warnings Alex");
            server.await("[Console] Total Warnings: 0");
            server.run("belrirex clear warning Nobody");
            // Unlike warn, this spelling names the unknown player in its reply.
            server.await("[Console] Player not found: Nobody");
        }
    }

    /** The last listed tier at or below the active count wins; expired warnings do not count. */
    @Test
    void escalationPicksTheLastMatchingTierOfActiveWarnings(@TempDir final Path dir) throws Exception {
        // Seeds one warning with timestamp 1000, far older than the one-day expiry set below. It
        // stays stored but is not active.
        storage(dir, "[[players." + uuid("Steve") + ".warnings]]\nreason = \"old\"\nissuer = \"Console\"\ntimestamp = 1000\n");
        // The tiers are listed as counts 1, 3, 2. At three active warnings both KICK (3) and
        // TEMPMUTE (2) match, and the later-listed TEMPMUTE is applied, so Steve stays online.
        try (TestServer server = start(dir, Map.of("warnings.expiry.duration", "\"1d\"",
                "warnings.escalation.enabled", "true",
                "warnings.escalation.tiers", "[{count = 1, action = \"WARN\"}, {count = 3, action = \"KICK\"},"
                    + " {count = 2, action = \"TEMPMUTE\", duration = \"10m\"}]"))) {
            server.run("belrirex warn Steve a");
            // The seeded warning has expired, so this is active warning 1 and the WARN tier
            // matches.
            server.await("[Steve] [WARNING 1]");
            server.run("belrirex warn Steve b");
            // Two active warnings match the count-1 and count-2 tiers, and the later one, the 10m
            // TEMPMUTE, is applied.
            server.await("[Console] Steve has been temp-muted for 10m (escalation: 2 warnings)");
            server.run("belrirex warn Steve c");
            server.await("[Console] Steve has been temp-muted for 10m (escalation: 3 warnings)");
            assertTrue(server.isOnline("Steve"));
            server.run("chat Steve hi");
            // A few seconds can pass between the mute and the chat line, so the regex allows
            // either 10m or 9m 5Xs.
            server.awaitLine(l -> l.matches("\\[Steve\\] \\[BelriRex\\] You are muted. Time remaining: (10m|9m 5\\ds)"));
        }
    }

    @Test
    void aKickAutoActionRepeatsAtAndAboveTheThreshold(@TempDir final Path dir) throws Exception {
        // KICK at threshold 2 with kick-on-warn off, so every kick here comes from the
        // auto-action.
        try (TestServer server = start(dir, Map.of("warnings.auto-action.action", "\"KICK\"",
                "warnings.auto-action.threshold", "2", "warnings.kick-on-warn.enabled", "false"))) {
            server.run("belrirex warn Alex a");
            // At threshold 2, one warning leaves 1 before a kick.
            server.await("[Alex] You have 1 warning remaining before a kick.");
            server.run("belrirex warn Alex b");
            server.await("[Alex kicked] [AUTO-KICKED]");
            // Alex rejoins. A third warning, above the threshold, kicks him again and gives the
            // newest reason.
            server.run("join Alex 192.168.1.21");
            server.run("belrirex warn Alex c");
            server.await("[Alex kicked] Latest reason: c");
        }
    }
}
