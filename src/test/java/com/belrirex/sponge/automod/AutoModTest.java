/*
 * Starts a server with every AutoMod check on, example.com whitelisted and the blocked word darn,
 * and joins an Admin holding belrirex.alerts. Each chat outcome is read from that Admin's alert
 * line or from the chat line itself. The first test sends messages that more than one check could
 * catch, which pins down the order the checks run in, then tests the spam window and duplicate
 * counts. The second gives each check a different action and follows its effect on the player; the
 * third lets warnings reach the auto-action threshold with kick-on-warn off.
 */
package com.belrirex.sponge.automod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.sponge.TestServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat, second half: AutoMod checks, their order, and their actions, each with an alert to staff. */
class AutoModTest {

    @BeforeAll
    static void services() {
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
    }

    /** Every check on, with a whitelisted link domain and one blocked word; extra keys override. */
    private static TestServer start(final Path dir, final String... extra) throws Exception {
        // Values are raw TOML, so strings and arrays carry their own quotes and brackets.
        final Map<String, String> config = new HashMap<>(Map.of("auto-update.enabled", "false", "automod.enabled", "true",
                "automod.anti-link.whitelisted-domains", "[\"example.com\"]", "automod.anti-swear.enabled", "true",
                "automod.anti-swear.blocked-words", "[\"darn\"]", "automod.anti-caps.enabled", "true",
                "automod.anti-flood.enabled", "true", "automod.anti-unicode.enabled", "true"));
        // extra is read as key and value pairs put over the defaults; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2) {
            config.put(extra[i], extra[i + 1]);
        }
        final TestServer server = TestServer.start(dir, config);
        // Admin joins before any test player, so every alert reaches the one recipient verdict
        // reads.
        server.run("join Admin 192.168.1.5 belrirex.alerts");
        return server;
    }

    /** Which check stopped the message ("link", "spam", ...), or "allowed" when it reached chat. */
    private static String verdict(final TestServer server, final String player, final String message) {
        // Clearing first limits the scan to lines from this one message; otherwise an earlier
        // alert would be read as this verdict.
        server.clear();
        server.run("chat " + player + " " + message);
        final String alert = "[Admin] [BelriRex] AutoMod blocked ";
        for (final String line : server.output()) {
            if (line.startsWith(alert)) {
                // The first word after the prefix is taken as the check name.
                return line.substring(alert.length()).split(" ")[0];
            }
            if (line.equals("[chat] <" + player + "> " + message)) {
                return "allowed";
            }
        }
        // Neither line was seen; no expected value matches this, so the assertion fails.
        return "nothing";
    }

    @Test
    void everyCheckRunsInItsOrder(@TempDir final Path dir) throws Exception {
        try (TestServer server = start(dir)) {
            // Eve and Fay send only the spam cases below, so Steve's messages are not in their
            // counts.
            server.run("join Steve 192.168.1.20").run("join Eve 192.168.1.21").run("join Fay 192.168.1.22");
            final Map<String, String> cases = new LinkedHashMap<>();
            cases.put("hello there", "allowed");
            cases.put("see example.com/rules", "allowed");
            cases.put("visit www.shop.net", "link");
            // Both the blocked word and the link match, and link is expected, so the link check
            // runs before the swear check.
            cases.put("darn www.shop.net", "link");
            cases.put("join play.fun.zz now", "advertising");
            // An IP with a port counts as advertising.
            cases.put("MY IP 10.20.30.40:25565", "advertising");
            cases.put("darn it", "swear");
            // "darned" passes, so the blocked word must match as a whole word, not a substring.
            cases.put("darned", "allowed");
            // Upper case still matches the lower-case blocked word.
            cases.put("DARN IT", "swear");
            cases.put("STOP THAT", "caps");
            // The short all-caps "OK" passes, so the caps check needs a longer message.
            cases.put("OK", "allowed");
            // This could be caught as caps or as flood; caps is expected, so caps runs before
            // flood.
            cases.put("NOOOOOOO", "caps");
            cases.put("nooooooo", "flood");
            // Repeated accented letters give flood, not unicode, so flood runs first.
            cases.put("\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9", "flood");
            cases.put("\u65e5\u672c\u8a9e\u3067\u3059", "unicode");
            // Combining marks after z trigger unicode even in mostly plain text.
            cases.put("hello there z\u0300\u0301\u0302", "unicode");
            // The message is the assertion's label, so a failure names its case.
            cases.forEach((message, expected) -> assertEquals(expected, verdict(server, "Steve", message), message));

            // Spam: five allowed messages in the window flag the sixth; three duplicates flag the fourth.
            for (final String message : new String[] {"one", "two", "three", "four", "five"}) {
                assertEquals("allowed", verdict(server, "Eve", message));
            }
            assertEquals("spam", verdict(server, "Eve", "six"));
            for (int i = 0; i < 3; i++) {
                assertEquals("allowed", verdict(server, "Fay", "gg"));
            }
            // "GG " counts as a fourth "gg", so duplicates are compared without case or trailing
            // space.
            assertEquals("spam", verdict(server, "Fay", "GG "));
        }
    }

    @Test
    void eachActionIsAppliedWithAnAlert(@TempDir final Path dir) throws Exception {
        // "SHOUT" is a harmless mistake: an unknown action blocks.
        try (TestServer server = start(dir, "automod.anti-link.action", "\"WARN\"", "automod.anti-swear.action", "\"KICK\"",
                "automod.anti-caps.action", "\"MUTE\"", "automod.anti-flood.action", "\"TEMPMUTE\"",
                "automod.anti-unicode.action", "\"SHOUT\"")) {
            server.run("join Steve 192.168.1.20").run("join Alex 192.168.1.21").run("join Bob 192.168.1.22");
            server.run("join Carl 192.168.1.23").run("join Dan 192.168.1.24");

            assertEquals("link", verdict(server, "Steve", "www.shop.net"));
            server.await("[Steve] [BelriRex] Your message was blocked by AutoMod. This has been recorded as a warning.");
            assertTrue(server.isOnline("Steve"));
            assertEquals("link", verdict(server, "Steve", "www.shop.net"));
            // The second WARN kicks Steve and shows the count against a limit of 3.
            server.await("[Steve kicked] [WARNING 2/3]");
            server.await("[Steve kicked] 1 more warning will result in a ban.");
            // Steve rejoins because the kick took him offline.
            server.run("join Steve 192.168.1.20");
            assertEquals("link", verdict(server, "Steve", "www.shop.net"));
            server.await("[Steve kicked] You have been banned for receiving 3 warnings.");
            server.run("join Steve 192.168.1.20");
            // The ban from the third warning refuses the rejoin and names the AutoMod violation.
            server.await("[Steve refused] - AutoMod violation: Link Blocked");

            assertEquals("swear", verdict(server, "Alex", "darn"));
            server.await("[Alex kicked] Kicked by AutoMod");

            assertEquals("caps", verdict(server, "Bob", "STOP THAT"));
            server.await("[Bob] [BelriRex] You have been muted by AutoMod.");
            // run returns the server, so await chains onto it.
            server.run("chat Bob sorry").await("[Bob] [BelriRex] You are permanently muted.");

            assertEquals("flood", verdict(server, "Carl", "sooooooo"));
            server.await("[Carl] [BelriRex] You have been temporarily muted by AutoMod for 10m.");
            server.run("chat Carl sorry").await("[Carl] [BelriRex] You are muted. Time remaining: ");

            assertEquals("unicode", verdict(server, "Dan", "\u65e5\u672c\u8a9e"));
            server.await("[Dan] [BelriRex] Your message was blocked by AutoMod.");
            // The unknown action only blocked: Dan's next message reaches chat.
            assertEquals("allowed", verdict(server, "Dan", "sorry"));
            // verdict cleared the output before "sorry", so this checks only that message's lines.
            assertFalse(server.output().stream().anyMatch(l -> l.contains("muted")));
        }
    }

    @Test
    void autoKickAfterTheThresholdWhenTheAutoActionIsKick(@TempDir final Path dir) throws Exception {
        // Warnings trigger the KICK auto-action, and kick-on-warn is off so earlier warnings do
        // not kick.
        try (TestServer server = start(dir, "automod.anti-link.action", "\"WARN\"", "warnings.auto-action.action", "\"KICK\"",
                "warnings.kick-on-warn.enabled", "false")) {
            server.run("join Steve 192.168.1.20");
            verdict(server, "Steve", "www.shop.net");
            verdict(server, "Steve", "www.shop.net");
            assertTrue(server.isOnline("Steve"), "no kick-on-warn when it is off");
            verdict(server, "Steve", "www.shop.net");
            // The third warning reaches the threshold and the auto-action kicks.
            server.await("[Steve kicked] You have reached 3 warnings.");
            server.run("join Steve 192.168.1.20");
            assertTrue(server.isOnline("Steve"), "a kick is no ban");
        }
    }
}
