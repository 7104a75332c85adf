/* Stand-in web service (not the real one): the BelriRex API and dashboard, answering from its own data files and the requests it got. */
package stubs.services;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * BelriRex API under {@code /v1/} and the dashboard's {@code /dashboard/player-checks}. Data in
 * {@code <dataDir>/belrirex/}: {@code keys.txt} ({@code key [plan] [requests per minute]}, more
 * keys from {@code -Dbelrirex.stub.keys=a,b}), {@code ip-ranges.txt}
 * ({@code cidr | flags | company risk score | country code | country | city | company}) and
 * {@code players.txt} ({@code name-or-uuid flag... [inactive]}).
 */
public final class BelriRexApiService {

    static final String VERSION = "1.0.0-standin";

    private static final List<String> FLAGS = List.of("vpn", "proxy", "tor", "datacenter", "abuser", "mobile",
        "satellite", "crawler", "whitelisted", "blacklisted");

    /** Reserved IPv4/IPv6 ranges (RFC 1122, 1918, 3927, 5737, 6598, 2544, 6890, 4193, 3849, multicast, 240/4). */
    private static final List<Range> BOGONS = new ArrayList<>();

    static {
        for (final String cidr : List.of("0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
            "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24", "192.168.0.0/16", "198.18.0.0/15", "198.51.100.0/24",
            "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4", "::/128", "::1/128", "fc00::/7", "fe80::/10",
            "2001:db8::/32", "ff00::/8")) {
            BOGONS.add(Range.parse(cidr + "|-"));
        }
    }

    /** Key → {key, plan, IP lookups per minute or ""}. */
    private final Map<String, String[]> keys = new HashMap<>();
    private final List<Range> ranges = new ArrayList<>();
    private final Map<String, List<String>> playerData = new HashMap<>();
    private final Map<String, JsonObject> players = new HashMap<>();
    private final Map<String, LocalDate> lookedUp = new HashMap<>();
    private final Map<String, long[]> minuteUse = new HashMap<>();
    private final Map<Integer, String> servers = new HashMap<>();
    private final JsonArray reports = new JsonArray();
    private LocalDate today = LocalDate.now();
    private long todayRequests;
    private long todayCached;
    private long totalRequests;
    private long totalCached;

    private BelriRexApiService(final Path dir) throws IOException {
        for (final String line : lines(dir.resolve("keys.txt"))) {
            final String[] parts = line.split("\\s+");
            keys.put(parts[0], new String[] {parts[0], parts.length > 1 ? parts[1] : "free", parts.length > 2 ? parts[2] : ""});
        }
        for (final String key : System.getProperty("belrirex.stub.keys", "").split(",")) {
            if (!key.isBlank()) {
                keys.put(key.trim(), new String[] {key.trim(), "free", ""});
            }
        }
        for (final String line : lines(dir.resolve("ip-ranges.txt"))) {
            ranges.add(Range.parse(line));
        }
        for (final String line : lines(dir.resolve("players.txt"))) {
            final List<String> parts = Arrays.asList(line.split("\\s+"));
            playerData.put(parts.get(0).replace("-", "").toLowerCase(), parts.subList(1, parts.size()));
        }
    }

    public static void register(final HttpServer server, final Path dataDir) {
        try {
            final BelriRexApiService service = new BelriRexApiService(dataDir.resolve("belrirex"));
            server.createContext("/v1/", service::handle);
            server.createContext("/dashboard/player-checks", service::handle);
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot read BelriRex stand-in data: " + e.getMessage(), e);
        }
    }

