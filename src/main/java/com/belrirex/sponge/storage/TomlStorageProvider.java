/*
 * Keeps moderation records for players keyed by UUID string in one TOML file under the plugin's
 * data directory: warnings, bans, mutes, IP history, trusted IPs, a name index and an audit log.
 * The constructor calls load, which parses the file into a nested map tree held in data, or seeds
 * a new tree. Every later method reads and edits that tree in memory. Mutators call save, which
 * rewrites the whole file each time. The expiry checks in isBanned, isMuted and isIPBanned delete
 * lapsed records and save, so these reads can write the file.
 */
package com.belrirex.sponge.storage;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.toml4j.Toml;
import com.belrirex.sponge.toml4j.TomlWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TomlStorageProvider implements StorageProvider {

    private final BelriRexPlugin plugin;
    private final Path dataDirectory;
    /**
     * Set by load and reused by every save; reload resolves it again from the same data directory.
     */
    private File warningsFile;
    /**
     * Root of the whole tree. Top-level keys are "players", "banned-ips", "audit-log" and
     * "player-names". Each player map may hold "warnings", "ban", "mute", "ip-history",
     * "trusted-ips", "name" and "last-seen".
     */
    private Map<String, Object> data;

    public TomlStorageProvider(BelriRexPlugin plugin) {
        this.plugin = plugin;
        this.dataDirectory = plugin.getDataDirectory();
        // Loading here means data is set before any other method runs. The methods cast
        // data.get("players") and data.get("banned-ips") without null checks, so they rely on load
        // having put both sections.
        load();
    }

    private void load() {
        warningsFile = dataDirectory.resolve("warnings.toml").toFile();
        if (!warningsFile.exists()) {
            try {
                // mkdirs creates a missing data directory, and createNewFile leaves an empty file
                // that the save below then fills with the seeded sections.
                warningsFile.getParentFile().mkdirs();
                warningsFile.createNewFile();
                data = new HashMap<>();
                data.put("players", new HashMap<>());
                data.put("banned-ips", new HashMap<>());
                data.put("audit-log", new ArrayList<>());
                save();
            } catch (IOException e) {
                plugin.getLogger().error("Could not create warnings.toml: " + e.getMessage());
                // On a create failure the tree starts in memory with the same sections.
                data = new HashMap<>();
                data.put("players", new HashMap<>());
                data.put("banned-ips", new HashMap<>());
            }
        } else {
            // An existing file is parsed as a whole. Missing sections are added below so the later
            // casts find maps. "audit-log" is not added here; addAuditLog creates it when first
            // needed.
            Toml toml = new Toml().read(warningsFile);
            data = toml.toMap();
            if (!data.containsKey("players")) {
                data.put("players", new HashMap<>());
            }
            if (!data.containsKey("banned-ips")) {
                data.put("banned-ips", new HashMap<>());
            }
        }
    }

    /**
     * Writes the entire tree, not just the change. On failure the change stays in memory and only
     * the error is logged, so the next successful save carries it to disk.
     */
    private void save() {
        try {
            TomlWriter writer = new TomlWriter();
            writer.write(data, warningsFile);
        } catch (IOException e) {
            plugin.getLogger().error("Could not save warnings.toml: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getOrCreatePlayerData(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();

        if (!players.containsKey(uuidStr)) {
            Map<String, Object> playerData = new HashMap<>();
            players.put(uuidStr, playerData);
            return playerData;
        }

        return (Map<String, Object>) players.get(uuidStr);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addWarning(UUID uuid, String reason, String issuer) {
        Map<String, Object> playerData = getOrCreatePlayerData(uuid);
        // An existing list is reused so the new warning is appended to it. The put on the next
        // line attaches the list when it was freshly created.
        List<Map<String, Object>> warnings = playerData.containsKey("warnings") 
            ? (List<Map<String, Object>>) playerData.get("warnings") 
            : new ArrayList<>();
        playerData.put("warnings", warnings);

        Map<String, Object> w = new HashMap<>();
        // Epoch milliseconds; getActiveWarningCount and purgeWarnings compare against this value.
        w.put("timestamp", System.currentTimeMillis());
        w.put("reason", reason);
        w.put("issuer", issuer);
        warnings.add(w);
        save();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getWarningsList(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            return new ArrayList<>();
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("warnings")) {
            return new ArrayList<>();
        }
        Object warningsObj = playerData.get("warnings");
        if (!(warningsObj instanceof List)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : (List<?>) warningsObj) {
            if (item instanceof Map) result.add((Map<String, Object>) item);
        }
        return result;
    }

    @Override
    public int getWarningCount(UUID uuid) {
        return getWarningsList(uuid).size();
    }

    @Override
    public int getActiveWarningCount(UUID uuid, long expiryMs) {
        // A zero or negative expiry means warnings never lapse, so all of them count.
        if (expiryMs <= 0) return getWarningCount(uuid);
        long now = System.currentTimeMillis();
        int count = 0;
        for (Map<String, Object> w : getWarningsList(uuid)) {
            // The cast assumes each warning has a numeric timestamp; addWarning always writes one.
            long ts = ((Number) w.get("timestamp")).longValue();
            // With expiryMs = 86,400,000 (one day), a warning 7,200,000 ms old counts and one
            // 90,000,000 ms old does not.
            if (now - ts <= expiryMs) count++;
        }
        return count;
    }

    @Override
    public boolean removeWarning(UUID uuid, int index) {
        // index is 0-based in insertion order. The list is a copy, so after removing from it, it
        // has to be put back into the player map at 147 or the removal would be lost.
        List<Map<String, Object>> warnings = getWarningsList(uuid);
        if (index < 0 || index >= warnings.size()) return false;
        warnings.remove(index);
        Map<String, Object> playerData = getOrCreatePlayerData(uuid);
        playerData.put("warnings", warnings);
        save();
        return true;
    }

    @Override
    public void clearWarnings(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (players.containsKey(uuidStr)) {
            ((Map<String, Object>) players.get(uuidStr)).remove("warnings");
            save();
        }
    }

    @Override
    public void banPlayer(UUID uuid, List<String> reasons) {
        Map<String, Object> playerData = getOrCreatePlayerData(uuid);

        Map<String, Object> banData = new HashMap<>();
        banData.put("banned", true);
        banData.put("timestamp", System.currentTimeMillis());
        banData.put("reasons", reasons);
        // -1 marks a permanent ban; isBanned and the purge methods only treat positive values as
        // expiry times.
        banData.put("expires", -1L);
        playerData.put("ban", banData);

        // Every recorded IP of the player is banned too. banIP saves on each call, and because the
        // player's ban is already in the tree, those writes include it. The final save covers a
        // player with no IPs.
        for (String ip : getPlayerIPs(uuid)) {
            banIP(ip, uuid.toString(), reasons);
        }
        save();
    }

    @Override
    public void tempBanPlayer(UUID uuid, List<String> reasons, long durationMs) {
        Map<String, Object> playerData = getOrCreatePlayerData(uuid);

        // Absolute expiry, e.g. now = 1,000,000 and durationMs = 3,600,000 give expires =
        // 4,600,000. The timestamp comes from a second clock read, so it can be slightly later
        // than the start used here.
        long expires = System.currentTimeMillis() + durationMs;
        Map<String, Object> banData = new HashMap<>();
        banData.put("banned", true);
        banData.put("timestamp", System.currentTimeMillis());
        banData.put("reasons", reasons);
        banData.put("expires", expires);
        playerData.put("ban", banData);

        for (String ip : getPlayerIPs(uuid)) {
            // The IP bans get the same absolute expiry, so they lapse together with the player
            // ban.
            banIP(ip, uuid.toString(), reasons, expires);
        }
        save();
    }

    @Override
    public void unbanPlayer(UUID uuid) {
        // Only the "ban" entry is dropped; warnings, mutes, IP history and the player's IP bans
        // stay. Nothing is saved for an unknown player.
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (players.containsKey(uuidStr)) {
            ((Map<String, Object>) players.get(uuidStr)).remove("ban");
            save();
        }
    }

    @Override
    public void clearBanRecord(UUID uuid) {
        // Same effect as unbanPlayer; IP bans are left in place.
        unbanPlayer(uuid);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isBanned(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            return false;
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("ban")) {
            return false;
        }
        Map<String, Object> banData = (Map<String, Object>) playerData.get("ban");
        // A ban map without a true "banned" flag counts as not banned.
        boolean banned = banData.containsKey("banned") && (Boolean) banData.get("banned");
        if (!banned) return false;

        Object expiresObj = banData.get("expires");
        // A missing or non-numeric expiry is read as -1, i.e. permanent.
        long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1;

        // A temporary ban that has passed its expiry is removed and saved here, so this read has a
        // write side effect. For example, expires = 4,600,000 and now = 4,600,001 unbans the
        // player.
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unbanPlayer(uuid);
            return false;
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public long getBanExpiry(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            return 0;
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("ban")) {
            return 0;
        }
        Map<String, Object> banData = (Map<String, Object>) playerData.get("ban");
        if (!banData.containsKey("banned") || !(Boolean) banData.get("banned")) {
            return 0;
        }
        Object expiresObj = banData.get("expires");
        return expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getBanReasons(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            return new ArrayList<>();
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("ban")) {
            return new ArrayList<>();
        }
        Map<String, Object> banData = (Map<String, Object>) playerData.get("ban");
        if (!banData.containsKey("reasons")) {
            return new ArrayList<>();
        }
        // Returns the stored list itself, not a copy, so a caller that changes it changes the
        // tree.
        return (List<String>) banData.get("reasons");
    }

    @Override
    public void mutePlayer(UUID uuid, String reason, String issuer) {
        Map<String, Object> playerData = getOrCreatePlayerData(uuid);

        Map<String, Object> muteData = new HashMap<>();
        // Same shape as a ban record, but with a single reason and an issuer instead of a reasons
        // list.
        muteData.put("muted", true);
        muteData.put("timestamp", System.currentTimeMillis());
        muteData.put("reason", reason);
        muteData.put("issuer", issuer);
        muteData.put("expires", -1L);
        playerData.put("mute", muteData);
        save();
    }

    @Override
    public void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMs) {
        Map<String, Object> playerData = getOrCreatePlayerData(uuid);

        Map<String, Object> muteData = new HashMap<>();
        muteData.put("muted", true);
        muteData.put("timestamp", System.currentTimeMillis());
        muteData.put("reason", reason);
        muteData.put("issuer", issuer);
        // Absolute expiry: now plus the duration, as in tempBanPlayer.
        muteData.put("expires", System.currentTimeMillis() + durationMs);
        playerData.put("mute", muteData);
        save();
    }

    @Override
    public void unmutePlayer(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (players.containsKey(uuidStr)) {
            ((Map<String, Object>) players.get(uuidStr)).remove("mute");
            save();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isMuted(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            return false;
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("mute")) {
            return false;
        }
        Map<String, Object> muteData = (Map<String, Object>) playerData.get("mute");
        // Same rules as isBanned: the flag is required and a missing expiry means permanent.
        boolean muted = muteData.containsKey("muted") && (Boolean) muteData.get("muted");
        if (!muted) return false;

        Object expiresObj = muteData.get("expires");
        long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1;

        // A lapsed temporary mute is removed and saved during this check.
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unmutePlayer(uuid);
            return false;
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getMuteReason(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            // Callers get an empty string rather than null when there is no mute or no string
            // reason.
            return "";
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("mute")) {
            return "";
        }
        Object reason = ((Map<String, Object>) playerData.get("mute")).get("reason");
        return reason instanceof String ? (String) reason : "";
    }

    @SuppressWarnings("unchecked")
    @Override
    public long getMuteExpiry(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            return 0;
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("mute")) {
            return 0;
        }
        Map<String, Object> muteData = (Map<String, Object>) playerData.get("mute");
        if (!muteData.containsKey("muted") || !(Boolean) muteData.get("muted")) {
            return 0;
        }
        Object expiresObj = muteData.get("expires");
        return expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void logPlayerIP(UUID uuid, String ip) {
        Map<String, Object> playerData = getOrCreatePlayerData(uuid);

        List<String> history;
        if (playerData.containsKey("ip-history")) {
            history = (List<String>) playerData.get("ip-history");
        } else {
            history = new ArrayList<>();
        }
        // Attaches a freshly created list; for an existing list it is a no-op.
        playerData.put("ip-history", history);
        playerData.put("last-seen", System.currentTimeMillis());

        if (!history.contains(ip)) {
            history.add(ip);
            save();
        }
    }

    @Override
    public void logPlayerName(UUID uuid, String name) {
        Map<String, Object> playerData = getOrCreatePlayerData(uuid);
        playerData.put("name", name);
        playerData.put("last-seen", System.currentTimeMillis());

        // Maintain a name->UUID index for quick lookups
        if (!data.containsKey("player-names")) {
            data.put("player-names", new HashMap<String, Object>());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> names = (Map<String, Object>) data.get("player-names");
        names.put(name.toLowerCase(), uuid.toString());
        save();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getPlayerIPs(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            return new ArrayList<>();
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("ip-history")) {
            return new ArrayList<>();
        }
        // Returns the stored history list directly; banPlayer, tempBanPlayer and unbanPlayerAndIPs
        // iterate it.
        return (List<String>) playerData.get("ip-history");
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getPlayerName(UUID uuid) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = uuid.toString();
        if (!players.containsKey(uuidStr)) {
            return null;
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        Object name = playerData.get("name");
        // Returns null both for an unknown player and for one whose name was never logged.
        return name instanceof String ? (String) name : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public UUID getUUIDByName(String name) {
        if (data.containsKey("player-names")) {
            Map<String, Object> names = (Map<String, Object>) data.get("player-names");
            // The lookup is lowercased to match logPlayerName's keys. A stored value that is not a
            // valid UUID yields null rather than an exception.
            Object uuidObj = names.get(name.toLowerCase());
            if (uuidObj != null) {
                try {
                    return UUID.fromString(uuidObj.toString());
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, List<String>> getAltsByIPs(List<String> targetIPs) {
        // The LinkedHashMap keeps the players section's iteration order. Each key is a UUID string
        // and each value lists the target IPs found in that player's history. If the target's own
        // IPs are passed, the target appears too.
        Map<String, List<String>> alts = new LinkedHashMap<>();
        Map<String, Object> players = (Map<String, Object>) data.get("players");

        for (Map.Entry<String, Object> entry : players.entrySet()) {
            String uuidStr = entry.getKey();
            if (!(entry.getValue() instanceof Map)) continue;
            Map<String, Object> playerData = (Map<String, Object>) entry.getValue();
            if (!playerData.containsKey("ip-history")) continue;

            List<String> playerIPs = (List<String>) playerData.get("ip-history");
            List<String> shared = new ArrayList<>();
            for (String ip : targetIPs) {
                // For targetIPs [a, b] and a history [b, c], the shared list is [b]. Players who
                // share none are omitted.
                if (playerIPs.contains(ip)) shared.add(ip);
            }
            if (!shared.isEmpty()) {
                alts.put(uuidStr, shared);
            }
        }

        return alts;
    }

    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons) {
        // -1 makes the IP ban permanent.
        banIP(ip, associatedUUID, reasons, -1L);
    }

    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons, long expires) {
        Map<String, Object> bannedIPs = (Map<String, Object>) data.get("banned-ips");
        String ipKey = ip.replace(".", "_");

        Map<String, Object> ipBanData = new HashMap<>();
        ipBanData.put("ip", ip);
        ipBanData.put("banned", true);
        ipBanData.put("timestamp", System.currentTimeMillis());
        ipBanData.put("associated-uuid", associatedUUID);
        ipBanData.put("reasons", reasons);
        ipBanData.put("expires", expires);
        // Replaces any earlier ban on the same IP, including its expiry and associated UUID.
        bannedIPs.put(ipKey, ipBanData);
        save();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isIPBanned(String ip) {
        Map<String, Object> bannedIPs = (Map<String, Object>) data.get("banned-ips");
        String ipKey = ip.replace(".", "_");
        if (!bannedIPs.containsKey(ipKey)) {
            return false;
        }
        Map<String, Object> ipBanData = (Map<String, Object>) bannedIPs.get(ipKey);
        boolean banned = ipBanData.containsKey("banned") && (Boolean) ipBanData.get("banned");
        if (!banned) return false;

        Object expiresObj = ipBanData.get("expires");
        long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1;

        // A lapsed IP ban is deleted through unbanIP, which also saves.
        if (expires > 0 && System.currentTimeMillis() > expires) {
            unbanIP(ip);
            return false;
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getIPBanReasons(String ip) {
        Map<String, Object> bannedIPs = (Map<String, Object>) data.get("banned-ips");
        String ipKey = ip.replace(".", "_");
        if (!bannedIPs.containsKey(ipKey)) {
            return new ArrayList<>();
        }
        Map<String, Object> ipBanData = (Map<String, Object>) bannedIPs.get(ipKey);
        if (!ipBanData.containsKey("reasons")) {
            return new ArrayList<>();
        }
        // Returns the stored reasons list itself.
        return (List<String>) ipBanData.get("reasons");
    }

    @Override
    public void unbanIP(String ip) {
        Map<String, Object> bannedIPs = (Map<String, Object>) data.get("banned-ips");
        // Saves even when no entry existed for the IP.
        bannedIPs.remove(ip.replace(".", "_"));
        save();
    }

    @Override
    public void unbanPlayerAndIPs(UUID uuid) {
        // unbanPlayer drops only the ban and leaves ip-history in place, so getPlayerIPs still
        // returns the addresses to unban.
        unbanPlayer(uuid);
        for (String ip : getPlayerIPs(uuid)) {
            unbanIP(ip);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addAuditLog(String action, String target, String executor, String reason) {
        // Created on demand because load does not add this section when it reads an existing file.
        if (!data.containsKey("audit-log")) {
            data.put("audit-log", new ArrayList<Map<String, Object>>());
        }
        List<Map<String, Object>> logs = (List<Map<String, Object>>) data.get("audit-log");

        Map<String, Object> entry = new HashMap<>();
        entry.put("timestamp", System.currentTimeMillis());
        entry.put("action", action);
        entry.put("target", target);
        entry.put("executor", executor);
        // A null or empty reason leaves the key out; it is not stored as an empty value.
        if (reason != null && !reason.isEmpty()) {
            entry.put("reason", reason);
        }
        logs.add(entry);

        // Keep only the last 1000 entries
        if (logs.size() > 1000) {
            List<Map<String, Object>> trimmed = new ArrayList<>(logs.subList(logs.size() - 1000, logs.size()));
            // The trimmed copy replaces the stored list; logs no longer refers to what is stored.
            data.put("audit-log", trimmed);
        }
        save();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getAuditLogs() {
        if (!data.containsKey("audit-log")) {
            return new ArrayList<>();
        }
        Object auditLogObj = data.get("audit-log");
        if (!(auditLogObj instanceof List)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : (List<?>) auditLogObj) {
            if (item instanceof Map) result.add((Map<String, Object>) item);
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> getAuditLogsForTarget(String target) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> entry : getAuditLogs()) {
            // The match ignores case. An entry with no target never matches, because
            // equalsIgnoreCase returns false for null.
            if (target.equalsIgnoreCase((String) entry.get("target"))) {
                result.add(entry);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<UUID> getAllPlayerUUIDs() {
        // Keys that do not parse as UUIDs are skipped, so those entries are never visited by the
        // purge methods.
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        List<UUID> uuids = new ArrayList<>();
        for (String key : players.keySet()) {
            try { uuids.add(UUID.fromString(key)); } catch (IllegalArgumentException ignored) {}
        }
        return uuids;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getAllBannedIPs() {
        Map<String, Object> bannedIPs = (Map<String, Object>) data.get("banned-ips");
        List<String> ips = new ArrayList<>();
        for (String key : bannedIPs.keySet()) {
            ips.add(key.replace("_", "."));
        }
        return ips;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int purgeWarnings(long olderThanMs) {
        // Warnings stamped before now minus olderThanMs are dropped. With olderThanMs = 30 days, a
        // 31-day-old warning goes and a 29-day-old one stays.
        long cutoff = System.currentTimeMillis() - olderThanMs;
        int count = 0;
        for (UUID uuid : getAllPlayerUUIDs()) {
            // This is a copy, so it is written back at 650. An emptied list removes the "warnings"
            // key altogether.
            List<Map<String, Object>> warnings = getWarningsList(uuid);
            int before = warnings.size();
            warnings.removeIf(w -> {
                Object ts = w.get("timestamp");
                return ts instanceof Number && ((Number) ts).longValue() < cutoff;
            });
            if (warnings.size() < before) {
                count += before - warnings.size();
                Map<String, Object> playerData = getOrCreatePlayerData(uuid);
                if (warnings.isEmpty()) playerData.remove("warnings"); else playerData.put("warnings", warnings);
            }
        }
        if (count > 0) save();
        return count;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int purgeExpiredBans(long olderThanMs) {
        // The cutoff applies to the expiry time, not the ban start. With olderThanMs = 7 days, a
        // ban that expired 8 days ago is purged and one that expired 1 day ago is kept. Permanent
        // bans (-1) are never purged.
        long cutoff = System.currentTimeMillis() - olderThanMs;
        int count = 0;
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        for (UUID uuid : getAllPlayerUUIDs()) {
            Map<String, Object> playerData = (Map<String, Object>) players.get(uuid.toString());
            if (playerData != null && playerData.containsKey("ban")) {
                Map<String, Object> banData = (Map<String, Object>) playerData.get("ban");
                Object expiresObj = banData.get("expires");
                long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1;
                if (expires > 0 && expires < cutoff) {
                    playerData.remove("ban");
                    count++;
                }
            }
        }
        if (count > 0) save();
        return count;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int purgeExpiredMutes(long olderThanMs) {
        // Same rule as purgeExpiredBans, applied to temporary mutes.
        long cutoff = System.currentTimeMillis() - olderThanMs;
        int count = 0;
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        for (UUID uuid : getAllPlayerUUIDs()) {
            Map<String, Object> playerData = (Map<String, Object>) players.get(uuid.toString());
            if (playerData != null && playerData.containsKey("mute")) {
                Map<String, Object> muteData = (Map<String, Object>) playerData.get("mute");
                Object expiresObj = muteData.get("expires");
                long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1;
                if (expires > 0 && expires < cutoff) {
                    playerData.remove("mute");
                    count++;
                }
            }
        }
        if (count > 0) save();
        return count;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int purgeIPHistory(long olderThanMs) {
        long cutoff = System.currentTimeMillis() - olderThanMs;
        int count = 0;
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        for (UUID uuid : getAllPlayerUUIDs()) {
            Map<String, Object> playerData = (Map<String, Object>) players.get(uuid.toString());
            if (playerData == null) continue;
            Object lastSeenObj = playerData.get("last-seen");
            // The test uses the player's last-seen time, not per-IP times, so the whole history
            // goes at once. The count is the number of IPs removed. Players without last-seen, and
            // trusted IPs, are left alone.
            if (lastSeenObj instanceof Number && ((Number) lastSeenObj).longValue() < cutoff) {
                List<String> ips = getPlayerIPs(uuid);
                count += ips.size();
                playerData.remove("ip-history");
            }
        }
        if (count > 0) save();
        return count;
    }

    @Override
    public int purgeAuditLog(long olderThanMs) {
        long cutoff = System.currentTimeMillis() - olderThanMs;
        // A fresh list, so the filtered result must be put back into data at 732 for the purge to
        // take effect.
        List<Map<String, Object>> logs = getAuditLogs();
        int before = logs.size();
        logs.removeIf(e -> {
            Object ts = e.get("timestamp");
            return ts instanceof Number && ((Number) ts).longValue() < cutoff;
        });
        int removed = before - logs.size();
        if (removed > 0) {
            data.put("audit-log", logs.isEmpty() ? new ArrayList<>() : logs);
            save();
        }
        return removed;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int purgeInactivePlayers(long inactiveSinceMs) {
        long cutoff = System.currentTimeMillis() - inactiveSinceMs;
        int count = 0;
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        List<String> toRemove = new ArrayList<>();
        for (UUID uuid : getAllPlayerUUIDs()) {
            // Banned and muted players are kept. These checks can themselves remove lapsed bans or
            // mutes and save, even when nothing is purged.
            if (isBanned(uuid) || isMuted(uuid)) continue;
            Map<String, Object> playerData = (Map<String, Object>) players.get(uuid.toString());
            if (playerData == null) continue;
            Object lastSeenObj = playerData.get("last-seen");
            // Players with no numeric last-seen are never removed.
            if (lastSeenObj instanceof Number && ((Number) lastSeenObj).longValue() < cutoff) {
                toRemove.add(uuid.toString());
                count++;
            }
        }
        // Entries are removed only after every player has been checked.
        for (String uuidStr : toRemove) {
            // Drops the whole player record, including warnings and trusted IPs; player-names
            // entries and IP bans are not touched.
            players.remove(uuidStr);
        }
        if (count > 0) save();
        return count;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addTrustedIP(UUID playerUUID, String ip) {
        Map<String, Object> playerData = getOrCreatePlayerData(playerUUID);

        List<String> trusted;
        if (playerData.containsKey("trusted-ips")) {
            trusted = (List<String>) playerData.get("trusted-ips");
        } else {
            trusted = new ArrayList<>();
        }
        playerData.put("trusted-ips", trusted);

        // Duplicates are ignored, and the file is saved only when the IP is new.
        if (!trusted.contains(ip)) {
            trusted.add(ip);
            save();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void removeTrustedIP(UUID playerUUID, String ip) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = playerUUID.toString();
        if (!players.containsKey(uuidStr)) return;

        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("trusted-ips")) return;

        List<String> trusted = (List<String>) playerData.get("trusted-ips");
        // List.remove returns true only when the IP was present, so an absent IP causes no write.
        if (trusted.remove(ip)) {
            save();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getTrustedIPs(UUID playerUUID) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = playerUUID.toString();
        if (!players.containsKey(uuidStr)) {
            return new ArrayList<>();
        }
        Map<String, Object> playerData = (Map<String, Object>) players.get(uuidStr);
        if (!playerData.containsKey("trusted-ips")) {
            return new ArrayList<>();
        }
        Object trustedObj = playerData.get("trusted-ips");
        // Returns a copy that keeps only string items, so changing it does not change storage.
        if (!(trustedObj instanceof List)) return new ArrayList<>();
        List<String> result = new ArrayList<>();
        for (Object item : (List<?>) trustedObj) {
            if (item instanceof String) result.add((String) item);
        }
        return result;
    }

    @Override
    public boolean isTrustedIP(UUID playerUUID, String ip) {
        // Exact string match against the stored IPs, with no key conversion.
        return getTrustedIPs(playerUUID).contains(ip);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clearTrustedIPs(UUID playerUUID) {
        Map<String, Object> players = (Map<String, Object>) data.get("players");
        String uuidStr = playerUUID.toString();
        if (players.containsKey(uuidStr)) {
            ((Map<String, Object>) players.get(uuidStr)).remove("trusted-ips");
            save();
        }
    }

    @Override
    public void reload() {
        // Re-reads the file into a new tree, discarding any in-memory changes that were never
        // saved, such as a last-seen update from a repeat IP.
        load();
    }

    @Override
    public void close() {
        // Nothing to release; the file is only open while save() writes it
    }
}
