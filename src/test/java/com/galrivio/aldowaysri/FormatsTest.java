/*
 * Checks TimeFormat on millisecond and second values, DateParser on several feed date forms plus
 * strings it must refuse, and TrackInfo on a comma-separated stats page and on text that is not
 * one.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    @Test
    public void timesShowMinutesAndFromAnHourOnHours() {
        assertEquals("0:00", TimeFormat.formatTime(-1));
        // 65999 ms is 65.999 s, cut to 65 s, so 1:05; formatDuration takes seconds, and 3723 s is
        // 1 h 2 min 3 s.
        assertEquals("1:05", TimeFormat.formatTime(65999));
        assertEquals("1:02:03", TimeFormat.formatDuration(3723));
    }

    @Test
    public void feedDatesAreReadInTheirSeveralFormsAndOthersRefused() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Formatting in UTC keeps the expected strings independent of the machine's zone.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2026-06-02 10:00", utc.format(DateParser.parse("Tue, 02 Jun 2026 10:00:00 GMT")));
        // 10:00 at +0200 is 08:00 UTC.
        assertEquals("2026-06-02 08:00", utc.format(DateParser.parse("2 Jun 2026 10:00:00 +0200")));
        assertEquals("2026-06-02 10:00", utc.format(DateParser.parse("2026-06-02T10:00:00Z")));
        // A year alone becomes midnight on 1 January, UTC.
        assertEquals("2026-01-01 00:00", utc.format(DateParser.parse("2026")));
        assertNull(DateParser.parse("yesterday"));
        // Trailing text after a valid date makes the whole string refused.
        assertNull(DateParser.parse("Tue, 02 Jun 2026 10:00:00 GMT and more"));
    }

    @Test
    public void aStatsPageIsReadAndAnythingElseIsNot() {
        // Fields 1, 2 and 5 give current listeners 3, status 1 and unique listeners 2; the title
        // is everything from field 7 on, its comma kept.
        TrackInfo info = TrackInfo.parse("<html><body>3,1,7,100,2,128,Band - Song, Part 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(2, info.uniqueListeners);
        assertEquals("Band - Song, Part 2", info.getSongTitle());
        // Text with no commas, or seven fields that are not numbers, yields null.
        assertNull(TrackInfo.parse("<html><body>Server offline</body></html>"));
        assertNull(TrackInfo.parse("a,b,c,d,e,f,g"));
    }
}
