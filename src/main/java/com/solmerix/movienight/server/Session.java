package com.solmerix.movienight.server;

import com.solmerix.movienight.MovieNight;
import com.solmerix.movienight.Payloads;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongArray;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;

/**
 * The live state for one placed cinema: the decode processes producing frames and PCM, and the pumps
 * that release each frame and audio chunk at its time to the viewers that want it.
 *
 * <p>Frames and audio are released up to {@link #LEAD} seconds ahead of the playback clock.
 */
public class Session {

    /** Seconds ahead of the playback clock that frames and audio are released. */
    static final double LEAD = 1.0;

    /** The audio layout always produced: 48 kHz 5.1 (6 interleaved channels). */
    static final int AUDIO_RATE = 48000;
    static final int AUDIO_CHANNELS = 6;
    /** Bytes in one 100 ms audio payload at {@link #AUDIO_RATE} (48000 x 6ch x s16 x 0.1 s). */
    static final int AUDIO_CHUNK = AUDIO_RATE * AUDIO_CHANNELS * 2 / 10;

    /** The quality tiers, and their index into {@link #tierProcess}: 0 = 1080p, 1 = 4K. */
    static final int T1080 = 0;
    static final int T4K = 1;

    final int id;
    final ServerLevel level;
    final ScreenRect rect;
    final Payloads.Movie movie;
    final Probe probe;
    /** Whether this movie gets a 4K decode (4K enabled in the config and the probe reports a UHD source). */
    final boolean uhdAvailable;
    /** Set for a live stream: the command-driven source of its synthetic {@link #movie}. */
    final Config.LiveSource live;

    private final Config config;
    private final String url;
    /** Set once a live stream's feed pipeline is up; its video decode starts only then. */
    private volatile boolean liveReady;

    /** The current viewers of this cinema; read off-thread by the pumps. */
    volatile List<Viewer> viewers = List.of();
    /** Subtitle tracks offered in the client's picker; empty when there are none. */
    volatile List<Jellyfin.SubtitleTrack> subtitleTracks = List.of();
    /** Index of the selected subtitle track into {@link #subtitleTracks}, or -1 for none. */
    volatile int subtitleSelected = -1;
    /** The selected track's cues - what the client needs to draw captions. */
    volatile List<Payloads.Cue> subtitleCues = List.of();
    /** Cues per track index, cached across selections so flipping back is instant. */
    final Map<Integer, List<Payloads.Cue>> subtitleCache = new ConcurrentHashMap<>();

    /** Bumped on every start; each frame/audio chunk carries it so stale ones can be told apart. */
    private volatile int epoch;
    private volatile boolean closed;
    /** Playback transport */
    private boolean paused;
    /** The position at the start of the current segment (movie seconds), and when that segment began (nanos). */
    private double positionBase;
    private long playStartNanos;
    /** Set once the video feed ends, so the cinema can be torn down once its viewers have all finished. */
    volatile boolean videoEnded;

    /** The audio process and a per-tier video process + generation, so they can be retired. */
    private Proc audioProcess;
    private final Proc[] tierProcess = new Proc[2];
    private final int[] tierGen = new int[2];

    /** Newest timestamp pushed per tier - tells whether a tier is keeping up. */
    private final AtomicLongArray tierLastPts = new AtomicLongArray(2);

    /** Last time each tier was in use (nanos), to idle out a tier no viewer is watching any more. */
    private final long[] tierLastUsed = new long[2];
    /**
     * 30 seconds.
     */
    private static final long TIER_IDLE_NANOS = 30_000_000_000L;

    /** Creates a cinema session for a movie (no live source). */
    Session(int id, ServerLevel level, ScreenRect rect, Payloads.Movie movie, Probe probe,
            Config config, String url) {
        this(id, level, rect, movie, probe, config, url, null);
    }

    Session(int id, ServerLevel level, ScreenRect rect, Payloads.Movie movie, Probe probe,
            Config config, String url, Config.LiveSource live) {
        this.live = live;
        this.id = id;
        this.level = level;
        this.rect = rect;
        this.movie = movie;
        this.probe = probe;
        this.config = config;
        this.url = url;
        // Fixed at construction; a live stream never gets a 4K tier.
        this.uhdAvailable = live == null && config.enable4k && probe.isUhd(config);
        setLastPts(T1080, -1);
        setLastPts(T4K, -1);
    }

