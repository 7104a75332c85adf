/*
 * Checks DurationUtils both ways: parseDuration turns number-unit pairs into milliseconds and
 * returns 0 for any input it rejects, and formatDuration renders milliseconds as space-separated
 * units.
 */
package com.belrirex.sponge.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationUtilsTest {

    @Test
    void parsesEachUnitAndCombinations() {
        assertEquals(30_000L, DurationUtils.parseDuration("30s"));
        assertEquals(600_000L, DurationUtils.parseDuration("10m"));
        // "1H" shows units are case-insensitive, " 7d " that blanks around the input are ignored,
        // and "1h30m" sums 3,600,000 + 1,800,000.
        assertEquals(3_600_000L, DurationUtils.parseDuration("1H"));
        assertEquals(7 * 86_400_000L, DurationUtils.parseDuration(" 7d "));
        assertEquals(2 * 604_800_000L, DurationUtils.parseDuration("2w"));
        assertEquals(5_400_000L, DurationUtils.parseDuration("1h30m"));
    }

    @Test
    void anythingElseIsZero() {
        // Null, empty input, a missing unit, an unknown unit, a negative value, trailing text, a
        // unit before its number and a count beyond the long range all give 0 rather than
        // throwing.
        for (final String bad : new String[] {null, "", "0", "10", "3x", "-5m", "1h x", "h1", "99999999999999999999s"}) {
            assertEquals(0L, DurationUtils.parseDuration(bad), bad);
        }
    }

    @Test
    void formatsDaysHoursMinutesAndSecondsUnderAnHour() {
        // Leftover milliseconds are dropped (45,999 gives "45s") and zero parts are omitted.
        // Seconds show only under an hour: 3,661,000 is 1h 1m 1s but prints "1h 1m". 93,900,000 =
        // 86,400,000 + 7,200,000 + 300,000.
        assertEquals("0s", DurationUtils.formatDuration(-5));
        assertEquals("45s", DurationUtils.formatDuration(45_999));
        assertEquals("1m", DurationUtils.formatDuration(60_000));
        assertEquals("29m 59s", DurationUtils.formatDuration(1_799_000));
        assertEquals("1h 1m", DurationUtils.formatDuration(3_661_000));
        assertEquals("1d 2h 5m", DurationUtils.formatDuration(93_900_000));
    }
}
