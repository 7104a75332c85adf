/*
 * Keeps a player whitelist in whitelist.toml under the plugin's data directory, held in memory as
 * three string lists keyed "whitelisted-players", "whitelisted-uuids" and "whitelisted-ips". The
 * constructor loads the file, first creating it with empty lists if it is absent. Each add or
 * remove edits the in-memory list and then writes the whole map back. If the file cannot be
 * parsed, the lists start empty and the unreadable flag blocks every save until a reload succeeds.
 */
package com.belrirex.sponge.whitelist;

import com.belrirex.sponge.BelriRexPlugin;
import com.belrirex.sponge.toml4j.Toml;
import com.belrirex.sponge.toml4j.TomlWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WhitelistManager {
    
    private final BelriRexPlugin plugin;
    private File whitelistFile;
    private Toml whitelistConfig;
    private Map<String, Object> whitelistData;
    /** Set while whitelist.toml cannot be read, so that saves leave its entries on disk. */
    private boolean unreadable;
    
    public WhitelistManager(BelriRexPlugin plugin) {
        this.plugin = plugin;
        loadWhitelist();
    }
    
    private void loadWhitelist() {
        // Locate whitelist.toml in the data directory
        whitelistFile = new File(plugin.getDataDirectory().toFile(), "whitelist.toml");
        
        // Create the whitelist file if it doesn't exist
        if (!whitelistFile.exists()) {
            // If creation fails, the error is logged and the read below still runs, so its failure
            // path sets the empty lists.
            try {
                whitelistFile.createNewFile();
                whitelistData = new java.util.HashMap<>();
                whitelistData.put("whitelisted-players", new java.util.ArrayList<>());
                whitelistData.put("whitelisted-uuids", new java.util.ArrayList<>());
                whitelistData.put("whitelisted-ips", new java.util.ArrayList<>());
                saveWhitelist();
            } catch (IOException e) {
                plugin.getLogger().error("Could not create whitelist.toml: " + e.getMessage());
            }
        }
        
        // Load the whitelist data
        try {
            // The read replaces all three lists, and a key missing from the file becomes a new
            // empty list, so the casts in the other methods always find a list.
            whitelistConfig = new Toml().read(whitelistFile);
            unreadable = false;
            whitelistData = new java.util.HashMap<>();
            whitelistData.put("whitelisted-players", whitelistConfig.getList("whitelisted-players", new java.util.ArrayList<>()));
            whitelistData.put("whitelisted-uuids", whitelistConfig.getList("whitelisted-uuids", new java.util.ArrayList<>()));
            whitelistData.put("whitelisted-ips", whitelistConfig.getList("whitelisted-ips", new java.util.ArrayList<>()));
        } catch (Exception e) {
            plugin.getLogger().error("Could not load whitelist.toml: " + e.getMessage());
            // With empty lists, isWhitelisted returns false for everyone until a successful
            // reload, and edits made meanwhile live only in memory.
            unreadable = true;
            whitelistData = new java.util.HashMap<>();
            whitelistData.put("whitelisted-players", new java.util.ArrayList<>());
            whitelistData.put("whitelisted-uuids", new java.util.ArrayList<>());
            whitelistData.put("whitelisted-ips", new java.util.ArrayList<>());
        }
    }
    
    private void saveWhitelist() {
        // Without this guard, the first add or remove after a failed read would replace the file
        // on disk with the empty lists.
        if (unreadable) {
            plugin.getLogger().error("whitelist.toml could not be read, so it is not overwritten; fix it and reload.");
            return;
        }
        try {
            TomlWriter writer = new TomlWriter();
            writer.write(whitelistData, whitelistFile);
        } catch (IOException e) {
            plugin.getLogger().error("Could not save whitelist.toml: " + e.getMessage());
        }
    }
    
    public void reloadWhitelist() {
        loadWhitelist();
    }
    
    /**
     * A match on any one of the three lists is enough. Names are looked up lowercased, so a name
     * entry written with capitals in the file never matches. A null name or UUID throws
     * NullPointerException.
     */
    public boolean isWhitelisted(String playerName, java.util.UUID uuid, String ipAddress) {
        List<String> whitelistedPlayers = (List<String>) whitelistData.get("whitelisted-players");
        List<String> whitelistedUUIDs = (List<String>) whitelistData.get("whitelisted-uuids");
        List<String> whitelistedIPs = (List<String>) whitelistData.get("whitelisted-ips");
        
        return whitelistedPlayers.contains(playerName.toLowerCase()) ||
               whitelistedUUIDs.contains(uuid.toString()) ||
               whitelistedIPs.contains(ipAddress);
    }
    
    public void addPlayer(String playerName) {
        List<String> whitelistedPlayers = (List<String>) whitelistData.get("whitelisted-players");
        // Lowercasing makes "Steve" and "steve" one entry, and a repeated add skips the write.
        if (!whitelistedPlayers.contains(playerName.toLowerCase())) {
            whitelistedPlayers.add(playerName.toLowerCase());
            saveWhitelist();
        }
    }
    
    public void removePlayer(String playerName) {
        List<String> whitelistedPlayers = (List<String>) whitelistData.get("whitelisted-players");
        // The file is rewritten even when the name was not present.
        whitelistedPlayers.remove(playerName.toLowerCase());
        saveWhitelist();
    }
    
    public void addUUID(java.util.UUID uuid) {
        List<String> whitelistedUUIDs = (List<String>) whitelistData.get("whitelisted-uuids");
        // The UUID is stored in its toString form, the same form that isWhitelisted compares.
        if (!whitelistedUUIDs.contains(uuid.toString())) {
            whitelistedUUIDs.add(uuid.toString());
            saveWhitelist();
        }
    }
    
    public void removeUUID(java.util.UUID uuid) {
        List<String> whitelistedUUIDs = (List<String>) whitelistData.get("whitelisted-uuids");
        whitelistedUUIDs.remove(uuid.toString());
        saveWhitelist();
    }
    
    public void addIP(String ipAddress) {
        List<String> whitelistedIPs = (List<String>) whitelistData.get("whitelisted-ips");
        // The address is stored exactly as given, so two spellings of one address become separate
        // entries.
        if (!whitelistedIPs.contains(ipAddress)) {
            whitelistedIPs.add(ipAddress);
            saveWhitelist();
        }
    }
    
    public void removeIP(String ipAddress) {
        List<String> whitelistedIPs = (List<String>) whitelistData.get("whitelisted-ips");
        whitelistedIPs.remove(ipAddress);
        saveWhitelist();
    }
    
    /**
     * The list returned is the same object held in the map, so edits made through it reach disk
     * only when a later add or remove triggers a save.
     */
    public List<String> getWhitelistedPlayers() {
        return (List<String>) whitelistData.get("whitelisted-players");
    }
    
    public List<String> getWhitelistedUUIDs() {
        return (List<String>) whitelistData.get("whitelisted-uuids");
    }
    
    public List<String> getWhitelistedIPs() {
        return (List<String>) whitelistData.get("whitelisted-ips");
    }
}