    /** Current playback position in movie-seconds, advancing with wall-clock time while playing. */
    synchronized double position() {
        // For example, base 100.0 s and 2.5 s since the segment began gives 102.5 s. Before the
        // first start (epoch 0) no segment has begun, so it is the start position.
        return paused || epoch == 0 ? positionBase : positionBase + (System.nanoTime() - playStartNanos) / 1e9;
    }

    /** True while playback is paused (frozen at {@link #position()}). */
    synchronized boolean isPaused() {
        return paused;
    }

    /** Current generation; a frame is valid only while its epoch matches this. */
    int epoch() {
        return epoch;
    }

    /** The tier a viewer first lands on: 4K only when the cinema has it ({@link #uhdAvailable}) and the viewer asked. */
    int startTier(boolean uhd) {
        return uhdAvailable && uhd ? T4K : T1080;
    }

    /**
     * (Re)starts decoding at {@code positionSeconds}: kills the current processes, bumps the epoch, and
     * restarts every tier that has an active viewer (or, with none yet, the tier the cinema opens on).
     * A live stream ignores the position - it always starts at the live edge.
     */
    synchronized void start(double positionSeconds) {
        killProcesses();
        // epoch starts at 0 and launchTier refuses to launch at epoch 0, so no pipeline runs
        // before the first start.
        epoch++;
        // Clamped to [0, length - 1]: for a 7200 s movie, 8000 becomes 7199 and -5 becomes 0; with
        // no known length only the lower bound applies.
        positionBase = (live != null) ? 0.0
                : Math.max(0, movie.seconds() > 0 ? Math.min(positionSeconds, movie.seconds() - 1)
                        : positionSeconds);
        playStartNanos = System.nanoTime();
        videoEnded = false;
        setLastPts(T1080, -1);
        setLastPts(T4K, -1);
        int e = epoch;
        double pos = positionBase;
        // New epoch: reset each viewer to the new position.
        for (Viewer v : viewers) v.reset(pos);
        if (live != null) {
            startLive(e); // feed (if any) first; audio + video follow liveReady
            return;
        }
        // One audio process shared by every viewer; video per tier.
        audioProcess = launch("audio", "", audioCommand(pos), in -> pumpAudio(in, e, pos));
        boolean any = false;
        for (Viewer v : viewers) { launchTier(v.tier, pos); any = true; }
        if (!any) launchTier(startTier(true), pos);
    }

