package com.belrirex.sponge.update;

import com.belrirex.sponge.gson.JsonArray;
import com.belrirex.sponge.gson.JsonElement;
import com.belrirex.sponge.gson.JsonObject;
import com.belrirex.sponge.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Client of the Modrinth API v2: the newest version of project "belrirex" for one loader and game
 * version. The base URL is https://api.modrinth.com unless {@code -Dbelrirex.modrinth-api=} sets
 * another.
 */
public class ModrinthAPI {

    private static final String PROJECT = "belrirex";

    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    private final String loader;
    private final String gameVersion;
    private final String currentVersion;

    public ModrinthAPI(final String loader, final String gameVersion, final String currentVersion) {
        this.loader = loader;
        this.gameVersion = gameVersion;
        this.currentVersion = currentVersion;
    }

    /**
     * The first (newest) listed version with its primary file; null when nothing is published.
     * A non-200 answer or bad JSON completes the future exceptionally.
     */
    public CompletableFuture<ModrinthVersionInfo> fetchLatestVersion() {
        final String base = System.getProperty("belrirex.modrinth-api", "https://api.modrinth.com").replaceAll("/+$", "");
        final String query = "loaders=" + encode("[\"" + loader + "\"]")
            + "&game_versions=" + encode("[\"" + gameVersion + "\"]");
        final HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/v2/project/" + PROJECT + "/version?" + query))
            .header("User-Agent", "BelriRex/" + currentVersion + " (auto-updater)")
            .timeout(Duration.ofSeconds(15))
            .GET()
            .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Modrinth answered HTTP " + response.statusCode());
            }
            return parse(JsonParser.parseString(response.body()).getAsJsonArray());
        });
    }

    private static ModrinthVersionInfo parse(final JsonArray versions) {
        if (versions.isEmpty()) return null;
        final JsonObject version = versions.get(0).getAsJsonObject();
        JsonObject file = null;
        final JsonArray files = version.has("files") ? version.getAsJsonArray("files") : new JsonArray();
        for (final JsonElement element : files) {
            final JsonObject candidate = element.getAsJsonObject();
            if (candidate.has("primary") && candidate.get("primary").getAsBoolean()) {
                file = candidate;
                break;
            }
        }
        if (file == null && !files.isEmpty()) file = files.get(0).getAsJsonObject();
        final JsonObject hashes = file != null && file.has("hashes") ? file.getAsJsonObject("hashes") : new JsonObject();
        return new ModrinthVersionInfo(
            string(version, "version_number"),
            file != null ? string(file, "url") : null,
            string(hashes, "sha1"),
            file != null && file.has("size") ? file.get("size").getAsLong() : -1,
            string(version, "changelog"));
    }

    private static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** One published version and its primary file. */
    public static class ModrinthVersionInfo {
        private final String versionNumber;
        private final String downloadUrl;
        private final String sha1;
        private final long size;
        private final String changelog;

        public ModrinthVersionInfo(final String versionNumber, final String downloadUrl, final String sha1,
                                   final long size, final String changelog) {
            this.versionNumber = versionNumber;
            this.downloadUrl = downloadUrl;
            this.sha1 = sha1;
            this.size = size;
            this.changelog = changelog;
        }

        public String getVersionNumber() { return versionNumber; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getSha1() { return sha1; }
        public long getSize() { return size; }
        public String getChangelog() { return changelog; }
    }
}
