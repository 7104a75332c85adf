package com.belrirex.sponge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import stubs.server.Host;
import stubs.services.ServicesMain;

/**
 * Boots the plugin from the classpath in the stand-in Sponge server, in a folder of its own, and
 * drives it with console lines (commands, join, chat, as, leave) as the server's console does.
 */
public final class TestServer implements AutoCloseable {

    private static final long TIMEOUT_MS = 10_000;
    /** Typed lines are kept in the transcript with this mark, and never matched by the awaits. */
    private static final String INPUT = "> ";

    private final List<String> transcript = new ArrayList<>();
    private final Host host;

    private TestServer(final Path dir) throws IOException {
        // The host calls add for each printed line, possibly from other threads; hence the lock in
        // add.
        host = new Host(dir, this::add);
        host.loadClasspath();
        host.start();
    }

    /**
     * Writes the bundled config.toml into {@code dir/config/belrirex/} with the overrides applied
     * (dotted key → TOML value as written, e.g. {@code "alerts.enabled" → "true"}), then starts.
     */
    public static TestServer start(final Path dir, final Map<String, String> overrides) throws IOException {
        String config;
        // getResourceAsStream gives null when the resource is missing, and readAllBytes then
        // throws NullPointerException.
        try (InputStream in = TestServer.class.getResourceAsStream("/config.toml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Every key must already exist in the bundled file, or override throws
        // IllegalArgumentException.
        for (final Map.Entry<String, String> e : overrides.entrySet()) {
            config = override(config, e.getKey(), e.getValue());
        }
        final Path file = dir.resolve("config/belrirex/config.toml");
        Files.createDirectories(file.getParent());
        // Overwrites any config.toml already in the folder. A restart through start() resets the
        // config to the bundle plus these overrides, while other files stay.
        Files.writeString(file, config);
        return new TestServer(dir);
    }

    public static TestServer start(final Path dir) throws IOException {
        return start(dir, Map.of());
    }

    /** Starts on the folder as it is, without writing a config. */
    public static TestServer startAsIs(final Path dir) throws IOException {
        return new TestServer(dir);
    }

    /** Starts the stand-in services on a free port with one accepted API key, {@code test-key}. */
    public static ServicesMain keyedServices(final Path data) throws IOException {
        Files.createDirectories(data.resolve("belrirex"));
        // The stats command reports this line's plan and per-minute limit ("pro", 600).
        Files.writeString(data.resolve("belrirex/keys.txt"), "test-key pro 600\n");
        // Port 0 lets the system pick a free port; baseUrl reports it.
        return ServicesMain.start(0, data);
    }

    /** Starts against those services with {@code test-key}, the update check and dashboard reports off; the overrides win. */
    public static TestServer start(final Path dir, final ServicesMain services, final Map<String, String> overrides)
            throws IOException {
        // A JVM-wide property that stays set after this server stops. Later servers in the same
        // JVM use it unless something sets it again.
        System.setProperty("belrirex.api-url", services.baseUrl());
        // TOML string values carry their own quotes.
        final Map<String, String> config = new HashMap<>(Map.of("api-key", "\"test-key\"",
            "auto-update.enabled", "false", "dashboard-tracking", "false"));
        // Applied after the defaults, so an override replaces the key, the update check or the
        // dashboard setting.
        config.putAll(overrides);
        return start(dir, config);
    }

    /** Replaces {@code key = ...} in the table named by the key's prefix (top level without one). */
    static String override(final String toml, final String dotted, final String value) {
        // Splits at the last dot, so "automod.anti-link.action" gives table "[automod.anti-link]"
        // and key "action". "api-key" has no dot and is searched at top level.
        final int dot = dotted.lastIndexOf('.');
        final String table = dot < 0 ? null : "[" + dotted.substring(0, dot) + "]";
        final String key = dotted.substring(dot + 1);
        // Matches the key bare or quoted, with any indentation. The whole line is replaced,
        // including any trailing comment.
        final Pattern line = Pattern.compile("\\s*\"?" + Pattern.quote(key) + "\"?\\s*=.*");
        // A limit of -1 keeps trailing empty strings, so the join below restores a final newline.
        final String[] lines = toml.split("\n", -1);
        // A top-level key is searched from the first line, and the search ends at the first table
        // header.
        boolean inTable = table == null;
        for (int i = 0; i < lines.length; i++) {
            // Trailing comments are cut before the header test, so "[reports] # note" still equals
            // "[reports]".
            final String l = lines[i].replaceFirst("#.*", "").strip();
            if (l.startsWith("[")) {
                // Only the exact header opens the table. Any later header, including a "[[...]]"
                // array table, ends the search.
                if (!inTable && l.equals(table)) {
                    inTable = true;
                    continue;
                }
                if (inTable) {
                    break;
                }
            }
            if (inTable && line.matcher(lines[i]).matches()) {
                // Only the first matching line in the table is replaced. It is written back
                // unindented as "key = value".
                lines[i] = key + " = " + value;
                return String.join("\n", lines);
            }
        }
        // Also reached when the key sits in a different table than the dotted prefix names.
        throw new IllegalArgumentException("config.toml has no key " + dotted);
    }

    private void add(final String line) {
        synchronized (transcript) {
            transcript.add(line);
            transcript.notifyAll();
        }
    }

    /** Runs a console line: a command, or join/chat/as/leave/tab. */
    public TestServer run(final String consoleLine) {
        // Recorded before handling, so the typed line precedes the output it causes.
        add(INPUT + consoleLine);
        host.handle(consoleLine);
        return this;
    }

    /** Every line printed so far (since the last clear), typed lines left out. */
    public List<String> output() {
        synchronized (transcript) {
            // toList gives an unmodifiable snapshot taken under the lock.
            return transcript.stream().filter(l -> !l.startsWith(INPUT)).toList();
        }
    }

    public String await(final String substring) {
        return awaitLine(l -> l.contains(substring), "a line containing \"" + substring + "\"");
    }

    public String awaitLine(final Predicate<String> test) {
        return awaitLine(test, "a matching line");
    }

    /** Waits up to 10 s for a printed line that passes; fails with the transcript otherwise. */
    private String awaitLine(final Predicate<String> test, final String what) {
        final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (transcript) {
            while (true) {
                // Scans from the start of the transcript on every pass, so a line printed before
                // this call (since the last clear) also satisfies the await. Clear first to wait
                // only for new output.
                for (final String l : transcript) {
                    if (!l.startsWith(INPUT) && test.test(l)) {
                        return l;
                    }
                }
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return fail("Not seen within " + TIMEOUT_MS / 1000 + " s: " + what + "\n" + String.join("\n", transcript));
                }
                try {
                    transcript.wait(left);
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag before failing the test.
                    Thread.currentThread().interrupt();
                    return fail("Interrupted");
                }
            }
        }
    }

    public void clear() {
        synchronized (transcript) {
            // Earlier lines can then no longer satisfy an await or appear in output().
            transcript.clear();
        }
    }

    public boolean isOnline(final String name) {
        return host.player(name).isPresent();
    }

    /** Stops the server (StoppingEngineEvent, then the scheduler); safe to call twice. */
    @Override
    public void close() {
        host.stop();
    }
}
