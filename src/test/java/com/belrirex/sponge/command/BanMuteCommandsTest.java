/*
 * Drives the ban and mute commands through start from CommandTestBase, sent both from the console
 * and as Admin. The tests check what the target sees, the staff alerts, and the refusals on
 * rejoin. A player ban also bars the player's IP, so a second name from that address is refused
 * until the IP itself is unbanned. Ban records are then ended with clear and remove, which
 * warnings confirms as "Banned: No". The mute test covers permanent and timed mutes, invalid
 * durations, and unmuting players who are offline or unknown.
 */
package com.belrirex.sponge.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.sponge.TestServer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ban, tempban, unban (players and IPs), clear/remove ban; mute, tempmute, unmute. */
class BanMuteCommandsTest extends CommandTestBase {

    @Test
    void banTempbanAndUnbanPlayersAndTheirIps(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            // The reason takes the rest of the line, so "griefing spawn" stays whole.
            server.run("as Admin belrirex ban Steve griefing spawn");
            server.await("[Steve kicked] Reason: griefing spawn");
            server.await("[Admin] [BelriRex] Admin banned Steve - griefing spawn");
            server.run("join Steve 192.168.1.20");
            server.await("[Steve refused] This ban is permanent.");
            server.run("join Steve2 192.168.1.20");
            server.await("[Steve2 refused] This IP address is banned from this server.");
            // Text after the IP is accepted; unbanning the IP lets Steve2 in while Steve's own ban
            // still stands.
            server.run("belrirex unban 192.168.1.20 shared house");
            server.await("[Console] IP address 192.168.1.20 has been unbanned.");
            server.run("join Steve2 192.168.1.20");
            assertTrue(server.isOnline("Steve2"));
            server.run("belrirex unban Steve");
            server.await("[Console] Steve has been unbanned.");
            server.run("join Steve 192.168.1.20");
            assertTrue(server.isOnline("Steve"));
            // A second unban reports that Steve is not banned.
            server.run("belrirex unban Steve");
            server.await("[Console] Steve is not banned.");
            server.run("belrirex ban Nobody x");
            // Nobody never joined, so there is no record to ban.
            server.await("[Console] Player not found. They must have joined the server at least once.");

            server.run("belrirex tempban Alex 1x cheating");
            // An unknown unit such as "x" is rejected with the accepted formats.
            server.await("[Console] Invalid duration. Use formats like 1h, 6h, 1d, 7d, 30d");
            server.run("as Admin belrirex tempban Alex 2h cheating");
            server.await("[Alex kicked] Duration: 2h");
            server.run("join Alex 192.168.1.21");
            // Moments after a 2h ban less than 2h remains, which shows as 1h 59m, so seconds are
            // dropped from this display.
            server.await("[Alex refused] This ban expires in: 1h 59m");
            // Steve2 leaves first, so the tempban is applied to an offline player.
            server.run("leave Steve2");
            server.run("belrirex tempban Steve2 30m alt");
            server.await("[Console] Steve2 has been temporarily banned for 30m.");
            server.run("belrirex clear ban Steve2");
            server.await("[Console] Cleared ban record for Steve2");
            server.run("as Admin belrirex remove ban Alex");
            server.await("[Admin] Removed ban for Alex");
            server.run("belrirex warnings Alex");
            server.run("belrirex warnings Steve2");
            // Counted over the whole output: Alex's and Steve2's records must each show no ban.
            assertTrue(server.output().stream().filter(l -> l.equals("[Console] Banned: No")).count() == 2,
                String.join("\n", server.output()));
        }
    }

    @Test
    void muteTempmuteAndUnmute(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir, Map.of())) {
            server.run("belrirex mute Alex rude");
            server.await("[Alex] [BelriRex] You have been permanently muted. Reason: rude");
            server.run("chat Alex hello");
            server.await("[Alex] [BelriRex] You are permanently muted.");
            server.run("belrirex tempmute Steve abc loud");
            // The formats listed for tempmute differ from those for tempban.
            server.await("[Console] Invalid duration. Use formats like 10m, 1h, 6h, 1d");
            server.run("as Admin belrirex tempmute Steve 10m loud");
            server.await("[Steve] [BelriRex] You have been muted for 10m. Reason: loud");
            server.await("[Admin] [BelriRex] Admin temp-muted Steve - loud (Duration: 10m)");
            server.run("chat Steve hi");
            // The pattern accepts 10m or 9m 5Xs, allowing up to ten seconds between the mute and
            // the chat.
            server.awaitLine(l -> l.matches("\\[Steve\\] \\[BelriRex\\] You are muted. Time remaining: (10m|9m 5\\ds)"));

            server.run("belrirex unmute Alex");
            server.await("[Alex] [BelriRex] You have been unmuted.");
            server.run("chat Alex free");
            server.await("[chat] <Alex> free");
            server.run("belrirex unmute Alex");
            server.await("[Console] Alex is not muted.");
            server.run("leave Steve");
            // Steve has left, so unmute must work on an offline player by name.
            server.run("as Admin belrirex unmute Steve");
            server.await("[Admin] Steve has been unmuted.");
            server.run("belrirex unmute Nobody");
            // An unknown name gives "Player not found." rather than "is not muted".
            server.await("[Console] Player not found.");
        }
    }
}
