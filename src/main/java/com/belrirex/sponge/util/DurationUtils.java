package com.belrirex.sponge.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses durations such as "30s", "10m", "1h", "7d" or "2w" and formats milliseconds back into
 * a short form such as "1d 2h 5m".
 */
public class DurationUtils {

    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhdw])");

    /**
     * Returns the duration in milliseconds, or 0 for "0" and for anything that is not made of
     * number-unit pairs; callers treat 0 as invalid or as "off".
     */
    public static long parseDuration(String input) {
        if (input == null) return 0;
        String value = input.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return 0;

        Matcher matcher = DURATION.matcher(value);
        long total = 0;
        int end = 0;
        while (matcher.find()) {
            if (matcher.start() != end) return 0;
            end = matcher.end();
            long amount;
            try {
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
            total += amount * unitMillis(matcher.group(2).charAt(0));
        }
        return end == value.length() ? total : 0;
    }

    private static long unitMillis(char unit) {
        switch (unit) {
            case 's': return 1000L;
            case 'm': return 60_000L;
            case 'h': return 3_600_000L;
            case 'd': return 86_400_000L;
            default:  return 604_800_000L;
        }
    }

    /**
     * Formats milliseconds as days, hours, minutes and, under a minute, seconds, e.g. "1d 2h 5m".
     */
    public static String formatDuration(long millis) {
        if (millis < 1000) return "0s";
        long seconds = millis / 1000;
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (days == 0 && hours == 0 && (minutes == 0 || secs > 0)) sb.append(secs).append("s ");
        return sb.toString().trim();
    }
}