    /**
     * Brings up a live stream off the calling thread: runs its one-time {@code startCommand}, its
     * {@code prepare} check, waits {@code startDelay}, then - if this epoch is still current - starts
     * the audio and the single video pipeline.
     */
    private void startLive(int epoch) {
        Thread t = new Thread(() -> {
            if (!live.startCommand.isBlank()) runShell(live.startCommand, 60);
            if (live.prepare != null && !live.prepare.getAsBoolean()) {
                // Only the current epoch is marked ended; a restart during preparation must not
                // end the new stream.
                if (alive(epoch)) videoEnded = true; // the source could not be prepared
                return;
            }
            try {
                // startDelay is in seconds; the fractional milliseconds are truncated.
                Thread.sleep((long) (live.startDelay * 1000));
            } catch (InterruptedException e) {
                return;
            }
            synchronized (Session.this) {
                // Checked under the lock, so a start() or close() that ran during the delay wins
                // over this launch.
                if (!alive(epoch)) return; // stopped, or restarted, while preparing
                liveReady = true;
                audioProcess = launch("live audio", live.audioFeed, audioCommand(0.0), in -> pumpAudio(in, epoch, 0.0));
                launchTier(T1080, 0.0); // live runs a single tier for every viewer
            }
        }, "MovieNight live start #" + id);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs a lifecycle command, blocking. Its output goes to the same ffmpeg log as everything else here,
     * so a failing command is diagnosable. Stops waiting after {@code seconds} rather than wedging a live
     * cinema that depends on it.
     */
    static void runShell(String command, int seconds) {
        try {
            Process p = new ProcessBuilder("sh", "-c", command)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile()))
                .redirectError(ProcessBuilder.Redirect.appendTo(logFile())).start();
            // On timeout the command is left running and only a warning is logged.
            if (!p.waitFor(seconds, TimeUnit.SECONDS))
                MovieNight.LOG.warn("\"{}\" still running after {} s, carrying on", command, seconds);
        } catch (IOException e) {
            MovieNight.LOG.error("Could not run \"{}\"", command, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** ffmpeg's stderr for any stream: a flat file in the instance log dir - NOT a pipe, which nothing reads. */
    private static File logFile() {
        return FabricLoader.getInstance().getGameDir().resolve("logs/movienight-ffmpeg.log").toFile();
    }

    /**
     * Brings a tier's video pipeline up if it is not running. Idempotent; while playing, the new
     * pipeline starts half a second ahead of the current position.
     */
    synchronized void ensureTier(int tier) {
        // While playing, the new pipeline's first frames are timed half a second past the current
        // position.
        launchTier(tier, position() + (paused ? 0 : 0.5));
    }

    /** Starts {@code tier}'s video pipeline at {@code pos} if it is not already running and the tier is available. */
    private void launchTier(int tier, double pos) {
        // Recorded before the early returns, so a request for a tier that is already running still
        // keeps it from being reaped.
        tierLastUsed[tier] = System.nanoTime(); // an existing or just-started pipeline counts as in use
        if (closed || epoch == 0 || tierProcess[tier] != null) return;
        if (tier == T4K && !uhdAvailable) return;
        if (live != null && !liveReady) return; // not up yet: startLive() launches the pipelines once it is
        int e = epoch;
        int gen = ++tierGen[tier]; // a superseded generation's pump dies instead of touching the state
        setLastPts(tier, -1);
        String name = live != null ? "live video" : (tier == T4K ? "video 4K" : "video 1080p");
        tierProcess[tier] = launch(name, live != null ? live.videoFeed : "",
                videoCommand(pos, tier), in -> pumpVideo(in, e, tier, gen, pos));
    }

    /**
     * Retires a tier's pipeline once no viewer has watched it for {@code TIER_IDLE_NANOS}. Bumping the
     * generation first makes the dying pump's in-flight frame a no-op. A viewer arriving later is served
     * by {@link #ensureTier}, which gets their tier going again.
     */
    synchronized void reapTiers() {
        long now = System.nanoTime();
        for (Viewer v : viewers) tierLastUsed[v.tier] = now; // whoever is watching keeps their tier hot
        for (int tier = 0; tier < 2; tier++) {
            if (tierProcess[tier] == null) continue;
            if (now - tierLastUsed[tier] <= TIER_IDLE_NANOS) continue;
            tierGen[tier]++; // the dying pump's remaining frames fail alive() and die there
            tierProcess[tier].destroy();
            tierProcess[tier] = null;
            setLastPts(tier, -1);
        }
    }

    /** Pauses or resumes playback. The position is frozen at pause; the pipelines keep running. */
    synchronized void setPaused(boolean pause) {
        if (pause == paused || live != null) return; // a live stream has no transport to pause
        // position() must be read before paused is set, or it would return the old positionBase
        // instead of the frozen instant.
        if (pause) { positionBase = position(); paused = true; } // freeze at this instant
        else { paused = false; playStartNanos = System.nanoTime(); } // resume from the frozen spot
    }

    /** Stops the cinema: marks it closed and kills the processes; optionally runs the live stop command. */
    synchronized void close(boolean liveShutdown) {
        closed = true;
        killProcesses();
        if (live != null && live.onStop != null) live.onStop.run();
        if (liveShutdown && live != null && !live.stopCommand.isBlank()) {
            String cmd = live.stopCommand;
            Thread t = new Thread(() -> runShell(cmd, 60), "MovieNight live stop #" + id);
            t.setDaemon(true); // the server can exit without waiting; a hung teardown must not wedge stopping
            t.start();
        }
    }

    /** Newest timestamp pushed for {@code tier}, stored as a double bit pattern. */
    private double lastPts(int tier) {
        return Double.longBitsToDouble(tierLastPts.get(tier));
    }

    private void setLastPts(int tier, double v) {
        // Doubles are kept as raw long bits so pumps and the lock holder can read and write them
        // without taking the Session lock; -1 means nothing pushed yet.
        tierLastPts.set(tier, Double.doubleToRawLongBits(v));
    }

    /** The newest frame pushed for either tier - the source's end, for deciding a movie is finished. */
    private double lastFramePts() {
        return Math.max(lastPts(T1080), lastPts(T4K));
    }

    /** True once the source ended and the playback clock has run past its last frame - safe to tear down. */
    boolean isFinished() {
        // Grace of 1.5 s past the last frame, e.g. a last frame at 7199.96 s is finished once the
        // position passes 7201.46 s.
        return videoEnded && position() > lastFramePts() + 1.5;
    }

    /** True once decoding ended having produced nothing at all - a movie the server could not play. */
    boolean producedNothing() {
        // Both tiers still hold the -1 sentinel, so no frame was ever pushed since the last start
        // or reap.
        return videoEnded && lastFramePts() < 0;
    }

    /** Snapshot for a joining client. */
    synchronized Payloads.State state() {
        return new Payloads.State(id, true, rect.anchor(), rect.facing(), rect.width(), rect.height(),
                movie.title(), epoch, paused, (float) position(),
                // -1 = a live stream (nothing to scrub to), else the movie's length
                live != null ? -1f : movie.seconds());
    }

    /** Snapshot of the subtitle tracks for the client's picker. */
    Payloads.Subtitles subtitles() {
        List<String> langs = new ArrayList<>();
        for (Jellyfin.SubtitleTrack t : subtitleTracks) langs.add(t.label());
        return new Payloads.Subtitles(id, langs, subtitleSelected,
            subtitleSelected >= 0 ? subtitleCues : List.of());
    }

    /** Sends a payload to every connected viewer of this cinema. */
    void send(CustomPacketPayload payload) {
        for (Viewer v : viewers) {
            // Players already gone are skipped; the viewer list can still hold them until it is
            // replaced.
            if (!v.player.hasDisconnected()) ServerPlayNetworking.send(v.player, payload);
        }
    }

    /**
     * True if {@code v} should get a frame from {@code tier}: always for its own tier, otherwise only
     * when its own tier lags more than a quarter second behind the playback clock.
     */
    private boolean wants(Viewer v, int tier) {
        // A viewer also takes frames from the other tier when its own is stale, e.g. at position
        // 50.0 a tier last pushed at 49.7 s is below 49.75 and counts as lagging.
        return v.tier == tier || lastPts(v.tier) < position() - 0.25;
    }

    // -- ffmpeg commands ------------------------------------------------------------------------
    //
    // Up to two video decodes per cinema: a 1080p one (tier 0) and a 4K one (tier 1), started only when
    // available and needed, plus one audio decode. Video is only ever scaled down to fit the tier's bounds.

    private int fps() {
        return live != null ? live.fps : config.fps;
    }

    /** Input args: for a movie "-ss pos -i url", for a live stream low-latency flags plus the stream's own input options. */
    private List<String> input(double pos, String inputOptions, String feedCommand) {
        List<String> c = new ArrayList<>(List.of(config.ffmpeg, "-hide_banner", "-loglevel", "error"));
        if (live == null) {
            c.addAll(List.of("-nostdin", "-ss", String.format(Locale.ROOT, "%.3f", pos), "-i", url));
        } else {
            if (feedCommand.isBlank()) c.add("-nostdin"); // a feed owns stdin as its data pipe otherwise
            // join the stream immediately instead of buffering its start
            c.addAll(List.of("-fflags", "nobuffer", "-thread_queue_size", "64"));
            c.addAll(splitArgs(inputOptions));
        }
        return c;
    }

    /** Splits a config option string on whitespace, keeping double-quoted sections ("A B") intact. */
    static List<String> splitArgs(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean started = false, quoted = false;
        for (char ch : s.toCharArray()) {
            // Quotes delimit and are dropped, e.g. -f "a b" c gives [-f, a b, c]; "" yields one
            // empty argument, and an unclosed quote runs to the end of the string.
            if (ch == '"') { quoted = !quoted; started = true; }
            else if (Character.isWhitespace(ch) && !quoted) {
                if (started) { out.add(cur.toString()); cur.setLength(0); started = false; }
            } else { cur.append(ch); started = true; }
        }
        if (started) out.add(cur.toString());
        return out;
    }

    /**
     * Video as MJPEG at the stream's fps, scaled to fit the tier's bounds with
     * {@code w='min(iw,MAXW)':h='min(ih,MAXH)'} and {@code decrease}, so a source inside both bounds is
     * never resampled, while anything outside is scaled proportionally into both.
     */
    private List<String> videoCommand(double pos, int tier) {
        int maxW = tier == T4K ? config.uhdWidth : config.maxWidth;
        int maxH = tier == T4K ? config.uhdHeight : config.maxHeight;
        // For example a 3840x2160 source in 1920x1080 bounds becomes 1920x1080, while a 1440x1080
        // source is left unscaled.
        String vf = String.format(Locale.ROOT,
            "fps=%d,scale=w='min(iw,%d)':h='min(ih,%d)':force_original_aspect_ratio=decrease:flags=bicubic,format=yuvj420p",
            fps(), maxW, maxH);
        if (live != null) {
            List<String> c = input(pos, live.videoInput, live.videoFeed);
            c.addAll(List.of("-map", "0:v:0", "-an", "-sn", "-vf", vf,
                "-flush_packets", "1", "-c:v", "mjpeg", "-q:v", Integer.toString(config.jpegQuality),
                "-f", "image2pipe", "-"));
            return c;
        }
        return List.of(
            config.ffmpeg, "-hide_banner", "-loglevel", "error",
            // -nostdin so ffmpeg never reads the server's stdin.
            "-nostdin", "-ss", String.format(Locale.ROOT, "%.3f", pos), "-i", url,
            "-map", "0:v:0", "-an", "-sn",
            "-vf", vf,
            "-c:v", "mjpeg", "-q:v", Integer.toString(config.jpegQuality),
            "-f", "image2pipe", "-");
    }

    /** Audio is always converted to a fixed 5.1 bed of interleaved 48 kHz s16le. */
    private List<String> audioCommand(double pos) {
        List<String> filter = new ArrayList<>();
        // A mono source is panned to front-center alone.
        if (probe.channels() == 1) filter.add("pan=5.1|FC=c0");
        // A stereo live feed keeps its fronts, with a center and backs mixed from them.
        else if (probe.channels() == 2 && live != null)
            filter.add("pan=5.1|FL=c0|FR=c1|FC=0.5*c0+0.5*c1|BL=0.5*c0|BR=0.5*c1");
        // any other stereo is upmixed through surround; anything wider is formatted to the 5.1 bed.
        else if (probe.channels() == 2) filter.add("surround=chl_out=5.1");
        // dynaudnorm evens out wide-dynamic-range mixes so dialogue is audible.
        // Live is never normalized.
        if (config.normalizeAudio && live == null) filter.add("dynaudnorm=f=200:g=15");
        filter.add("aformat=sample_fmts=s16:sample_rates=48000:channel_layouts=5.1");
        if (live != null) {
            List<String> c = input(pos, live.audioInput, live.audioFeed);
            c.addAll(List.of("-map", "0:a:0", "-vn", "-sn", "-af", String.join(",", filter),
                "-flush_packets", "1", "-ac", Integer.toString(AUDIO_CHANNELS), "-ar", Integer.toString(AUDIO_RATE),
                "-f", "s16le", "-"));
            return c;
        }
        return List.of(
            config.ffmpeg, "-hide_banner", "-loglevel", "error",
            "-nostdin", "-ss", String.format(Locale.ROOT, "%.3f", pos), "-i", url,
            // "0:a:0?" - optional: a source with no audio track must not fail to map.
            "-map", "0:a:0?", "-vn", "-sn",
            "-af", String.join(",", filter),
            "-ac", Integer.toString(AUDIO_CHANNELS), "-ar", Integer.toString(AUDIO_RATE),
            "-f", "s16le", "-");
    }

    // -- process + pumps --------------------------------------------------------------------------

    /** Consumes a process's output. */
    private interface Pump {
        void run(InputStream in) throws IOException, InterruptedException;
    }

    /**
     * A launched pipeline: the ffmpeg process, and the optional {@link #feed} producing its input.
     * Killed together, so whichever side breaks first tears the whole pipeline down.
     */
    private record Proc(Process ffmpeg, Process feed) {
        void destroy() {
            // The feed goes first, so ffmpeg reads end of input rather than outliving its source.
            kill(feed);
            kill(ffmpeg);
        }

        /** Kills everything the process spawned, then the process itself. */
        private static void kill(Process p) {
            if (p == null) return;
            // Descendants are listed while the parent still lives; killing the parent first would
            // reparent its children and they would no longer be found.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }

    /**
     * Launches a pipeline and pumps its stdout through {@code pump}. For a live stream a {@code feed}
     * shell command's stdout is piped into ffmpeg's stdin. ffmpeg's stderr is appended to one shared log
     * file rather than piped, since nothing reads a pipe and a full pipe would block ffmpeg.
     * Any stream death retires the whole pipeline.
     */
    private Proc launch(String name, String feed, List<String> ffmpegCommand, Pump pump) {
        File log = logFile();
        Process f = null;
        Process ffmpeg;
        try {
            if (!feed.isBlank()) {
                f = new ProcessBuilder("sh", "-c", feed)
                    .redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
            }
            ffmpeg = new ProcessBuilder(ffmpegCommand)
                .redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
        } catch (IOException e) {
            // Blame the feed if it did not start, otherwise ffmpeg.
            MovieNight.LOG.error("Could not start {} for {}",
                f == null && !feed.isBlank() ? "\"" + feed + "\"" : config.ffmpeg, name, e);
            // The feed started but ffmpeg did not, so the feed is killed here rather than left
            // writing into nothing.
            if (f != null) f.destroyForcibly();
            // Mark a video pipeline ended on failure, or isFinished() would stay false forever.
            if (name.contains("video")) videoEnded = true;
            // Returning null leaves the slot empty, so a later ensureTier or start tries this tier
            // again.
            return null;
        }
        Proc p = new Proc(ffmpeg, f);
        if (f != null) {
            final Process fp = f;
            Thread pipe = new Thread(() -> {
                try (InputStream src = fp.getInputStream();
                     OutputStream dst = ffmpeg.getOutputStream()) {
                    // Copies until the feed closes its stdout; ffmpeg then sees end of input. Each chunk
                    // is flushed as it comes, since ffmpeg's stdin is buffered.
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = src.read(chunk)) != -1) { dst.write(chunk, 0, n); dst.flush(); }
                } catch (IOException ignored) {
                    // ffmpeg died or was stopped
                } finally {
                    // Runs however the copy ends, including when ffmpeg closes its stdin first.
                    p.destroy(); // take the whole pipeline down with the feed
                }
            }, "MovieNight " + name + " feed #" + id);
            pipe.setDaemon(true);
            pipe.start();
        }
        Thread reader = new Thread(() -> {
            // A 1 MiB buffer, since pumpVideo reads one byte at a time.
            try (InputStream in = new BufferedInputStream(ffmpeg.getInputStream(), 1 << 20)) {
                pump.run(in);
            } catch (IOException | InterruptedException ignored) {
                // the stream closed or the pipeline was killed
            } finally {
                p.destroy(); // EOF from ffmpeg: take the feed (if any) down with it
            }
        }, "MovieNight " + name + " #" + id);
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    /** Stops every decode process of the cinema (audio + both video tiers). */
    private void killProcesses() {
        // A live start thread still sleeping finds its epoch changed and launches nothing;
        // launchTier also refuses while this is false.
        liveReady = false; // gates a still-pending live launch off immediately
        if (audioProcess != null) { audioProcess.destroy(); audioProcess = null; }
        for (int t = 0; t < 2; t++) {
            // Bumped even for an empty slot, so a pump of an already reaped or replaced generation
            // can never match again.
            tierGen[t]++; // the dying pump cannot win the race against a replacement
            if (tierProcess[t] != null) {
                tierProcess[t].destroy();
                tierProcess[t] = null;
            }
        }
    }

    /** True while this epoch is still the active, unclosed stream (a restart invalidates pumps). */
    private boolean alive(int epoch) {
        return !closed && this.epoch == epoch;
    }

    /** True while this tier's pipeline {@code gen} is still the active one. */
    private boolean alive(int epoch, int tier, int gen) {
        return alive(epoch) && tierGen[tier] == gen;
    }

    /** Blocks until {@code dueSeconds} is within {@value #LEAD} seconds of the playback position. */
    private boolean waitUntilDue(double dueSeconds, int epoch) throws InterruptedException {
        // While paused, position() is frozen, so every pump blocks here and stops reading; ffmpeg
        // then stalls on its full stdout pipe instead of racing ahead.
        while (alive(epoch) && dueSeconds > position() + LEAD) {
            Thread.sleep(10); // poll
        }
        return alive(epoch);
    }

    /**
     * Splits ffmpeg's concatenated-JPEG stream into frames and releases each one at its time to the
     * viewers that want {@code tier}; the payload is built once per frame and shared by those viewers.
     */
    private void pumpVideo(InputStream in, int epoch, int tier, int gen, double startPosSeconds)
            throws IOException, InterruptedException {
        // Initial capacity only (2 MiB for 4K, 512 KiB for 1080p); the buffer grows for larger
        // frames.
        ByteArrayOutputStream frame = new ByteArrayOutputStream(tier == T4K ? 1 << 21 : 1 << 19);
        boolean inFrame = false;
        int prev = -1;
        long frameCount = 0;

        int b;
        while ((b = in.read()) != -1) {
            if (!inFrame) {
                // SOI marker; bytes between frames are skipped until the next FF D8 pair.
                if (prev == 0xFF && b == 0xD8) { // start of image
                    inFrame = true;
                    frame.reset();
                    frame.write(0xFF);
                    frame.write(0xD8);
                }
            } else {
                frame.write(b);
                // EOI marker; within JPEG entropy data an FF byte is followed by 00, so FF D9 only
                // marks the end of an image.
                if (prev == 0xFF && b == 0xD9) { // end of image
                    inFrame = false;
                    double due;
                    if (live != null) {
                        // Live frames play in order at the clock, never earlier than the previous one.
                        due = Math.max(position(), lastPts(tier) + 0.001);
                        frameCount++;
                    } else {
                        // Movie frames are timed by count, not by wall clock; e.g. a start at 10.0
                        // s at 24 fps makes frame 48 due at 12.0 s.
                        due = startPosSeconds + frameCount++ / (double) config.fps;
                    }
                    if (!waitUntilDue(due, epoch)) return;
                    // The generation is checked again after the wait, because reapTiers or
                    // ensureTier may have replaced this pipeline while the pump slept.
                    if (!alive(epoch, tier, gen)) return; // tier reaped while we waited - do not send

                    Payloads.Frame payload = null;
                    for (Viewer v : viewers) {
                        if (v.player.hasDisconnected() || !wants(v, tier)) continue;
                        // Only viewers whose claim accepts this time get the frame, so when both
                        // tiers feed one viewer the claim decides which frames reach it.
                        if (v.claim(due)) {
                            // The frame is copied out of the shared buffer once, and only if some
                            // viewer takes it; the buffer is reset for the next frame.
                            if (payload == null) payload = new Payloads.Frame(id, epoch, due, frame.toByteArray());
                            ServerPlayNetworking.send(v.player, payload);
                        }
                    }
                    // Recorded even when no viewer took the frame, since wants() and isFinished()
                    // read it as the tier's progress.
                    setLastPts(tier, due);
                }
            }
            prev = b;
        }

        // Only the current generation may mark the source ended; a pump whose pipeline was killed
        // or replaced also reaches end of stream here.
        if (alive(epoch, tier, gen)) {
            videoEnded = true; // the source ran out of frames; once playback passes the last, this is torn down
        }
    }

    /**
     * Reads PCM chunks and releases each to every viewer once it is within {@value #LEAD} seconds of
     * playback - keeping the audio buffer and the network queue shallow.
     */
    private void pumpAudio(InputStream in, int epoch, double startPosSeconds) throws IOException, InterruptedException {
        long chunk = 0;
        // 57600 / 5 = 11520 bytes, which is 960 samples of 6 channels x 2 bytes, or 20 ms at 48
        // kHz.
        int chunkSize = live != null ? AUDIO_CHUNK / 5 : AUDIO_CHUNK; // 20 ms for a live stream's latency
        double chunkDuration = live != null ? 0.02 : 0.1;
        boolean first = true;
        byte[] bytes;
        // readNBytes blocks until a full chunk or end of stream, so only the last read can come up
        // short; a tail shorter than one 12-byte sample ends the pump.
        while ((bytes = in.readNBytes(chunkSize)).length >= AUDIO_CHANNELS * 2) { // at least one whole sample
            // A short final read is trimmed to whole 6-channel s16 frames, e.g. 1000 bytes keeps
            // 996 (83 frames of 12 bytes).
            int usable = bytes.length - bytes.length % (AUDIO_CHANNELS * 2); // whole interleaved frames only
            if (usable != bytes.length) bytes = Arrays.copyOf(bytes, usable);
            // Re-anchor the first live chunk to the real playback clock, so ffmpeg's startup does not
            // become a permanent audio-behind offset. Only once, so later chunks keep a steady clock.
            if (first && live != null) startPosSeconds = position() - chunkDuration;
            first = false;
            // Each chunk is due a fixed step after the anchor, e.g. start 30.0 s with 100 ms
            // chunks puts chunk 25 at 32.5 s.
            double due = startPosSeconds + chunk++ * chunkDuration;
            if (!waitUntilDue(due, epoch)) return;
            send(new Payloads.Audio(id, epoch, due, AUDIO_CHANNELS, bytes));
        }
    }
}
