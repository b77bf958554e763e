package com.solmerix.movienight;

import net.minecraft.util.StringRepresentable;

/**
 * Which output channel a {@link SpeakerBlock} plays. {@link #AUTO} (the default) means "work out
 * which channel this is from where it stands"; any other value pins the speaker to that channel.
 *
 * <p>{@link #pcmIndex()} maps the non-auto channels onto PCM channel order
 * ({@code [FL, FR, C, SW, SL, SR]}).
 */
public enum SpeakerChannel implements StringRepresentable {
    /**
     * Declaration order matters: AUTO must stay first and the rest must follow PCM order, because
     * pcmIndex, ofPcmIndex and next all work on ordinals.
     */
    AUTO("auto", "Auto (from position)"),
    FRONT_LEFT("front_left", "Front Left"),
    FRONT_RIGHT("front_right", "Front Right"),
    CENTER("center", "Center"),
    SUBWOOFER("subwoofer", "Subwoofer"),
    SURROUND_LEFT("surround_left", "Surround Left"),
    SURROUND_RIGHT("surround_right", "Surround Right");

    private final String name;

    /** Human-readable name, for chat feedback. */
    public final String label;

    SpeakerChannel(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /** Index into a PCM frame's channels, or {@code -1} for {@link #AUTO}. */
    public int pcmIndex() {
        // For example FRONT_LEFT (ordinal 1) gives 0 and SURROUND_RIGHT (6) gives 5.
        return ordinal() - 1;
    }

    public static SpeakerChannel ofPcmIndex(int index) {
        // Accepts -1 to 5; -1 gives AUTO, and any other value throws
        // ArrayIndexOutOfBoundsException.
        return values()[index + 1];
    }

    /** The next channel in cycle order, wrapping back to {@link #AUTO} after the last one. */
    public SpeakerChannel next() {
        // SURROUND_RIGHT is ordinal 6, and (6 + 1) % 7 = 0, which is AUTO.
        return values()[(ordinal() + 1) % values().length];
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
