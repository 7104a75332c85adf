/*
 * Checks chat under mutes on a server started without the API services and with auto-update off.
 * Steve is muted for good while Alex's chat still reaches the server, then he is muted for 30
 * minutes and finally unmuted.
 */
package com.belrirex.sponge.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belrirex.sponge.TestServer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat, first half: muted players are silenced, with the time left of a timed mute. */
class ChatListenerTest {

    @BeforeAll
    static void services() {
        // The property must be set before any server starts in this class, so it is set once here.
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
    }

    @Test
    void mutedPlayersAreSilencedWithTheTimeLeft(@TempDir final Path dir) throws Exception {
        try (TestServer server = TestServer.start(dir, Map.of("auto-update.enabled", "false"))) {
            server.run("join Steve 192.168.1.20").run("join Alex 192.168.1.21");
            server.run("belrirex mute Steve noisy").run("chat Steve hello").run("chat Alex hi");
            server.await("[Steve] [BelriRex] You are permanently muted.");
            server.await("[chat] <Alex> hi");
            // The timed mute takes the place of the permanent one. Seconds may tick by before the
            // chat line, so 29m 5Xs is accepted as well as 30m.
            server.run("belrirex tempmute Steve 30m noisy").run("chat Steve hello again");
            server.awaitLine(l -> l.matches("\\[Steve] \\[BelriRex] You are muted\\. Time remaining: (30m|29m 5\\ds)"));
            // No chat from Steve was broadcast under either mute.
            assertFalse(server.output().stream().anyMatch(l -> l.startsWith("[chat] <Steve>")));
            server.run("belrirex unmute Steve").run("chat Steve free");
            // After unmute, Steve's next message goes through as normal chat.
            server.await("[chat] <Steve> free");
        }
    }
}
