/*
 * Encodes a sample of each payload type, decodes it from a fresh buffer over only the written
 * bytes, and checks that nothing is left over and every record component matches. The samples
 * reach for edge values: negative and large coordinates, empty strings and lists, non-ASCII and
 * multi-line text, a -1 index, a large double and bytes above 127.
 */
package com.solmerix.movienight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Payloads.*;

import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** Rule: every payload's codec reads back exactly what it wrote, and nothing more. */
class PayloadsTest {
    /**
     * Negative x and y and a z far past 16 bits, so both sign and size of each coordinate must
     * survive.
     */
    private static final BlockPos POS = new BlockPos(-3, -64, 70000);

    @Test
    void everyCodecRoundTrips() throws Exception {
        roundTrip(Menu.CODEC, new Menu(POS, List.of(new Movie("a1", "Äiti (1999)", 1999, 7200), new Movie("", "", 0, 0)), "Could not reach"));
        roundTrip(State.CODEC, new State(7, true, POS, Direction.EAST, 3, 2, "Title", 4, true, 12.5f, 3600f));
        roundTrip(State.CODEC, State.ended(8));
        roundTrip(Frame.CODEC, new Frame(1, 2, 3.25, new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 127}));
        // Catches a double narrowed to float: floats near 1e6 step by 0.0625, so 1000000.1 would
        // read back as 1000000.125.
        roundTrip(Audio.CODEC, new Audio(1, 2, 1e6 + 0.1, 6, new byte[300]));
        roundTrip(Ack.CODEC, new Ack(300, 5, 99.5, 17));
        roundTrip(Prefs.CODEC, new Prefs(false));
        roundTrip(Subtitles.CODEC, new Subtitles(3, List.of("EN", "FI"), -1, List.of()));
        roundTrip(Subtitles.CODEC, new Subtitles(3, List.of("FI"), 0, List.of(new Cue(1.5f, 2.25f, "Yksi\nkaksi"))));
        roundTrip(Control.CODEC, new Control(POS, Action.SUBTITLES, "", -1f));
        roundTrip(Control.CODEC, new Control(POS, Action.PLAY, "movie-id", 0f));
    }

    private static <T extends Record> void roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) throws Exception {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        codec.encode(out, value);
        // Decoding from a new buffer holding only the written bytes makes a codec that reads past
        // its own data fail.
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(out.toByteArray());
        T back = codec.decode(in);
        // Zero bytes left proves decode consumed exactly what encode wrote.
        assertEquals(0, in.readableBytes(), value::toString);
        for (RecordComponent c : value.getClass().getRecordComponents()) {
            // deepEquals compares byte arrays by content, where a record's own equals compares
            // them by reference.
            assertTrue(Objects.deepEquals(c.getAccessor().invoke(value), c.getAccessor().invoke(back)), () -> c + " of " + value);
        }
    }
}
