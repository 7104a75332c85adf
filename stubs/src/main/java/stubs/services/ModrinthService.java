/* Stand-in web service (not Modrinth's): the project version listing of the Modrinth API v2, served from a folder of jars. */
package stubs.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Lists the versions of project {@code belrirex} from {@code <dataDir>/modrinth/belrirex-sponge-<version>.jar}
 * (changelog from {@code belrirex-sponge-<version>.txt} beside it), newest first, and serves the jars at
 * {@code /modrinth/files/<name>}. Size and SHA-1 are computed from each jar on every request.
 */
public final class ModrinthService {

    private static final Pattern JAR = Pattern.compile("belrirex-sponge-(\\d[\\w.+-]*)\\.jar");

    private ModrinthService() {
    }

    public static void register(final HttpServer server, final Path dataDir) {
        final Path folder = dataDir.resolve("modrinth");
        server.createContext("/v2/project/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestURI().getPath().equals("/v2/project/belrirex/version")) {
                    ServicesMain.send(exchange, 404, "{\"error\":\"not_found\",\"description\":\"the requested route does not exist\"}");
                    return;
                }
                final String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                final JsonArray versions = new JsonArray();
                for (final Path jar : jars(folder)) {
                    versions.add(version(jar, base));
                }
                // On Modrinth the query filters by loaders and game_versions; here it is only
                // printed, and every jar is listed whatever the query asks for.
                System.out.println("[modrinth] " + exchange.getRequestURI().getQuery() + " -> " + versions.size() + " version(s)");
                ServicesMain.send(exchange, 200, versions.toString());
            }
        });
        server.createContext("/modrinth/files/", exchange -> {
            try (exchange) {
                final String name = exchange.getRequestURI().getPath().substring("/modrinth/files/".length());
                final Path jar = folder.resolve(name);
                if (!JAR.matcher(name).matches() || !Files.isRegularFile(jar)) {
                    ServicesMain.send(exchange, 404, "{\"error\":\"not_found\"}");
                    return;
                }
                final byte[] bytes = Files.readAllBytes(jar);
                exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
    }

    /** The jars of the folder, newest version first. */
    private static List<Path> jars(final Path folder) throws IOException {
        final List<Path> jars = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.filter(f -> JAR.matcher(f.getFileName().toString()).matches()).forEach(jars::add);
            }
        }
        jars.sort((a, b) -> compareVersions(versionOf(b), versionOf(a)));
        return jars;
    }

    private static JsonObject version(final Path jar, final String base) throws IOException {
        final String name = jar.getFileName().toString();
        final String number = versionOf(jar);
        final byte[] bytes = Files.readAllBytes(jar);
        final Path changelog = jar.resolveSibling("belrirex-sponge-" + number + ".txt");
        final JsonObject hashes = new JsonObject();
        // Only SHA-1 is given, whereas Modrinth lists sha512 as well.
        hashes.addProperty("sha1", sha1(bytes));
        final JsonObject file = new JsonObject();
        file.addProperty("url", base + "/modrinth/files/" + name);
        file.addProperty("filename", name);
        file.addProperty("primary", true);
        file.addProperty("size", bytes.length);
        file.add("hashes", hashes);
        final JsonArray files = new JsonArray();
        files.add(file);
        final JsonObject version = new JsonObject();
        // The id is the version number, whereas Modrinth issues a separate base62 id; fields such
        // as loaders, game_versions and version_type are not set at all.
        version.addProperty("id", number);
        version.addProperty("project_id", "belrirex");
        version.addProperty("name", "BelriRex " + number);
        version.addProperty("version_number", number);
        version.addProperty("changelog", Files.isRegularFile(changelog) ? Files.readString(changelog) : null);
        version.addProperty("date_published", Files.getLastModifiedTime(jar).toInstant().toString());
        version.add("files", files);
        return version;
    }

    private static String versionOf(final Path jar) {
        final Matcher m = JAR.matcher(jar.getFileName().toString());
        m.matches();
        return m.group(1);
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    static int compareVersions(final String a, final String b) {
        final String[] pa = a.split("[.+-]");
        final String[] pb = b.split("[.+-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            final String x = i < pa.length ? pa[i] : "0";
            final String y = i < pb.length ? pb[i] : "0";
            final int c = x.matches("\\d+") && y.matches("\\d+")
                ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    private static String sha1(final byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
