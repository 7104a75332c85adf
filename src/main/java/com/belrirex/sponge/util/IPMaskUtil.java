package com.belrirex.sponge.util;

import com.belrirex.sponge.config.ConfigManager;

import org.spongepowered.api.command.CommandCause;

public class IPMaskUtil {

    /**
     * Masks an IP based on the plugin config and whether the viewer
     * has the belrirex.ip.full permission.
     *
     * @param rawIP  the real IP
     * @param viewer the CommandCause of whoever is running the command
     * @param config the config manager
     * @return masked IP string
     */
    public static String mask(String rawIP, CommandCause viewer, ConfigManager config) {
        // With masking disabled every viewer sees the raw IP regardless of permission.
        if (!config.isIPMaskingEnabled()) return rawIP;

        // Viewers with the full-IP permission see the raw IP
        if (viewer != null && viewer.hasPermission("belrirex.ip.full")) {
            return rawIP;
        }

        return applyMask(rawIP, config.getIPMaskFormat());
    }

    private static String applyMask(String ip, String format) {
        String[] parts = ip.split("\\.");
        // Anything that does not split into exactly four dot-separated parts, such as IPv6, is
        // shown unmasked.
        if (parts.length != 4) return ip; // Not an IPv4, return as-is

        return switch (format) {
            case "last-two-octets" -> parts[0] + "." + parts[1] + ".*.*";
            case "full-mask" -> "*.*.*.*";
            default -> // "last-octet"
                    parts[0] + "." + parts[1] + "." + parts[2] + ".*";
        };
    }
}
