package com.solmerix.movienight.client;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.system.MemoryUtil;

/**
 * One movie's audio as a bank of OpenAL sources, one per channel.
 *
 * <p>Each pushed chunk is split into one mono buffer per channel and queued on every source at
 * once, so the queues stay in lockstep. The presentation clock comes from the samples already
 * played plus the current {@code AL_SAMPLE_OFFSET} of the first source. Buffering is measured in
 * samples, never in wall-clock time.
 */
class AudioStream {
    /** Fixed sample rate of the queued PCM and these sources. */
    private static final int RATE = 48_000;

    /** Seconds of audio to buffer before the first play, for movies. */
    static final double MOVIE_START_BUFFER = 0.5;

    final int channels;
    private final int[] sources;
    /** Free buffer sets, one buffer per channel each, reused for later chunks. */
    private final ArrayDeque<int[]> free = new ArrayDeque<>();
    /** Queued buffer sets in the same order on every source (OpenAL unqueues in queue order). */
    private final ArrayDeque<int[]> queued = new ArrayDeque<>();
    /**
     * NaN until the first non-empty push. Only that first pts is kept, so the clock assumes every
     * later chunk follows on without gaps.
     */
    private double basePts = Double.NaN;
    private long queuedSamples;
    private long playedSamples;
    private boolean started;
    private boolean paused;
    /** How much buffered audio to wait for before the first play. */
    private final double startBuffer;

    AudioStream(int channels, double startBuffer) {
        this.channels = channels;
        this.startBuffer = startBuffer;
        this.sources = new int[channels];
        for (int i = 0; i < channels; i++) {
            int s = AL10.alGenSources();
            AL10.alSourcei(s, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE_CLAMPED);
            AL10.alSourcef(s, AL10.AL_ROLLOFF_FACTOR, 1.0F);
            AL10.alSourcef(s, AL10.AL_MAX_GAIN, 4.0F);
            sources[i] = s;
        }
    }

    /** True once any audio has been queued. */
    boolean hasData() {
        return !Double.isNaN(basePts);
    }

    /** @param pcm interleaved signed 16-bit, {@link #channels} per frame; @param basePts pts of its first frame */
    void push(double basePts, byte[] pcm) {
        int bytesPerFrame = channels * Short.BYTES;
        // Trailing bytes short of a whole frame are dropped, and a chunk under one frame returns
        // before basePts is set.
        int frames = pcm.length / bytesPerFrame;
        if (frames == 0) return;
        if (Double.isNaN(this.basePts)) this.basePts = basePts;
        // Reclaim first so finished buffer sets are reused before new ones are generated.
        reclaim();

        int[] set;
        if (!free.isEmpty()) {
            set = free.pop();
        } else {
            set = new int[channels];
            AL10.alGenBuffers(set);
        }
        ByteBuffer mono = MemoryUtil.memAlloc(frames * Short.BYTES);
        try {
            for (int c = 0; c < channels; c++) {
                mono.clear();
                // Picks channel c's two bytes out of each frame. With 6 channels a frame is 12
                // bytes, so channel 2 reads bytes 4, 16, 28 and so on. The bytes are copied
                // unchanged, so the PCM must already be in native byte order.
                for (int f = 0, src = c * Short.BYTES; f < frames; f++, src += bytesPerFrame) {
                    mono.put(pcm[src]).put(pcm[src + 1]);
                }
                mono.flip();
                AL10.alBufferData(set[c], AL10.AL_FORMAT_MONO16, mono, RATE);
                AL10.alSourceQueueBuffers(sources[c], set[c]);
            }
        } finally {
            // The buffer is off-heap and is freed even if an OpenAL call throws.
            MemoryUtil.memFree(mono);
        }
        queued.add(set);
        queuedSamples += frames;
    }

