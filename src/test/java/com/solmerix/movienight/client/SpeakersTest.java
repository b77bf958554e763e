/*
 * Places speaker blocks around a 3x2 wall and cycles one speaker's channel by right-clicks. It
 * then checks which speakers Speakers.near picks for the wall, and where Speakers.layout puts each
 * of its six channels with and without them. A second test checks that SpeakerChannel's order
 * matches the PCM channel indices in Speakers, and that next() wraps around back to AUTO.
 */
package com.solmerix.movienight.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Cinema;
import com.solmerix.movienight.ModContent;
import com.solmerix.movienight.SpeakerBlock;
import com.solmerix.movienight.SpeakerChannel;
import com.solmerix.movienight.server.ScreenRect;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 12: speakers cycle their channel, and the client lays the 5.1 channels out where they stand. */
class SpeakersTest {
    static Cinema cinema;

    @BeforeAll
    static void boot() throws Exception {
        cinema = new Cinema("");
        cinema.wall(3, 2);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    /**
     * All speakers stand at y 64; only x and z vary.
     */
    static BlockPos speaker(int x, int z) {
        BlockPos pos = new BlockPos(x, 64, z);
        cinema.host.place(cinema.viewer, ModContent.SPEAKER_ITEM, pos);
        return pos;
    }

    /**
     * Sets sneaking before the click because sneaking changes what a click does. Returns the
     * newest chat line, which assumes each use adds a message.
     */
    static String click(BlockPos pos, boolean sneaking) {
        cinema.host.sneak(cinema.viewer, sneaking);
        cinema.host.use(cinema.viewer, pos);
        List<String> messages = cinema.host.messages(cinema.viewer);
        return messages.get(messages.size() - 1);
    }

    @Test
    void clicksCycleTheChannelAndLayoutPlacesChannelsWhereSpeakersStand() {
        Host host = cinema.host;
        // The wall spans x 0 to 3 at z 2. Left and right stand just beyond its edges, middle
        // stands in front of it, and rearLeft stands 7 blocks further back on the left.
        BlockPos left = speaker(-2, 3), right = speaker(5, 3), middle = speaker(1, 3), rearLeft = speaker(-2, 10);
        BlockPos pinned = speaker(5, 10);
        speaker(40, 3);
        assertEquals("Speaker channel: Front Left", click(pinned, false));
        assertEquals("Speaker channel: Front Right", click(pinned, false));
        assertEquals("Speaker channel: Front Right", click(pinned, true));
        assertEquals("Speaker channel: Center", click(pinned, false));
        // Syncing first lets the client's copy of the block state show CENTER.
        host.syncClient();
        assertEquals(SpeakerChannel.CENTER, host.onClient(() -> host.client().level.getBlockState(pinned).getValue(SpeakerBlock.CHANNEL)));

        Vec3[] channels = host.onClient(() -> {
            ScreenRect rect = ScreenRect.find(host.client().level, new BlockPos(2, 65, 2));
            assertEquals(Set.of(left, right, middle, rearLeft, pinned), Set.copyOf(Speakers.near(rect)));
            // With no speakers, layout falls back to the wall's edges at z 2.5. Front left and
            // right sit at x 0 and 3, centre and LFE at the middle (x 1.5), and the two surrounds
            // reuse the left and right edges.
            assertArrayEquals(new Vec3[] {new Vec3(0, 65, 2.5), new Vec3(3, 65, 2.5), new Vec3(1.5, 65, 2.5),
                    new Vec3(1.5, 65, 2.5), new Vec3(0, 65, 2.5), new Vec3(3, 65, 2.5)}, Speakers.layout(rect, List.of()));
            return Speakers.layout(rect, Speakers.near(rect));
        });
        // Both middle (on AUTO) and pinned (set to CENTER) count toward the centre channel, so
        // centre and LFE go to their midpoint. With no rear right speaker, the right surround uses
        // the front right speaker.
        Vec3 center = Vec3.atCenterOf(middle).add(Vec3.atCenterOf(pinned)).scale(0.5);
        assertArrayEquals(new Vec3[] {Vec3.atCenterOf(left), Vec3.atCenterOf(right), center, center,
                Vec3.atCenterOf(rearLeft), Vec3.atCenterOf(right)}, channels);
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }

    @Test
    void channelsFollowPcmOrderAndCycleBackToAuto() {
        // AUTO has no PCM index (-1). The other channels follow Speakers' constants in enum order:
        // FL, FR, C, LFE, SL, SR.
        assertEquals(List.of(-1, Speakers.FL, Speakers.FR, Speakers.C, Speakers.LFE, Speakers.SL, Speakers.SR),
                Arrays.stream(SpeakerChannel.values()).map(SpeakerChannel::pcmIndex).toList());
        for (SpeakerChannel channel : SpeakerChannel.values()) {
            // ofPcmIndex must invert pcmIndex for every value, including AUTO at -1.
            assertEquals(channel, SpeakerChannel.ofPcmIndex(channel.pcmIndex()));
        }
        assertEquals(SpeakerChannel.FRONT_LEFT, SpeakerChannel.AUTO.next());
        assertEquals(SpeakerChannel.AUTO, SpeakerChannel.SURROUND_RIGHT.next());
    }
}
