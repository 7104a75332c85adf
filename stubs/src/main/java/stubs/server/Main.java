/* Stand-in Sponge server (not Sponge's code): its command-line entry point. */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Runs the stand-in server in the current folder: loads {@code mods/*.jar}, then reads console
 * lines from stdin until {@code stop} or the end of input.
 */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) throws IOException {
        final Host host = new Host(Path.of(""), System.out::println);
        host.loadMods();
        host.start();
        // Piped input is echoed so the transcript shows what was typed.
        final boolean echo = System.console() == null;
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (echo) {
                System.out.println("> " + line);
            }
            if (!host.handle(line)) {
                break;
            }
        }
        host.stop();
        System.exit(0);
    }
}
