/*
 * Keeps a Sponge plugin up to date by polling a Modrinth client on the async scheduler and
 * recording the newest version's number, URL, hash, size and changelog. It flags that version when
 * it compares higher than the running one. A newer version is downloaded, automatically or on
 * request, into a temp file, checked against size and SHA-1, then copied into the data directory
 * and marked staged. Volatile flags are shared between scheduler threads, the join listener and
 * callers, and they decide what admins are told and whether another download may start. start must
 * run for scheduled checks and join notices, and applyPendingUpdate only copies a jar once a
 * download has staged it.
 */
package com.belrirex.sponge.update;

import com.belrirex.sponge.BelriRexPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;
import org.spongepowered.api.scheduler.ScheduledTask;
import org.spongepowered.api.scheduler.Task;

/**
 * Sponge-native auto-updater using Modrinth API.
 *
 * Flow:
 * 1. Check Modrinth API for new version
 * 2. Compare with current version by numeric dotted parts
 * 3. If update found and auto-download enabled, download JAR
 * 4. Download to the plugin data directory's pending-update/
 * 5. Ops are notified on join
 * 6. On shutdown, the updated JAR replaces the current one
 */
public class AutoUpdater {

    /**
     * Public project page handed to the update webhook along with the version numbers and
     * changelog.
     */
    private static final String MODRINTH_PAGE =
        "https://modrinth.com/plugin/belrirex";

    private final BelriRexPlugin plugin;
    private final Logger logger;
    private final ModrinthAPI modrinthAPI;

    // Current & latest version info
    private volatile String currentVersion;
    /**
     * Overwritten on every successful check, even when the result is not newer; stagedVersion
     * keeps the version that was actually downloaded.
     */
    private volatile String latestVersion;
    private volatile String downloadUrl;
    private volatile String expectedSha1;
    /**
     * -1 means no size is known, which makes download skip the length check; check overwrites it
     * with whatever the API reports.
     */
    private volatile long   expectedSize = -1;
    /**
     * Starts empty, and check turns a null changelog into an empty one, so getChangelog and the
     * webhook never see null.
     */
    private volatile String changelog    = "";

    // State flags
    private volatile boolean updateAvailable = false;
    /**
     * Once set true, nothing in this class clears it, so later checks log the staged version and
     * later downloads are refused.
     */
    private volatile boolean updateStaged    = false;
    /**
     * Set at the start of download and cleared in its finally block, so no second download starts
     * while one is streaming, whether it was started by check or by command.
     */
    private volatile boolean downloading     = false;

    /**
     * Null until start schedules the repeating check, and null again after stop.
     */
    private ScheduledTask checkTask;
    /**
     * Not volatile; download writes it before the volatile stagedVersion and updateStaged writes,
     * so a thread that reads updateStaged as true also sees this path.
     */
    private Path pendingUpdatePath;
    /** The version in pendingUpdatePath; later checks may move latestVersion past it. */
    private volatile String stagedVersion;

    public AutoUpdater(BelriRexPlugin plugin) {
        this.plugin        = plugin;
        this.logger        = plugin.getLogger();
        // Read once and never changed here, even after staging; it is the baseline for every
        // comparison and is sent in the User-Agent.
        this.currentVersion = plugin.getPluginVersion();

        // The game version name goes to the Modrinth client together with the loader name and the
        // running version.
        String gameVersion = Sponge.platform().minecraftVersion().name();

        this.modrinthAPI   = new ModrinthAPI(
            "sponge",
            gameVersion,
            currentVersion
        );
    }

    // ── Getters ──────────────────────────────────────────────────────────── //

    public boolean isUpdateAvailable() { return updateAvailable; }
    public boolean isUpdateStaged()    { return updateStaged;    }
    public boolean isDownloading()     { return downloading;     }
    public String  getLatestVersion()  { return latestVersion;   }
    public String  getCurrentVersion() { return currentVersion;  }
    public String  getChangelog()      { return changelog;       }

    // ── Lifecycle ─────────────────────────────────────────────────────────── //

