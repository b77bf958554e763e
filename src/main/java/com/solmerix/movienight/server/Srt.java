/*
 * Turns SubRip text into cues sorted by start time. Each line holding a start --> end timestamp
 * opens a cue whose text is the following non-blank lines, with tags removed, joined by newlines
 * and cut to 400 characters. Cues with no text, or whose end is not after their start, are
 * dropped.
 */
package com.solmerix.movienight.server;

import com.solmerix.movienight.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SubRip (.srt) parsing; what Jellyfin hands over. */
final class Srt {

    private static final Pattern TIME = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");
    /**
     * Removes markup tags such as <i> and brace tags that start with a backslash.
     */
    private static final Pattern TAGS = Pattern.compile("<[^>]*>|\\{\\\\[^}]*\\}");

    static List<Payloads.Cue> parse(String srt) {
        List<Payloads.Cue> cues = new ArrayList<>();
        // Dropping byte-order marks and carriage returns lets CRLF files split exactly like LF
        // ones.
        String[] lines = srt.replace("\ufeff", "").replace("\r", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher time = TIME.matcher(lines[i]);
            if (!time.find()) {
                continue; // index numbers, stray blanks and noise
            }
            float start = seconds(time, 1);
            float end = seconds(time, 5);
            StringBuilder text = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].isBlank()) {
                String line = TAGS.matcher(lines[++i]).replaceAll("").strip();
                if (!line.isEmpty()) { // lines made only of tags are skipped
                    if (!text.isEmpty()) {
                        text.append('\n');
                    }
                    text.append(line);
                }
            }
            if (!text.isEmpty() && end > start) {
                cues.add(new Payloads.Cue(start, end,
                        text.length() > 400 ? text.substring(0, 400) : text.toString()));
            }
        }
        cues.sort((a, b) -> Float.compare(a.start(), b.start())); // some files are out of order
        return cues;
    }

    private static float seconds(Matcher time, int off) {
        // Padding to three digits reads the field as a decimal fraction: "5" gives "500", 0.5 s;
        // "05" gives 0.05 s; "123" gives 0.123 s.
        String ms = (time.group(off + 3) + "00").substring(0, 3); // "5" means 5/10 s, not 5 ms
        return Integer.parseInt(time.group(off)) * 3600 + Integer.parseInt(time.group(off + 1)) * 60
                + Integer.parseInt(time.group(off + 2)) + Integer.parseInt(ms) / 1000f;
    }

    private Srt() {
    }

}
