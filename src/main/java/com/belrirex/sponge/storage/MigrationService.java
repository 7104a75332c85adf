/*
 * Copies every record from one storage provider into another and tallies what was written in a
 * MigrationResult. Players are handled one UUID at a time: name, IP history, warnings, then any
 * ban and mute. Banned IPs and the audit log follow in their own loops. Each player, IP and audit
 * entry sits in its own try, so a failure is added to the result's errors and the run moves on to
 * the next item.
 */
package com.belrirex.sponge.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MigrationService {

    public MigrationResult migrate(StorageProvider source, StorageProvider target) {
        MigrationResult result = new MigrationResult();
        List<UUID> uuids = source.getAllPlayerUUIDs();

        for (UUID uuid : uuids) {
            try {
                String name = source.getPlayerName(uuid);
                // A missing or empty name is only skipped; the player's IPs, warnings, ban and
                // mute are still copied.
                if (name != null && !name.isEmpty()) {
                    target.logPlayerName(uuid, name);
                    result.playersMigrated++;
                }

                for (String ip : source.getPlayerIPs(uuid)) {
                    target.logPlayerIP(uuid, ip);
                    result.ipHistoryMigrated++;
                }

                for (Map<String, Object> w : source.getWarningsList(uuid)) {
                    String reason = (String) w.get("reason");
                    // Only reason and issuer carry over; an absent issuer key becomes "Unknown",
                    // and a non-String value throws and ends this player's copy.
                    String issuer = (String) w.getOrDefault("issuer", "Unknown");
                    if (reason != null) {
                        target.addWarning(uuid, reason, issuer);
                        result.warningsMigrated++;
                    }
                }

                if (source.isBanned(uuid)) {
                    List<String> reasons = source.getBanReasons(uuid);
                    long expiry = source.getBanExpiry(uuid);
                    // An expiry of 0 or less is treated as permanent. A temporary ban copies only
                    // the time left, so a ban set to end in 10 minutes is copied with about 600000
                    // ms. One already expired is neither copied nor counted.
                    if (expiry > 0) {
                        long remaining = expiry - System.currentTimeMillis();
                        if (remaining > 0) {
                            target.tempBanPlayer(uuid, reasons, remaining);
                            result.bansMigrated++;
                        }
                    } else {
                        target.banPlayer(uuid, reasons);
                        result.bansMigrated++;
                    }
                }

                if (source.isMuted(uuid)) {
                    String reason = source.getMuteReason(uuid);
                    long expiry = source.getMuteExpiry(uuid);
                    // Same rule as bans: only the time left is copied and expired mutes are
                    // dropped. The original issuer is replaced by "Migrated" in both branches.
                    if (expiry > 0) {
                        long remaining = expiry - System.currentTimeMillis();
                        if (remaining > 0) {
                            target.tempMutePlayer(uuid, reason, "Migrated", remaining);
                            result.mutesMigrated++;
                        }
                    } else {
                        target.mutePlayer(uuid, reason, "Migrated");
                        result.mutesMigrated++;
                    }
                }

            } catch (Exception e) {
                // Records already written for this UUID stay in the target and stay counted; only
                // the rest of this player is skipped.
                result.errors.add("Error migrating UUID " + uuid + ": " + e.getMessage());
            }
        }

        for (String ip : source.getAllBannedIPs()) {
            try {
                List<String> reasons = source.getIPBanReasons(ip);
                // The associated UUID and any expiry are not copied, so every IP ban is written
                // as permanent.
                target.banIP(ip, null, reasons);
                result.ipBansMigrated++;
            } catch (Exception e) {
                result.errors.add("Error migrating IP ban " + ip + ": " + e.getMessage());
            }
        }

        for (Map<String, Object> entry : source.getAuditLogs()) {
            try {
                String action   = (String) entry.get("action");
                String targetStr = (String) entry.get("target");
                String executor  = (String) entry.getOrDefault("executor", "Unknown");
                String reason    = (String) entry.get("reason");
                // Entries lacking action or target are dropped uncounted; a null reason is passed
                // on, and no timestamp is carried over.
                if (action != null && targetStr != null) {
                    target.addAuditLog(action, targetStr, executor, reason);
                    result.auditsMigrated++;
                }
            } catch (Exception e) {
                result.errors.add("Error migrating audit entry: " + e.getMessage());
            }
        }

        // Exceptions from the three list calls on the source are not caught and leave this method
        // without a result.
        return result;
    }
}
