/*
 * Defines every custom network message between server and clients as a record with a type id in
 * the mod's namespace and a StreamCodec built from a private write and read pair. Each read must
 * consume fields in exactly the order its write emits them, or every later field is misparsed.
 * Enums travel by ordinal, so reordering Action or Direction handling on one side breaks the
 * other. Lists travel as a VarInt count followed by their elements.
 */
package com.solmerix.movienight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** All network messages between server and clients. */
public final class Payloads {
    private Payloads() {}

    /**
     * Sent by ordinal inside Control, so new constants belong at the end to keep the existing
     * ordinals stable.
     */
    public enum Action { PLAY, PAUSE, RESUME, STOP, SEEK_BY, SUBTITLES }

    /**
     * A movie is never sent on its own; its fields are encoded inline inside Menu.
     */
    public record Movie(String id, String title, int year, int seconds) {}

    /** Server → client: the movie list for a screen, plus an error message. */
    public record Menu(BlockPos anchor, List<Movie> movies, String error) implements CustomPacketPayload {
        /**
         * Menu is registered with the 8 MiB large-payload limit in MovieNight.
         */
        public static final CustomPacketPayload.Type<Menu> TYPE =
                new CustomPacketPayload.Type<>(MovieNight.id("menu"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Menu> CODEC = StreamCodec.ofMember(Menu::write, Menu::read);

        private static Menu read(RegistryFriendlyByteBuf buf) {
            BlockPos anchor = buf.readBlockPos();
            // Layout: anchor, then the movie count, then id, title, year and seconds for each
            // movie, with the error string last.
            int count = buf.readVarInt();
            List<Movie> movies = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so these reads happen in the order write
                // emits id, title, year and seconds.
                movies.add(new Movie(buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readVarInt()));
            }
            return new Menu(anchor, movies, buf.readUtf());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(anchor);
            buf.writeVarInt(movies.size());
            for (Movie movie : movies) {
                buf.writeUtf(movie.id);
                buf.writeUtf(movie.title);
                buf.writeVarInt(movie.year);
                buf.writeVarInt(movie.seconds);
            }
            // The error string is written on every message, so the field has to be set even when
            // there is no error.
            buf.writeUtf(error);
        }

        @Override
        public CustomPacketPayload.Type<Menu> type() {
            return TYPE;
        }
    }

