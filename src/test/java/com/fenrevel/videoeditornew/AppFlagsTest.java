/*
 * Pins the text AppFlags gives for byte counts (setBytes) and for track times in milliseconds
 * (getTimeForTrackFormat).
 */
package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppFlagsTest {

    @Test
    public void setBytesPicksTheUnitAndNamesExactBoundaries() {
        AppFlags flags = new AppFlags();
        assertEquals("1023 Byte", flags.setBytes(1023));
        // Exactly 1024, 1024² and 1024³ print a bare "1" with the unit. Other values print two
        // decimals, as the 3.00 GB case shows.
        assertEquals("1 KB", flags.setBytes(1024));
        assertEquals("1.50 KB", flags.setBytes(1536));
        assertEquals("1 MB", flags.setBytes(1024 * 1024));
        // 1024 * 1024 * 9 / 4 = 2359296 bytes, which is 2.25 MB.
        assertEquals("2.25 MB", flags.setBytes(1024 * 1024 * 9 / 4));
        assertEquals("1 GB", flags.setBytes(1024L * 1024 * 1024));
        // The L keeps 3 × 1024³ = 3221225472 from overflowing int before it is passed.
        assertEquals("3.00 GB", flags.setBytes(3L * 1024 * 1024 * 1024));
    }

    @Test
    public void trackFormatPadsMinutesOnlyWithTheFlagAndNeverRollsIntoHours() {
        // 125000 ms is 2 min 5 s. The flag only decides whether the minutes get a leading zero.
        assertEquals("2:05", AppFlags.getTimeForTrackFormat(125000, false));
        assertEquals("02:05", AppFlags.getTimeForTrackFormat(125000, true));
        assertEquals("10:00", AppFlags.getTimeForTrackFormat(600000, true));
        // 3900000 ms is 65 min, shown as 65:00 rather than being split into hours.
        assertEquals("65:00", AppFlags.getTimeForTrackFormat(3900000, true));
        // 59999 ms is cut down to 59 s, not rounded up to 1:00.
        assertEquals("0:59", AppFlags.getTimeForTrackFormat(59999, false));
    }
}
