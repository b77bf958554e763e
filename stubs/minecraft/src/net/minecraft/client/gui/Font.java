// Stand-in for Minecraft's Font (host stand-in): fixed width, 6 px a character, 9 px lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Every character counts as 6 px here, unlike Minecraft's Font, which adds up each glyph's own
     * advance, so real widths and line wraps differ.
     */
    public int width(String s) { return s.length() * CHAR_WIDTH; }
    public int width(FormattedCharSequence s) { return width(s.text()); }

    /** Word-wrapped lines no wider than maxWidth (a word wider than that is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            while (word.length() > max) {
                if (line.length() > 0) { lines.add(new FormattedCharSequence(line.toString())); line.setLength(0); }
                lines.add(new FormattedCharSequence(word.substring(0, max)));
                word = word.substring(max);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                lines.add(new FormattedCharSequence(line.toString()));
                line.setLength(0);
            } else if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0 || lines.isEmpty()) lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }
}