    /**
     * Starts the periodic update check.
     */
    public void start() {
        // When disabled, no listener is registered and no periodic check runs, so join notices
        // never fire; triggerCheck can still run a check on demand.
        if (!plugin.getConfigManager().isAutoUpdateEnabled()) {
            logger.info("[AutoUpdater] Auto-update is disabled in config.");
            return;
        }

        // Register join listener
        Sponge.eventManager().registerListeners(
            plugin.getPluginContainer(), this);

        // Start periodic check
        long intervalHours = plugin.getConfigManager()
            .getAutoUpdateCheckIntervalHours();

        // The first check runs 2 seconds after start, then every intervalHours hours on an async
        // thread, which keeps the blocking wait inside check off the main thread.
        this.checkTask = Sponge.asyncScheduler()
            .submit(Task.builder()
                .plugin(plugin.getPluginContainer())
                .execute(this::check)
                .delay(2, TimeUnit.SECONDS)
                .interval(intervalHours, TimeUnit.HOURS)
                .build());

        logger.info("[AutoUpdater] Scheduled update checks every "
            + intervalHours + " hours.");
    }

    /**
     * Stops the periodic update check.
     */
    public void stop() {
        // Clearing the field makes a repeated stop harmless; one-off tasks from triggerCheck or
        // triggerDownload are not cancelled here.
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    /**
     * Applies a staged update — replaces the current JAR with the
     * downloaded one. Called on shutdown.
     */
    public void applyPendingUpdate() {
        // Does nothing unless download finished staging a file; the volatile flag is read before
        // the path, so the path written before it is visible.
        if (!updateStaged || pendingUpdatePath == null) return;
        try {
            // Get path to currently running JAR
            Path pluginJar = plugin.getPluginPath();
            if (pluginJar == null) {
                logger.warn("[AutoUpdater] Cannot determine plugin JAR path for swap.");
                return;
            }

            // Overwrites the running plugin jar in place with the staged copy.
            Files.copy(pendingUpdatePath, pluginJar,
                StandardCopyOption.REPLACE_EXISTING);

            // Reached only after a successful copy; if the copy throws, the error is logged and
            // the staged file stays where it is.
            logger.info("[AutoUpdater] Successfully replaced plugin JAR with v"
                + stagedVersion + ".");

            // Clean up staged file
            Files.deleteIfExists(pendingUpdatePath);

        } catch (Exception e) {
            logger.error("[AutoUpdater] Failed to swap JAR on shutdown: "
                + e.getMessage());
        }
    }

    /**
     * Triggers an immediate asynchronous update check.
     */
    public void triggerCheck() {
        // A one-off check with no delay, independent of the periodic task and of whether start
        // enabled it, so it can overlap a scheduled check.
        Sponge.asyncScheduler().submit(Task.builder()
            .plugin(plugin.getPluginContainer())
            .execute(this::check)
            .build());
    }

    /**
     * Triggers an immediate download, as used by the /belrirex update apply command.
     * @return true if download was triggered
     */
    public boolean triggerDownload() {
        // Gives the caller a quick yes or no; for example, it returns false until a check has
        // found a newer version with a URL. download repeats the guard on the async thread,
        // because state may change in between.
        if (!updateAvailable || updateStaged || downloading || downloadUrl == null) {
            return false;
        }
        Sponge.asyncScheduler().submit(Task.builder()
            .plugin(plugin.getPluginContainer())
            .execute(this::download)
            .build());
        return true;
    }

    // ── Join Listener ────────────────────────────────────────────────────── //

    @Listener
    public void onPlayerJoin(ServerSideConnectionEvent.Join event) {
        // The flags are read here only to decide whether to schedule a notice at all.
        if (!plugin.getConfigManager().isNotifyOpsOnJoin()) return;
        if (!updateAvailable && !updateStaged) return;

        ServerPlayer player = event.player();
        // Only players holding the admin permission are told.
        if (!player.hasPermission("belrirex.admin")) return;

        // Delay notification by 2 seconds so it appears after join messages
        Sponge.asyncScheduler().submit(Task.builder()
            .plugin(plugin.getPluginContainer())
            .execute(() -> {
                // The player may leave during the 2-second delay, and the flags are read again
                // below, so the message reflects the state at send time.
                if (!player.isOnline()) return;

                // A staged download takes priority over a plain availability notice and names
                // stagedVersion, which can lag behind latestVersion.
                if (updateStaged) {
                    player.sendMessage(
                        Component.text("[BelriRex] ", NamedTextColor.GREEN,
                            TextDecoration.BOLD)
                        .append(Component.text(
                            "v" + stagedVersion + " is staged — ",
                            NamedTextColor.YELLOW))
                        .append(Component.text(
                            "restart to apply the update.",
                            NamedTextColor.WHITE)));
                } else if (updateAvailable) {
                    player.sendMessage(
                        Component.text("[BelriRex] ", NamedTextColor.GOLD,
                            TextDecoration.BOLD)
                        .append(Component.text(
                            "Update available: v" + latestVersion,
                            NamedTextColor.YELLOW))
                        .append(Component.text(
                            " (running v" + currentVersion + ")",
                            NamedTextColor.GRAY)));

                    // The command hint appears only when downloads are manual, since with
                    // auto-download on, check starts the download itself.
                    if (!plugin.getConfigManager().isAutoDownloadEnabled()) {
                        player.sendMessage(
                            Component.text("  Run ",
                                NamedTextColor.GRAY)
                            .append(Component.text(
                                "/belrirex update apply",
                                NamedTextColor.WHITE))
                            .append(Component.text(
                                " to download.",
                                NamedTextColor.GRAY)));
                    }
                }
            })
            .delay(2, TimeUnit.SECONDS)
            .build());
    }

    // ── Core Check Logic ─────────────────────────────────────────────────── //

    public void check() {
        try {
            // Blocks this scheduler thread until the lookup completes; a null result leaves every
            // previous field and flag unchanged.
            ModrinthAPI.ModrinthVersionInfo info = modrinthAPI.fetchLatestVersion().get();
            if (info == null) return;

            latestVersion = info.getVersionNumber();
            downloadUrl   = info.getDownloadUrl();
            expectedSha1  = info.getSha1();
            expectedSize  = info.getSize();
            changelog     = info.getChangelog() != null ? info.getChangelog() : "";

            // For example, latest "1.10.0" against current "1.9.2" compares 10 with 9 at the
            // second part and counts as newer, while "1.2" against "1.2.0" is equal and is not.
            boolean newer = compareVersions(latestVersion, currentVersion) > 0;
            // A later check that finds nothing newer clears this flag but leaves updateStaged and
            // the staged file untouched.
            updateAvailable = newer;

            if (!newer) {
                if (updateStaged) {
                    logger.info("[AutoUpdater] v" + stagedVersion
                        + " staged — restart to apply.");
                }
                return;
            }

            logger.warn("[AutoUpdater] Update available: v"
                + latestVersion + " (running v" + currentVersion + ")");

            // Send update webhook
            try {
                // Webhook failures are swallowed so they cannot stop the auto-download below.
                if (plugin.getConfigManager().isWebhookEnabled() &&
                        plugin.getConfigManager().isWebhookEventEnabled("update")) {
                    plugin.getWebhookManager().sendUpdateWebhook(
                        currentVersion, latestVersion, changelog, MODRINTH_PAGE);
                }
            } catch (Exception ignored) {}

            // Auto-download?
            if (plugin.getConfigManager().isAutoDownloadEnabled()
                    && !updateStaged && !downloading) {
                // Runs on this same async thread, so the check ends only after streaming and
                // verification finish; if a download is already running or staged, neither branch
                // acts.
                download();
            } else if (!plugin.getConfigManager().isAutoDownloadEnabled()
                    && !updateStaged) {
                logger.warn("[AutoUpdater] Run /belrirex update apply "
                    + "or enable auto-download.");
            }

        } catch (Exception e) {
            logger.warn("[AutoUpdater] Check failed: " + e.getMessage());
        }
    }

    // ── Download Logic ───────────────────────────────────────────────────── //

    private void download() {
        // Repeats the triggerDownload guard because this runs later, on an async thread, after
        // state may have changed.
        if (downloading || updateStaged || downloadUrl == null) return;
        downloading = true;
        logger.info("[AutoUpdater] Downloading v" + latestVersion + "...");

        File tempFile = null;
        try {
            // The stream goes to a temp file first, so a failed or mismatched download never
            // touches pending-update; deleteOnExit backs up the delete in finally.
            tempFile = File.createTempFile("belrirex-update-", ".jar.tmp");
            tempFile.deleteOnExit();

            if (!streamDownload(downloadUrl, tempFile)) {
                logger.warn("[AutoUpdater] Download failed.");
                // Every early return still runs the finally block, which clears downloading and
                // deletes the temp file, so a later check or command can retry.
                return;
            }

            // Verify file size
            if (expectedSize > 0 && tempFile.length() != expectedSize) {
                logger.warn("[AutoUpdater] Size mismatch. Discarding.");
                return;
            }

            // Verify SHA-1
            if (expectedSha1 != null && !expectedSha1.isEmpty()) {
                String actual = sha1(tempFile);
                if (actual == null || !actual.equalsIgnoreCase(expectedSha1)) {
                    logger.warn("[AutoUpdater] SHA-1 mismatch. Discarding.");
                    return;
                }
                logger.info("[AutoUpdater] SHA-1 verified.");
            }

            // Stage the update
            Path pendingDir = plugin.getDataDirectory().resolve("pending-update");
            Files.createDirectories(pendingDir);

            // The file name carries the version, so 2.3.1 is staged as belrirex-sponge-2.3.1.jar;
            // REPLACE_EXISTING lets a retry of the same version overwrite an earlier copy.
            Path target = pendingDir.resolve(
                "belrirex-sponge-" + latestVersion + ".jar");

            Files.copy(tempFile.toPath(), target,
                StandardCopyOption.REPLACE_EXISTING);

            // The path and version are written before the volatile updateStaged flag, so any
            // reader that sees the flag also sees both values.
            this.pendingUpdatePath = target;
            this.stagedVersion     = latestVersion;
            this.updateStaged      = true;

            logger.info("[AutoUpdater] v" + latestVersion
                + " staged — will be applied on next restart.");

            // Notify ops immediately
            for (ServerPlayer p : Sponge.server().onlinePlayers()) {
                // Admins online right now are told at once, whatever the notify-on-join setting
                // says.
                if (p.hasPermission("belrirex.admin")) {
                    p.sendMessage(
                        Component.text("[BelriRex] ", NamedTextColor.GREEN,
                            TextDecoration.BOLD)
                        .append(Component.text(
                            "v" + latestVersion + " downloaded — restart to apply.",
                            NamedTextColor.YELLOW)));
                }
            }

        } catch (Throwable t) {
            // Catching Throwable logs even errors and leaves updateStaged false, so a later
            // attempt is still possible.
            logger.warn("[AutoUpdater] Error during update: " + t.getMessage());
        } finally {
            downloading = false;
            if (tempFile != null) {
                try { tempFile.delete(); } catch (Throwable ignored) {}
            }
        }
    }

    // ── HTTP Download ────────────────────────────────────────────────────── //

    private boolean streamDownload(String urlString, File dest) {
        HttpURLConnection conn = null;
        FileOutputStream fos   = null;
        try {
            // Only HTTP 200 counts as success; the connection follows redirects itself, so the
            // status checked is that of the final response.
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            // The connection must open within 8 seconds, and each single read may wait up to 120
            // seconds, rather than the whole transfer.
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(120_000);
            conn.setRequestProperty("User-Agent",
                "BelriRex/" + currentVersion + " auto-updater");

            if (conn.getResponseCode() != 200) return false;

            // This is -1 when the server sends no length, which turns progress logging off.
            long total   = conn.getContentLengthLong();
            long written = 0;
            int  lastPct = -1;

            InputStream in = conn.getInputStream();
            fos = new FileOutputStream(dest);

            byte[] buf = new byte[16384];
            int read;
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
                written += read;
                if (total > 0) {
                    int pct = (int)(written * 100L / total);
                    // lastPct starts at -1, and -1/20 is 0 in Java integer division, so 0% is not
                    // logged; a line appears the first time each new 20-point band is reached,
                    // e.g. 20, 40, 60, 80 and 100 for a steady stream.
                    if (pct / 20 != lastPct / 20) {
                        lastPct = pct;
                        logger.info("[AutoUpdater] Downloading... " + pct + "%");
                    }
                }
            }
            return true;

        } catch (Throwable t) {
            logger.warn("[AutoUpdater] Stream error: " + t.getMessage());
            return false;
        } finally {
            // Closes the file before disconnecting; errors here are ignored so the result already
            // chosen stands.
            if (fos  != null) try { fos.close();  } catch (Throwable ignored) {}
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    // ── SHA-1 ────────────────────────────────────────────────────────────── //

    static String sha1(File file) {
        // Reads in 16 KiB chunks so the jar is never held whole in memory; any error yields null,
        // which download treats as a mismatch.
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[16384];
            int read;
            while ((read = fis.read(buf)) != -1) md.update(buf, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                String h = Integer.toHexString(0xff & b);
                // toHexString drops the leading zero, so byte 0x0a gives "a"; padding keeps each
                // byte at two characters and the whole digest at 40.
                if (h.length() == 1) hex.append('0');
                hex.append(h);
            }
            return hex.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Version Comparison ───────────────────────────────────────────────── //

    static int compareVersions(String a, String b) {
        // Splits on literal dots; parts missing on the shorter side count as 0.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        int len = Math.max(pa.length, pb.length);
        for (int i = 0; i < len; i++) {
            int va = i < pa.length ? parseInt(pa[i]) : 0;
            int vb = i < pb.length ? parseInt(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static int parseInt(String s) {
        // Blanks are trimmed, and a part that is not a plain integer counts as 0, so "1.2.0-beta"
        // compares equal to "1.2".
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }
}