    /**
     * Sets each channel's position, gain, reference distance and max distance, then starts playback
     * once enough audio is buffered, or restarts it after a stall. Missing positions repeat the last
     * one. Applied before the play decision, so a source never plays at a stale position.
     */
    void update(Vec3[] channelPositions, float gain, float referenceDist, float maxDist) {
        reclaim();
        for (int c = 0; c < channels; c++) {
            // Channels beyond the array reuse its last position. An empty array gives index -1 and
            // throws.
            Vec3 p = channelPositions[Math.min(c, channelPositions.length - 1)];
            AL10.alSource3f(sources[c], AL10.AL_POSITION, (float) p.x, (float) p.y, (float) p.z);
            AL10.alSourcef(sources[c], AL10.AL_GAIN, gain);
            AL10.alSourcef(sources[c], AL10.AL_REFERENCE_DISTANCE, referenceDist);
            AL10.alSourcef(sources[c], AL10.AL_MAX_DISTANCE, maxDist);
        }
        if (paused) return; // sources stay paused until setPaused(false)
        boolean anyPlaying = false;
        for (int s : sources) anyPlaying |= AL10.alGetSourcei(s, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
        if (!started) {
            // With the 0.5 s movie buffer, this waits until 24,000 frames are queued ahead of
            // playback.
            if ((queuedSamples - playedSamples) / (double) RATE >= startBuffer) {
                AL10.alSourcePlayv(sources);
                started = true;
            }
        } else if (!anyPlaying && queuedSamples > playedSamples) {
            // Everything queued had played out (a stall); restart the whole bank together so the
            // channels stay in lockstep.
            AL10.alSourcePlayv(sources);
        }
    }

    /** Seconds of audio buffered ahead of playback (channel 0 is representative; queues are in lockstep). */
    double buffered() {
        reclaim();
        // Before the first play, the source offset is not counted.
        int inFlight = started ? AL10.alGetSourcei(sources[0], AL11.AL_SAMPLE_OFFSET) : 0;
        return (queuedSamples - playedSamples - inFlight) / (double) RATE;
    }

    /** Media time at which audible playback is, or NaN before the first play. */
    double clock() {
        if (!started) return Double.NaN;
        int inFlight = AL10.alGetSourcei(sources[0], AL11.AL_SAMPLE_OFFSET);
        // For example, basePts 10.0 with 96,000 samples played and offset 12,000 gives 10 +
        // 108,000 / 48,000 = 12.25 s.
        return basePts + (playedSamples + inFlight) / (double) RATE;
    }

    void setPaused(boolean paused) {
        if (paused == this.paused) return;
        this.paused = paused;
        if (paused) {
            AL10.alSourcePausev(sources);
        } else if (started) {
            // Unpausing before the first start leaves the start to update(), which first waits for
            // the start buffer.
            AL10.alSourcePlayv(sources);
        }
    }

    void close() {
        // Stopping marks every queued buffer processed, so reclaim moves them all to free. Sources
        // are deleted before their buffers because a buffer still attached to a source cannot be
        // deleted.
        AL10.alSourceStopv(sources);
        reclaim();
        for (int s : sources) AL10.alDeleteSources(s);
        for (int[] set : free) AL10.alDeleteBuffers(set);
        for (int[] set : queued) AL10.alDeleteBuffers(set);
        free.clear();
        queued.clear();
    }

    /** Unqueue buffer sets that have finished playing on every source and shelve them for reuse. */
    private void reclaim() {
        int done = Integer.MAX_VALUE;
        // Takes the minimum over all sources, so a set is unqueued only once every source has
        // finished it. This keeps the queued deque aligned with each source's queue.
        for (int s : sources) done = Math.min(done, AL10.alGetSourcei(s, AL10.AL_BUFFERS_PROCESSED));
        for (int i = 0; i < done; i++) {
            int[] set = queued.poll();
            for (int c = 0; c < channels; c++) AL10.alSourceUnqueueBuffers(sources[c]);
            // AL_SIZE is in bytes of mono 16-bit data, so 9,600 bytes count as 4,800 samples.
            playedSamples += AL10.alGetBufferi(set[0], AL10.AL_SIZE) / Short.BYTES;
            free.push(set);
        }
        // A stopped source counts every buffer queued on it as processed, even one queued after it
        // ran dry. Rewound once it is empty, it holds new buffers until update() plays the bank again.
        if (queued.isEmpty()) AL10.alSourceRewindv(sources);
    }
}
