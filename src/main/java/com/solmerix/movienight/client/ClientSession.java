package com.solmerix.movienight.client;

import com.solmerix.movienight.MovieNight;
import com.solmerix.movienight.Payloads;
import com.solmerix.movienight.server.ScreenRect;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * One running movie as the client renders it: a texture drawn by the {@link ScreenRenderer},
 * an audio voice, and a small pool of frame decoders.
 *
 * <p>Frames arrive JPEG-encoded ({@link Payloads.Frame}). Decoding is fanned out across a few
 * threads and the decoded pixels are queued with their timestamp. Each render pulls the queued
 * frame matching the session's <em>clock</em> — the audio clock when audio has produced data,
 * otherwise a wall clock seeded from the first frame.
 */
class ClientSession {
    /** How many decoders each session keeps. */
    private static final int DECODERS = Math.max(2, Math.min(3, Runtime.getRuntime().availableProcessors() / 2));
    /** The ready queue holds at most this many decoded frames; beyond it the decoders back off. */
    private static final int MAX_READY = 6;
    /** How many ticks between progress acks. */
    private static final int ACK_TICKS = 4;
    /** How long to wait for video before falling back to the wall clock when there is no audio. */
    private static final double NO_AUDIO_WAIT = 1.5;

    /** A decoded pixel buffer queued for upload, keyed by its presentation timestamp. */
    private record Decoded(double pts, int width, int height, ByteBuffer pixels) {
    }
    /** Audio buffer length, in seconds, used for live streams. */
    private static final double LIVE_AUDIO_BUFFER = 0.08;
    /** On live streams, audio packets are dropped while more than this many seconds are buffered. */
    private static final double LIVE_AUDIO_MAX = 0.20;

    final int id;

    /**
     * Volatile because decoder threads read it for the live check and for epoch comparisons.
     */
    volatile Payloads.State state;
    ScreenRect rect;
    /** When the current state arrived here — the baseline for extrapolating the playback position. */
    private long stateReceivedNanos;

    /** Received frames waiting to be decoded, oldest first; stale epochs are discarded. */
    private final ConcurrentLinkedDeque<Payloads.Frame> pending = new ConcurrentLinkedDeque<>();
    /** Decoded frames awaiting their moment, sorted by {@code pts} so out-of-order decodes slot in. */
    private final PriorityQueue<Decoded> ready = new PriorityQueue<>(Comparator.comparingDouble(d -> d.pts));
    private AudioStream audio;
    /** Best clock estimate, readable from the decoder threads. NaN while nothing is playing yet. */
    private volatile double clockNow = Double.NaN;
    /**
     * Once set, every decode loop exits at its next pass, and frames decoded after that are freed
     * instead of queued.
     */
    private volatile boolean closed;
    private final List<Thread> decoders = new ArrayList<>();
    /** Decoders bump this when they discard a stale frame; it is reported with the next ack. */
    private final AtomicInteger dropped = new AtomicInteger();

    private double firstFramePts = Double.NaN;
    /**
     * Zero means no frame has arrived yet in the current epoch. The clock and the first-frame
     * capture both test for this.
     */
    private long firstFrameNanos;
    /** Wall-clock fallback position, seeded from the first frame, for streams that never send audio. */
    private double wallClock = Double.NaN;
    private long wallLastNanos;

    /** Newest frame pts received so far; reported to the server in acks. */
    private double newestFramePts = Double.NaN;
    /**
     * The pts currently on screen. A ready frame at or below it is freed, never uploaded.
     */
    private double shownPts = Double.NEGATIVE_INFINITY;
    private int ticks;

    private final Identifier textureId;
    private DynamicTexture texture;
    private int textureWidth;
    private int textureHeight;

    /**
     * The state is applied before any decoder starts, so decoder threads never see a null state
     * when they call live().
     */
    ClientSession(Payloads.State state) {
        this.id = state.session();
        this.textureId = MovieNight.id("dynamic/screen_" + id);
        apply(state);
        // Always 2 or 3 decoders: 8 cores gives min(3, 4) = 3, and 2 cores gives max(2, 1) = 2.
        for (int i = 0; i < DECODERS; i++) {
            Thread t = new Thread(this::decodeLoop, "MovieNight decoder #" + id + "-" + i);
            t.setDaemon(true);
            t.start();
            decoders.add(t);
        }
    }