    /** Playback state of a session. {@code active=false} ends the session. */
    public record State(
            int session, boolean active, BlockPos anchor, Direction facing,
            int width, int height,
            String title, int epoch, boolean paused, float position, float duration
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE =
                new CustomPacketPayload.Type<>(MovieNight.id("state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.ofMember(State::write, State::read);

        /**
         * Builds the end-of-session message for one session id with active=false; every other
         * field is set to a fixed zero or empty value.
         */
        public static State ended(int session) {
            return new State(session, false, BlockPos.ZERO, Direction.NORTH, 0, 0, "", 0, false, 0f, 0f);
        }

        private static State read(RegistryFriendlyByteBuf buf) {
            // Constructor arguments are read left to right, matching the order of the write calls
            // below, with facing read as an enum ordinal.
            return new State(
                    buf.readVarInt(), buf.readBoolean(), buf.readBlockPos(), buf.readEnum(Direction.class),
                    buf.readVarInt(), buf.readVarInt(), buf.readUtf(),
                    buf.readVarInt(), buf.readBoolean(), buf.readFloat(), buf.readFloat());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(session);
            buf.writeBoolean(active);
            buf.writeBlockPos(anchor);
            buf.writeEnum(facing);
            buf.writeVarInt(width);
            buf.writeVarInt(height);
            buf.writeUtf(title);
            buf.writeVarInt(epoch);
            buf.writeBoolean(paused);
            buf.writeFloat(position);
            buf.writeFloat(duration);
        }

        @Override
        public CustomPacketPayload.Type<State> type() {
            return TYPE;
        }
    }

    public record Frame(int session, int epoch, double pts, byte[] jpeg) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Frame> TYPE =
                new CustomPacketPayload.Type<>(MovieNight.id("frame"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Frame> CODEC = StreamCodec.ofMember(Frame::write, Frame::read);

        private static Frame read(RegistryFriendlyByteBuf buf) {
            // The reader refuses byte arrays longer than 8 MiB, which matches the payload cap set
            // in MovieNight.
            return new Frame(buf.readVarInt(), buf.readVarInt(), buf.readDouble(),
                    buf.readByteArray(8 * 1024 * 1024));
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(session);
            buf.writeVarInt(epoch);
            buf.writeDouble(pts);
            buf.writeByteArray(jpeg);
        }

        @Override
        public CustomPacketPayload.Type<Frame> type() {
            return TYPE;
        }
    }

    public record Audio(int session, int epoch, double pts, int channels, byte[] pcm) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Audio> TYPE =
                new CustomPacketPayload.Type<>(MovieNight.id("audio51"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Audio> CODEC = StreamCodec.ofMember(Audio::write, Audio::read);

        private static Audio read(RegistryFriendlyByteBuf buf) {
            // The PCM array is limited to 1 MiB on read, tighter than the 8 MiB payload cap, so
            // each chunk a sender writes has to stay within 1 MiB.
            return new Audio(buf.readVarInt(), buf.readVarInt(), buf.readDouble(),
                    buf.readVarInt(), buf.readByteArray(1024 * 1024));
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(session);
            buf.writeVarInt(epoch);
            buf.writeDouble(pts);
            // channels is written before the byte array, the same order read uses.
            buf.writeVarInt(channels);
            buf.writeByteArray(pcm);
        }

        @Override
        public CustomPacketPayload.Type<Audio> type() {
            return TYPE;
        }
    }

    /** Client → server: playback position report. */
    public record Ack(int session, int epoch, double pts, int dropped) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Ack> TYPE =
                new CustomPacketPayload.Type<>(MovieNight.id("ack"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ack> CODEC = StreamCodec.ofMember(Ack::write, Ack::read);

        private static Ack read(RegistryFriendlyByteBuf buf) {
            // Reads session, epoch, pts and dropped in the same order that write sends them.
            return new Ack(buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readVarInt());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(session);
            buf.writeVarInt(epoch);
            buf.writeDouble(pts);
            buf.writeVarInt(dropped);
        }

        @Override
        public CustomPacketPayload.Type<Ack> type() {
            return TYPE;
        }
    }

    /** Client → server: preferences (4K opt-in). */
    public record Prefs(boolean allow4k) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Prefs> TYPE =
                new CustomPacketPayload.Type<>(MovieNight.id("prefs"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Prefs> CODEC = StreamCodec.ofMember(Prefs::write, Prefs::read);

        private static Prefs read(RegistryFriendlyByteBuf buf) {
            // A single boolean is the whole message.
            return new Prefs(buf.readBoolean());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeBoolean(allow4k);
        }

        @Override
        public CustomPacketPayload.Type<Prefs> type() {
            return TYPE;
        }
    }

    /** One subtitle line with its start and end time. */
    public record Cue(float start, float end, String text) {}

    /** Server → client: the subtitle tracks, the selected one, and its cues. */
    public record Subtitles(int session, List<String> tracks, int selected, List<Cue> cues)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Subtitles> TYPE =
                new CustomPacketPayload.Type<>(MovieNight.id("subtitles"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Subtitles> CODEC =
                StreamCodec.ofMember(Subtitles::write, Subtitles::read);

        private static Subtitles read(RegistryFriendlyByteBuf buf) {
            int session = buf.readVarInt();
            int trackCount = buf.readVarInt();
            List<String> tracks = new ArrayList<>(trackCount);
            for (int i = 0; i < trackCount; i++) {
                tracks.add(buf.readUtf());
            }
            // Undoes the +1 shift applied in write: a 0 on the wire becomes -1 for no track, and a
            // 3 becomes track index 2.
            int selected = buf.readVarInt() - 1;
            int cueCount = buf.readVarInt();
            List<Cue> cues = new ArrayList<>(cueCount);
            for (int i = 0; i < cueCount; i++) {
                cues.add(new Cue(buf.readFloat(), buf.readFloat(), buf.readUtf()));
            }
            return new Subtitles(session, tracks, selected, cues);
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(session);
            buf.writeVarInt(tracks.size());
            for (String track : tracks) buf.writeUtf(track);
            buf.writeVarInt(selected + 1); // -1 (none) as 0
            // Cues follow as a count and then start, end and text for each cue, which is the order
            // read expects.
            buf.writeVarInt(cues.size());
            for (Cue cue : cues) {
                buf.writeFloat(cue.start());
                buf.writeFloat(cue.end());
                buf.writeUtf(cue.text());
            }
        }

        @Override
        public CustomPacketPayload.Type<Subtitles> type() {
            return TYPE;
        }
    }

    /** Client → server: viewer action on a screen. */
    public record Control(BlockPos anchor, Action action, String movieId, float value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Control> TYPE =
                new CustomPacketPayload.Type<>(MovieNight.id("control"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Control> CODEC = StreamCodec.ofMember(Control::write, Control::read);

        private static Control read(RegistryFriendlyByteBuf buf) {
            // Reads anchor, the action ordinal, movieId and value in that order.
            return new Control(buf.readBlockPos(), buf.readEnum(Action.class), buf.readUtf(), buf.readFloat());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeBlockPos(anchor);
            buf.writeEnum(action);
            // movieId is written for every action, so it has to be set even when the action uses
            // no movie.
            buf.writeUtf(movieId);
            buf.writeFloat(value);
        }

        @Override
        public CustomPacketPayload.Type<Control> type() {
            return TYPE;
        }
    }
}
