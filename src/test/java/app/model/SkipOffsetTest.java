/*
 * Checks the parsing of skip offsets, clock-style times and age ranges against worked values.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrorio.adman.AgeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkipOffsetTest {

    // "N%" is a percent of the duration (0..100), anything else a time; out of range or unparsable gives none.
    // A percent offset is reached when second*100/duration lies between it and 100 (never for an unknown duration);
    // a time offset once the position reaches it.
    @Test
    public void percentAndTimeOffsets() {
        SkipOffset percent = SkipOffset.parseSkipOffset("25%");
        assertTrue(percent.isPercent);
        assertEquals(25, percent.offset);
        // 14 * 100 / 60 = 23, below 25, so the ad is not yet skippable; at 15 the value is exactly
        // 25.
        assertFalse(SkipOffset.isSkippableAt(percent, 14, 60));
        assertTrue(SkipOffset.isSkippableAt(percent, 15, 60));
        // 61 * 100 / 60 = 101, past 100, so a position beyond the duration is refused.
        assertFalse(SkipOffset.isSkippableAt(percent, 61, 60));
        // Duration 0 is the unknown case, so even a position that would qualify is refused.
        assertFalse(SkipOffset.isSkippableAt(percent, 15, 0));

        SkipOffset time = SkipOffset.parseSkipOffset("00:00:05.500");
        assertFalse(time.isPercent);
        // The .500 adds 500 ms to the 5 s.
        assertEquals(5500, time.offset);
        // A time offset ignores the duration, so 0 is passed; one millisecond short is still not
        // skippable.
        assertFalse(SkipOffset.isSkippableAt(time, 5499, 0));
        assertTrue(SkipOffset.isSkippableAt(time, 5500, 0));

        // 101 is outside 0..100.
        assertNull(SkipOffset.parseSkipOffset("101%"));
        assertNull(SkipOffset.parseSkipOffset("soon"));
    }

    // [[hh:]mm:]ss[.fff]: missing or bad parts count 0, -1 only when no time part parses.
    @Test
    public void parseTimeMillis() {
        // 1 h + 2 min + 5 s = 3600000 + 120000 + 5000 ms.
        assertEquals(3725000, AdElement.parseTimeMillis("1:02:05"));
        // With two parts the first is minutes: 90 s plus 250 ms.
        assertEquals(90250, AdElement.parseTimeMillis("01:30.250"));
        assertEquals(30000, AdElement.parseTimeMillis("30"));
        // The unparsable minute part counts as 0, which leaves 10 s.
        assertEquals(10000, AdElement.parseTimeMillis("x:10"));
        // Both parts fail, so the result is -1 rather than 0.
        assertEquals(-1, AdElement.parseTimeMillis("a:b"));
    }

    // AgeRange: "min-max" or one age; format gives "min-max" only for min < max, a single age otherwise, "" for none.
    @Test
    public void ageRangeParseAndFormat() {
        AgeRange range = AgeRange.parse("18-24");
        assertEquals(18, range.minAge);
        assertEquals(24, range.maxAge);
        assertEquals("18-24", range.format());
        // A single age sets the minimum.
        assertEquals(30, AgeRange.parse("30").minAge);
        // min above max: only the min, 30, is shown.
        assertEquals("30", new AgeRange(30, 20).format());
        // With no minimum the max, 25, is shown alone.
        assertEquals("25", new AgeRange(0, 25).format());
        assertEquals("", new AgeRange(0, 0).format());
        assertEquals("", AgeRange.parse("").format());
    }
}