    private synchronized void handle(final HttpExchange ex) throws IOException {
        try {
            final String[] account = keys.get(String.valueOf(ex.getRequestHeaders().getFirst("X-API-Key")));
            if (account == null) {
                send(ex, 401, error("Invalid API key"));
                return;
            }
            final String path = ex.getRequestURI().getPath();
            final String route = ex.getRequestMethod() + " " + (path.startsWith("/v1/ip/") ? "/v1/ip/" : path);
            switch (route) {
                case "GET /v1/ip/" -> lookup(ex, path.substring("/v1/ip/".length()), account);
                case "POST /v1/player/check" -> checkPlayer(ex, body(ex));
                case "POST /v1/servers/register" -> registerServer(ex, body(ex));
                case "GET /v1/auth/validate" -> send(ex, 200, object("valid", true, "plan", account[1]));
                case "GET /v1/health" -> send(ex, 200, object("status", "ok", "version", VERSION));
                case "GET /v1/stats" -> stats(ex, account);
                case "POST /dashboard/player-checks" -> report(ex, body(ex));
                case "GET /dashboard/player-checks" -> send(ex, 200, reports);
                default -> send(ex, 404, error("No such endpoint: " + route));
            }
        } catch (final RuntimeException e) {
            send(ex, 400, error("Bad request: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void lookup(final HttpExchange ex, final String ip, final String[] account) throws IOException {
        final byte[] address = address(ip);
        if (address == null) {
            send(ex, 400, error("Not an IP address: " + ip));
            return;
        }
        final long[] use = minuteUse.computeIfAbsent(account[0], k -> new long[2]);
        final long minute = System.currentTimeMillis() / 60_000;
        use[1] = use[0] == minute ? use[1] + 1 : 1;
        use[0] = minute;
        if (!account[2].isEmpty() && use[1] > Long.parseLong(account[2])) {
            send(ex, 429, error("Rate limit of " + account[2] + " requests per minute exceeded"));
            return;
        }
        if (!today.equals(LocalDate.now())) {
            today = LocalDate.now();
            todayRequests = 0;
            todayCached = 0;
        }
        final LocalDate seen = lookedUp.put(ip, today);
        todayRequests++;
        totalRequests++;
        todayCached += today.equals(seen) ? 1 : 0;
        totalCached += seen != null ? 1 : 0;

        Range match = null;
        for (final Range range : ranges) {
            if (range.contains(address) && (match == null || range.prefix > match.prefix)) {
                match = range;
            }
        }
        final JsonObject json = object("ip", ip, "is_bogon", BOGONS.stream().anyMatch(b -> b.contains(address)));
        for (final String flag : FLAGS) {
            json.addProperty("is_" + flag, match != null && match.flags.contains(flag));
        }
        if (match != null) {
            json.add("location", object("country", match.country, "country_code", match.countryCode, "city", match.city));
            json.add("company", object("name", match.company, "risk_score", match.riskScore));
        }
        System.out.println("[belrirex] lookup " + ip + " -> " + (match != null ? match.flags : "[]")
            + (json.get("is_bogon").getAsBoolean() ? " bogon" : ""));
        send(ex, 200, json);
    }

    private void checkPlayer(final HttpExchange ex, final JsonObject body) throws IOException {
        final int serverId = body.get("server_id").getAsInt();
        if (!servers.containsKey(serverId)) {
            send(ex, 400, error("Unknown server id " + serverId));
            return;
        }
        final String uuid = body.get("uuid").getAsString().replace("-", "").toLowerCase();
        final String name = body.get("username").getAsString();
        final JsonObject player = players.computeIfAbsent(uuid, k -> object("player_id", players.size() + 1, "uuid", k));
        player.addProperty("username", name);
        player.addProperty("last_ip", body.get("ip").getAsString());
        final JsonArray seenOn = player.has("servers") ? player.getAsJsonArray("servers") : new JsonArray();
        if (!seenOn.contains(body.get("server_id"))) {
            seenOn.add(serverId);
        }
        player.add("servers", seenOn);
        player.addProperty("servers_seen_on", seenOn.size());

        final List<String> data = playerData.getOrDefault(uuid, playerData.getOrDefault(name.toLowerCase(), List.of()));
        final String flags = String.join(",", data.stream().filter(w -> !w.equals("inactive")).toList());
        player.addProperty("is_active", !data.contains("inactive"));
        player.add("flags", flags.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(flags));
        System.out.println("[belrirex] player " + name + " on server #" + serverId
            + (flags.isEmpty() ? "" : " flags " + flags) + (data.contains("inactive") ? " inactive" : ""));
        send(ex, 200, player);
    }

    private void registerServer(final HttpExchange ex, final JsonObject body) throws IOException {
        final int id = servers.size() + 1;
        servers.put(id, body.get("name").getAsString());
        System.out.println("[belrirex] server #" + id + " registered: " + servers.get(id) + " ("
            + body.get("type").getAsString() + ", port " + body.get("port").getAsInt() + ")");
        send(ex, 200, object("server_id", id));
    }

    private void stats(final HttpExchange ex, final String[] account) throws IOException {
        final JsonObject json = object("plan", account[1], "api_version", VERSION,
            "today_total_requests", todayRequests, "today_cached_hits", todayCached,
            "total_requests", totalRequests, "total_cached_hits", totalCached);
        if (!account[2].isEmpty()) {
            json.addProperty("rate_limit", Long.parseLong(account[2]));
        }
        send(ex, 200, json);
    }

    private void report(final HttpExchange ex, final JsonObject body) throws IOException {
        reports.add(body);
        System.out.println("[dashboard] " + body.get("username").getAsString() + " " + body.get("ip").getAsString()
            + " " + body.get("action").getAsString() + " (risk " + body.get("risk_level").getAsString()
            + ", server " + body.get("server_name").getAsString() + ")");
        send(ex, 200, object("received", reports.size()));
    }

    /** The bytes of an IP literal, or null; names are refused so that nothing is ever resolved. */
    static byte[] address(final String ip) {
        try {
            if (ip.contains(":")) {
                return InetAddress.getByName(ip).getAddress();
            }
            final String[] parts = ip.split("\\.", -1);
            final byte[] bytes = new byte[parts.length == 4 ? 4 : 0];
            for (int i = 0; i < bytes.length; i++) {
                final int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > 255) {
                    return null;
                }
                bytes[i] = (byte) value;
            }
            return bytes.length == 4 ? bytes : null;
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    private static List<String> lines(final Path file) throws IOException {
        final List<String> lines = new ArrayList<>();
        if (Files.exists(file)) {
            for (final String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                final String text = line.replaceAll("#.*", "").trim();
                if (!text.isEmpty()) {
                    lines.add(text);
                }
            }
        }
        return lines;
    }

    private static JsonObject body(final HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
            .getAsJsonObject();
    }

    private static JsonObject error(final String message) {
        return object("error", message, "version", VERSION);
    }

    /** A JSON object from name/value pairs. */
    private static JsonObject object(final Object... pairs) {
        final JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            final Object value = pairs[i + 1];
            if (value instanceof Number number) {
                json.addProperty((String) pairs[i], number);
            } else if (value instanceof Boolean bool) {
                json.addProperty((String) pairs[i], bool);
            } else {
                json.addProperty((String) pairs[i], String.valueOf(value));
            }
        }
        return json;
    }

    private static void send(final HttpExchange ex, final int status, final JsonElement body) throws IOException {
        ServicesMain.send(ex, status, body.toString());
    }

    /** One line of ip-ranges.txt: {@code cidr | flags | risk score | country code | country | city | company}. */
    private record Range(byte[] network, int prefix, Set<String> flags, String riskScore, String countryCode,
                         String country, String city, String company) {

        static Range parse(final String line) {
            final String[] f = Arrays.copyOf(line.split("\\s*\\|\\s*"), 7);
            final String[] cidr = f[0].split("/");
            final byte[] network = address(cidr[0]);
            if (network == null) {
                throw new IllegalArgumentException("Bad range: " + line);
            }
            final Set<String> flags = new HashSet<>(Arrays.asList(f[1].toLowerCase().split("\\s*,\\s*")));
            flags.remove("-");
            final int prefix = cidr.length > 1 ? Integer.parseInt(cidr[1]) : network.length * 8;
            return new Range(network, prefix, flags, f[2], f[3], f[4], f[5], f[6]);
        }

        boolean contains(final byte[] address) {
            if (address.length != network.length) {
                return false;
            }
            for (int bit = 0; bit < prefix; bit++) {
                final int mask = 0x80 >> (bit % 8);
                if ((address[bit / 8] & mask) != (network[bit / 8] & mask)) {
                    return false;
                }
            }
            return true;
        }
    }
}