    /**
     * A new epoch discards everything queued and restarts the clocks. The same epoch only updates
     * the geometry and the pause flag.
     */
    void apply(Payloads.State s) {
        Payloads.State old = state;
        // Set before the flush, so a decoder finishing a frame of the old epoch frees it.
        state = s;
        if (old != null && old.epoch() != s.epoch()) {
            flush();
        }
        rect = new ScreenRect(s.anchor(), s.facing(), s.width(), s.height());
        stateReceivedNanos = System.nanoTime();
        if (audio != null) {
            audio.setPaused(s.paused());
        }
    }

    /**
     * Frames from another epoch are dropped. The first accepted frame seeds the wall-clock
     * fallback.
     */
    void onFrame(Payloads.Frame frame) {
        if (frame.epoch() != state.epoch()) {
            return;
        }
        if (firstFrameNanos == 0) {
            firstFrameNanos = System.nanoTime();
            firstFramePts = frame.pts();
        }
        // Only the largest pts received is ever reported as progress.
        if (Double.isNaN(newestFramePts) || frame.pts() > newestFramePts) {
            newestFramePts = frame.pts();
        }
        pending.add(frame);
    }

    /**
     * A negative duration marks a live stream.
     */
    private boolean live() {
        return state.duration() < 0;
    }

    void onAudio(Payloads.Audio audio) {
        if (audio.epoch() != state.epoch() || audio.channels() < 1) {
            return;
        }
        // The line is opened on the first packet and reopened if the channel count changes.
        if (this.audio == null || this.audio.channels != audio.channels()) {
            if (this.audio != null) {
                this.audio.close();
            }
            // Live streams use a short 0.08 s buffer. Other streams use 0.5 s.
            this.audio = new AudioStream(audio.channels(), live() ? LIVE_AUDIO_BUFFER : AudioStream.MOVIE_START_BUFFER);
            this.audio.setPaused(state.paused());
        }
        // Live streams drop audio above the ceiling so it can't run ahead of the picture.
        if (live() && this.audio.buffered() > LIVE_AUDIO_MAX) {
            return;
        }
        this.audio.push(audio.pts(), audio.pcm());
    }

    void tick(List<BlockPos> near) {
        Minecraft mc = Minecraft.getInstance();
        if (audio != null) {
            // Cinema focus raises the volume on top of the master and player settings.
            float volume = (float) (mc.options.getFinalSoundSourceVolume(SoundSource.MASTER)
                    * ClientPrefs.get().volume * (1.0F + 0.6F * CinemaFocus.level()));
            Vec3[] positions = Speakers.layout(rect, near);
            if (near.isEmpty()) {
                // Without speakers the sound comes from the screen and carries further for larger screens.
                float range = Math.max(8.0F, Math.max(rect.width(), rect.height()));
                // Example: a 20-block-wide screen gets a range of 20 and a cutoff of 76. Anything
                // 8 or smaller gets 8 and 64.
                audio.update(positions, volume, range, range + 56.0F);
            } else {
                audio.update(positions, volume, 6.0F, 48.0F);
            }
        }
        // Acks go every 4 ticks, and only once a frame of this epoch exists. getAndSet reports
        // each drop once.
        if (++ticks % ACK_TICKS == 0 && !Double.isNaN(newestFramePts)
                && ClientPlayNetworking.canSend(Payloads.Ack.TYPE)) {
            ClientPlayNetworking.send(new Payloads.Ack(id, state.epoch(), newestFramePts, dropped.getAndSet(0)));
        }
    }

    // ---- the view's API --------------------------------------------------------------------

    volatile List<String> subtitleTracks = List.of();
    volatile int subtitleSelected = -1;
    private volatile List<Payloads.Cue> cues = List.of();

    void applySubtitles(Payloads.Subtitles subtitles) {
        subtitleTracks = subtitles.tracks();
        subtitleSelected = subtitles.selected();
        cues = subtitles.cues();
    }

