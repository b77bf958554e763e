/*
 * Feeds Srt.parse one SRT text that covers its input variants and compares the whole list of cues.
 */
package com.solmerix.movienight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solmerix.movienight.Payloads.Cue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Rule: Srt.parse reads what Jellyfin hands over into sorted cues with plain text. */
class SrtTest {
    @Test
    void parsesTimesAndTextAndDropsEmptyOrNonPositiveCues() {
        String srt = "\ufeff1\r\n00:00:05.5 --> 00:00:06,25\r\n<i>Late</i> {\\an8}line\r\n\r\n"
                + "2\r\n00:00:01,000 --> 00:00:02.123 X1:10\r\nFirst\r\n<b>second</b>\r\n\r\n"
                + "3\r\n00:00:03,000 --> 00:00:03,000\r\nZero\r\n\r\n"
                + "4\r\n00:00:04,000 --> 00:00:03,000\r\nBackwards\r\n\r\n"
                + "5\r\n00:00:04,000 --> 00:00:05,000\r\n<b></b>\r\n\r\n"
                + "6\r\n1:02:03,5 --> 1:02:04,05\r\nHour";
        // A leading BOM, a dot or comma before fractions (06,25 is 6.25; 1:02:03,5 is 3723.5),
        // text after the end time and tags are all handled. Cues 3, 4 and 5 drop for zero length,
        // backwards times and empty text, and cue 2 sorts first.
        assertEquals(List.of(new Cue(1, 2 + .123f, "First\nsecond"), new Cue(5.5f, 6.25f, "Late line"),
                new Cue(3723.5f, 3724 + .05f, "Hour")), Srt.parse(srt));
    }
}