    /** The text of a cue covering {@code time}, or null if none does. */
    String subtitleAt(double time) {
        // A local copy, so the search and the walk-back both run on one list even if
        // applySubtitles swaps it.
        List<Payloads.Cue> cues = this.cues;
        // Binary search for the last cue that starts at or before `time`; cues are expected sorted by start.
        int lo = 0;
        // An empty list gives hi = -1, so last stays -1 and null is returned.
        int hi = cues.size() - 1;
        int last = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (cues.get(mid).start() <= time) {
                last = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // Walk back a few entries rather than trusting only the nearest, so overlapping cues are found.
        for (int k = last; k >= 0 && k > last - 4; k--) {
            if (time < cues.get(k).end()) {
                return cues.get(k).text();
            }
        }
        return null;
    }

    /** Where video and audio actually are right now, in seconds. */
    double displayTime() {
        double c = clock();
        if (!Double.isNaN(c)) {
            return c;
        }
        // No clock yet: extrapolate from the last state rather than pinning at 0.
        double elapsed = state.paused() ? 0 : (System.nanoTime() - stateReceivedNanos) / 1e9;
        return state.position() + elapsed;
    }

    /** The resolution being received, for the top bar. Empty until a frame has been uploaded. */
    String quality() {
        if (textureWidth == 0) {
            return "";
        }
        // 1280x720 gives 720p. 1920x800 gives max(800, 1080) = 1080p. Above 2400 wide or 1400 tall
        // it shows 4K.
        return textureWidth > 2400 || textureHeight > 1400 ? "4K" : Math.max(textureHeight, textureWidth * 9 / 16) + "p";
    }

    /** Best estimate of "now" in seconds of stream time; NaN until something is playing. */
    private double clock() {
        double fromAudio = audio == null ? Double.NaN : audio.clock();
        // Audio wins, but not before it's ready to be heard: while audio holds data but has no clock
        // yet, video holds the first frame.
        if (!Double.isNaN(fromAudio)) {
            return fromAudio;
        }
        // NaN while audio holds data but has no clock yet, or while no frame of this epoch has
        // arrived.
        if ((audio != null && audio.hasData()) || firstFrameNanos == 0) {
            return Double.NaN;
        }
        // No audio on the way: wait briefly for a video-only stream, then free-run so it shows at all.
        long now = System.nanoTime();
        if (Double.isNaN(wallClock)) {
            if ((now - firstFrameNanos) / 1e9 < NO_AUDIO_WAIT) {
                return Double.NaN;
            }
            wallClock = firstFramePts;
        } else if (!state.paused()) {
            wallClock += (now - wallLastNanos) / 1e9;
        }
        wallLastNanos = now;
        return wallClock;
    }

    /**
     * Uploads the newest frame the clock has reached and returns the texture to draw, or {@code null}
     * if nothing is decoded yet. Called from the render thread.
     */
    Identifier updateTexture() {
        double clock = clock();
        // Published for the decoder threads, which use it to skip or defer frames.
        clockNow = clock;

        Decoded newest = null;
        // Live streams take the latest decode; otherwise frames wait until the clock reaches them.
        boolean live = live();
        synchronized (ready) {
            // For non-live streams a NaN clock releases nothing. Live streams drain the whole
            // queue regardless.
            while (!ready.isEmpty() && (live || !Double.isNaN(clock) && ready.peek().pts <= clock)) {
                if (newest != null) {
                    STBImage.stbi_image_free(newest.pixels); // superseded before it was ever shown
                }
                newest = ready.poll();
                if (newest.pts <= shownPts) {
                    STBImage.stbi_image_free(newest.pixels); // not newer than what is already on screen
                    newest = null;
                }
            }
            ready.notifyAll(); // room in the queue again — wake decoders parked on a full backlog
        }
        if (newest != null) {
            shownPts = newest.pts;
            if (texture == null || textureWidth != newest.width || textureHeight != newest.height) {
                if (texture != null) {
                    // The old texture is released before a new one is registered under the same
                    // id.
                    Minecraft.getInstance().getTextureManager().release(textureId);
                }
                // The texture is only recreated when the frame size changes; frames are copied into its pixels.
                texture = new DynamicTexture(() -> "movienight screen " + id, newest.width, newest.height, false);
                textureWidth = newest.width;
                textureHeight = newest.height;
                Minecraft.getInstance().getTextureManager().register(textureId, texture);
            }
            // Four bytes per pixel, because decode always requests 4 channels. The long math keeps
            // large frames from overflowing int.
            MemoryUtil.memCopy(MemoryUtil.memAddress(newest.pixels), texture.getPixels().getPointer(),
                    (long) newest.width * newest.height * 4L);
            STBImage.stbi_image_free(newest.pixels);
            texture.upload();
        }
        // With no new frame, the last uploaded texture stays on screen.
        return texture == null ? null : textureId;
    }

    float aspect() {
        // Falls back to 16:9 until the first frame sets the size.
        return textureHeight == 0 ? 16f / 9f : textureWidth / (float) textureHeight;
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    void close() {
        // Set first, so decoders that finish after this free their output.
        closed = true;
        flush();
        if (audio != null) {
            audio.close();
            audio = null;
        }
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
            texture = null;
        }
    }

    /**
     * The audio line is closed too, so the next epoch's first audio packet opens a fresh one.
     */
    private void flush() {
        pending.clear();
        synchronized (ready) {
            for (Decoded d : ready) {
                STBImage.stbi_image_free(d.pixels);
            }
            ready.clear();
            ready.notifyAll(); // decoders parked on a full backlog must re-check the epoch
        }
        if (audio != null) {
            audio.close();
            audio = null;
        }
        firstFrameNanos = 0;
        firstFramePts = Double.NaN;
        newestFramePts = Double.NaN;
        shownPts = Double.NEGATIVE_INFINITY;
        wallClock = Double.NaN;
        clockNow = Double.NaN;
        dropped.set(0); // drops from the old epoch are not reported for the new one
    }

    // ---- decoding ------------------------------------------------------------------------------

    private void decodeLoop() {
        // Runs on each decoder thread. An interrupt ends the thread. Other failures are logged,
        // and the frame is lost.
        while (!closed) {
            try {
                Payloads.Frame frame = pending.poll();
                if (frame == null) {
                    // Idle poll when nothing is pending.
                    Thread.sleep(4);
                    continue;
                }
                double clock = clockNow;
                // Live: decode only the newest frame — anything older has already been passed.
                if (live() && !pending.isEmpty()) {
                    continue;
                }
                // VOD: skip frames the clock has already gone past; decoding them only burns CPU.
                // Kept when there is no clock yet, so the picture exists from the first moment a
                // frame lands.
                if (!live() && !Double.isNaN(clock) && frame.pts() < clock - 0.100 && !pending.isEmpty()) {
                    dropped.incrementAndGet();
                    continue;
                }
                // A frame that isn't due yet waits in `pending`, and so does any frame while `ready` is full.
                boolean showNow = live() || Double.isNaN(clock) || frame.pts() <= clock + 0.250;
                boolean backedUp;
                synchronized (ready) {
                    backedUp = ready.size() >= MAX_READY;
                }
                if (!showNow || backedUp) {
                    // Put back at the head so the oldest frame is retried first.
                    pending.offerFirst(frame); // put it back; the clock will pull it in
                    synchronized (ready) {
                        // The timed wait bounds the delay if no render thread signals.
                        ready.wait(5); // woken by a render thread that has consumed a frame
                    }
                    continue;
                }

                Decoded decoded = decode(frame);
                if (decoded == null) {
                    continue;
                }
                synchronized (ready) {
                    // Checked under the lock, against the state at the time of adding, so a decode
                    // finishing after an epoch change or close is freed.
                    if (closed || frame.epoch() != state.epoch()) {
                        STBImage.stbi_image_free(decoded.pixels);
                    } else {
                        ready.add(decoded);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                MovieNight.LOG.warn("Frame decode failed", e);
            }
        }
    }

    /**
     * Returns null when STB cannot decode the bytes. The caller then skips the frame.
     */
    private static Decoded decode(Payloads.Frame frame) {
        byte[] jpeg = frame.jpeg();
        // STB reads from a direct buffer, so the JPEG bytes are copied into native memory first.
        ByteBuffer in = MemoryUtil.memAlloc(jpeg.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            in.put(jpeg).flip();
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer comp = stack.mallocInt(1);
            // Requesting 4 channels makes the output RGBA whatever the JPEG's own component count.
            ByteBuffer pixels = STBImage.stbi_load_from_memory(in, w, h, comp, 4);
            if (pixels == null) {
                return null;
            }
            return new Decoded(frame.pts(), w.get(0), h.get(0), pixels);
        } finally {
            // Freed in every case, including a failed decode.
            MemoryUtil.memFree(in);
        }
    }
}
