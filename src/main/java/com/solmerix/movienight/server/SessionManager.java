/*
 * Tracks which screens are playing, one session per screen keyed by dimension and anchor block,
 * and drives them from player packets and a once-a-second tick. The SERVER_STARTED hook sets the
 * shared server, config and jellyfin fields that every other entry point relies on. Blocking work
 * such as listing, probing and subtitle fetches runs on two single-thread executors and hands its
 * result back through server.execute to run on the server thread. A play request turns its id
 * prefix (cam:, rec:, live: or a library id) into a source and probe before play registers the
 * session. tickSessions ends finished or broken screens and keeps each session's viewer list in
 * step with nearby players.
 */
package com.solmerix.movienight.server;

import com.solmerix.movienight.MovieNight;
import com.solmerix.movienight.Payloads;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Server-side orchestrator: the menu handshake, play/stop/seek, walk-away cleanup, and producing. */
public final class SessionManager {

    /**
     * At most one session per screen; the size of this map is what config.maxPlayingScreens
     * limits.
     */
    private static final Map<Key, Session> SESSIONS = new HashMap<>();
    // Jellyfin requests and probing run here, off the game tick
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MovieNight Jellyfin");
        // Daemon, so queued work never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A second queue, so a slow subtitle download does not hold up menu listings or probes waiting
     * on IO.
     */
    private static final ExecutorService SUBS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MovieNight subtitles");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Null until SERVER_STARTED fires; openMenu guards on jellyfin for the same reason.
     */
    private static MinecraftServer server;
    private static Config config;
    private static Jellyfin jellyfin;
    /**
     * Ids only count up within a server run, so acks and ended messages of an old session cannot
     * match a newer one on the same screen.
     */
    private static int nextId = 1;
    // players who opted out of 4K
    private static final Set<UUID> NO_4K = ConcurrentHashMap.newKeySet();
    private static int ticks;

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            server = started;
            config = Config.load();
            CameraBot.init(started, config);
            jellyfin = new Jellyfin(config);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(stopping -> {
            // Every session releases its source here, and unlike end() no ended state is sent to
            // viewers.
            SESSIONS.values().forEach(session -> session.close(true));
            CameraBot.shutdown();
            SESSIONS.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(ticking -> {
            // Counts every server tick and does the work on each multiple of 20, so once a second
            // at the normal 20 ticks per second.
            if (++ticks % 20 == 0) {
                tickSessions();
                CameraBot.tick();
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.Control.TYPE, (payload, ctx) -> handleControl(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.Ack.TYPE, (payload, ctx) -> handleAck(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.Prefs.TYPE, (payload, ctx) -> {
            // Stored by UUID, so the opt-out outlives a reconnect until the server stops.
            if (payload.allow4k()) {
                NO_4K.remove(ctx.player().getUUID());
            } else {
                NO_4K.add(ctx.player().getUUID());
            }
        });
    }

    /**
     * Null before the server has started.
     */
    public static Config config() {
        return config;
    }

    /** The handshake: player reports being near a screen, server answers with the movie list. */
    public static void openMenu(ServerPlayer player, ServerLevel level, BlockPos clicked) {
        // find resolves the clicked block to its whole screen, or null when there is none;
        // jellyfin stays null before server start.
        ScreenRect rect = ScreenRect.find(level, clicked);
        if (rect == null || jellyfin == null) {
            return;
        }
        if (!ServerPlayNetworking.canSend(player, Payloads.Menu.TYPE)) {
            return; // no mod on the other end: there is no client that could play anything
        }
        if (!ServerPlayNetworking.canSend(player, Payloads.Audio.TYPE)) {
            // an older client without the audio payload cannot play movies
            player.sendSystemMessage(Component.literal(
                    "Your Movie Night mod is out of date, so you will not see or hear movies. Download the modpack again."));
        }
        // Someone opening the menu of a screen that is already playing gets its state at once,
        // before the list arrives.
        Session playing = SESSIONS.get(new Key(level.dimension(), rect.anchor()));
        if (playing != null) {
            ServerPlayNetworking.send(player, playing.state());
        }
        // fetching the list blocks on the network, so it runs on the IO thread
        IO.execute(() -> {
            // A listing failure leaves movies empty and passes the message as error, so the menu
            // still offers live sources, cameras and recordings. Entries go in this order: live
            // sources, cameras (only while CameraBot is enabled), recordings, then library movies.
            List<Payloads.Movie> movies = List.of();
            String error = "";
            try {
                movies = jellyfin.movies();
            } catch (Exception e) {
                MovieNight.LOG.warn("Could not list Jellyfin movies", e);
                // getMessage can be null, so toString, which includes the exception class, stands
                // in.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            List<Payloads.Movie> menu = new ArrayList<>(liveMovies());
            for (var camera : CameraBot.enabled() ? Cameras.all() : List.<Cameras.Camera>of()) {
                menu.add(new Payloads.Movie("cam:" + camera.id, "Camera: " + camera.name, 0, 0));
            }
            for (var rec : CameraBot.recordings()) {
                menu.add(new Payloads.Movie("rec:" + rec.file(), "Rec: " + CameraBot.title(rec.file()), 0,
                        rec.seconds()));
            }
            menu.addAll(movies);
            Payloads.Menu reply = new Payloads.Menu(rect.anchor(), menu, error);
            // The reply is handed back to the server thread to be sent.
            server.execute(() -> ServerPlayNetworking.send(player, reply));
        });
    }

    private static void handleControl(ServerPlayer player, Payloads.Control payload) {
        ServerLevel level = player.level();
        ScreenRect rect = ScreenRect.find(level, payload.anchor());
        // Only an exact anchor match passes, so a payload naming another block of a screen, or a
        // screen that has since changed, is dropped.
        if (rect == null || !rect.anchor().equals(payload.anchor())) {
            return; // requested for a screen that is not really here: reject
        }
        // The allowed distance grows with the screen: a 16 by 9 screen accepts players up to 16 +
        // 12 = 28 blocks from its center.
        if (player.position().distanceTo(rect.center()) > Math.max(rect.width(), rect.height()) + 12) {
            return; // not near enough
        }
        Key key = new Key(level.dimension(), rect.anchor());
        Session existing = SESSIONS.get(key);
        switch (payload.action()) {
            // Every PLAY branch finishes by calling play through server.execute, so the session
            // itself is always created on the server thread.
            case PLAY -> IO.execute(() -> {
                String id = payload.movieId();
                if (id.startsWith("cam:")) {
                    // Camera ids go straight back to the server thread; an unknown id does
                    // nothing, and a non-null busyReason is shown to the player instead of
                    // playing.
                    server.execute(() -> {
                        var camera = Cameras.get(id.substring(4));
                        if (camera == null) {
                            return;
                        }
                        String busy = CameraBot.busyReason(camera);
                        if (busy != null) {
                            player.sendSystemMessage(Component.literal(busy));
                            return;
                        }
                        // No probe runs for a camera: the Probe is fixed at size 0 by 0 with two
                        // audio channels.
                        play(player, level, rect, new Payloads.Movie(id, "Live: " + camera.name, 0, 0),
                                new Probe(0, 0, 2), CameraBot.source(camera), "");
                    });
                    return;
                }
                // Recordings: an unknown file does nothing, the length comes from the last
                // recording whose file matches (0 if none), and the file is probed here on IO.
                if (id.startsWith("rec:")) {
                    Path file = CameraBot.recordingPath(id.substring(4));
                    if (file == null) {
                        return;
                    }
                    int seconds = 0;
                    for (var rec : CameraBot.recordings()) {
                        if (rec.file().equals(id.substring(4))) {
                            seconds = rec.seconds();
                        }
                    }
                    Payloads.Movie movie = new Payloads.Movie(id, CameraBot.title(id.substring(4)), 0, seconds);
                    Probe recProbe = Probe.run(config, file.toString());
                    server.execute(() -> play(player, level, rect, movie, recProbe, null, file.toString()));
                    return;
                }
                // liveIndex returns -1 for anything that is not a valid live:N id, so those ids
                // fall through to the library lookup.
                int live = liveIndex(payload.movieId());
                if (live >= 0) {
                    // live sources are not probed
                    Payloads.Movie movie = liveMovies().get(live);
                    Config.LiveSource source = config.liveSources.get(live);
                    Probe probe = new Probe(0, 0, source.audioChannels);
                    server.execute(() -> play(player, level, rect, movie, probe, source, ""));
                    return;
                }
                Payloads.Movie movie;
                try {
                    // The full library list is fetched again to find the id; a failing fetch or an
                    // unknown id silently plays nothing.
                    movie = jellyfin.movies().stream().filter(candidate -> candidate.id().equals(payload.movieId())).findFirst().orElse(null);
                } catch (Exception e) {
                    return;
                }
                if (movie != null) {
                    // probing blocks, so that also runs off the game tick
                    Probe probe = Probe.run(config, jellyfin.streamUrl(movie.id()));
                    server.execute(() -> play(player, level, rect, movie, probe, null, jellyfin.streamUrl(movie.id())));
                }
            });
            case STOP -> {
                if (existing != null) {
                    // releaseBot is true, but end() still keeps a live source connected while
                    // another screen shows it.
                    end(key, existing, true); // any player can stop it
                }
            }
            case PAUSE, RESUME -> {
                if (existing != null) {
                    existing.setPaused(payload.action() == Payloads.Action.PAUSE);
                    // The new state goes to every viewer so all clients pause or resume together.
                    existing.send(existing.state());
                }
            }
            case SUBTITLES -> {
                if (existing != null) {
                    selectSubtitle(existing, (int) payload.value());
                }
            }
            case SEEK_BY -> {
                if (existing != null && existing.live == null) { // live seeking is meaningless
                    // start() restarts at the new position, and the paused flag read before it is
                    // set again after, so seeking a paused movie keeps it paused. Example: at 100
                    // s a value of -10 restarts at 90 s.
                    boolean paused = existing.isPaused();
                    existing.start(existing.position() + payload.value()); // relative to the current position
                    existing.setPaused(paused);
                    existing.send(existing.state());
                }
            }
        }
    }

    /**
     * Replaces whatever plays on this screen. The previous source is released only if it differs
     * from the new one (compared by identity), so restarting the same live source keeps it
     * connected.
     */
    private static void play(ServerPlayer player, ServerLevel level, ScreenRect rect, Payloads.Movie movie,
                             Probe probe, Config.LiveSource liveSource, String sourceUrl) {
        Key key = new Key(level.dimension(), rect.anchor());
        Session previous = SESSIONS.get(key);
        if (previous != null) {
            // the same live source stays connected
            end(key, previous, previous.live != liveSource);
        }
        // The limit is checked after the old session on this screen has ended, so replacing a
        // movie still works when full: with a limit of 2 and two screens playing, ending one
        // leaves 1, which passes.
        if (SESSIONS.size() >= config.maxPlayingScreens) {
            player.sendSystemMessage(Component.literal("Already " + SESSIONS.size() + " screens playing on the server. Stop one first."));
            if (liveSource != null && liveSource.onStop != null) {
                liveSource.onStop.run(); // do not leave the source running for nobody
            }
            return;
        }
        // The session is put in the map before updateViewers, so the viewers it collects belong to
        // a registered session, and state is sent again once start has run.
        Session session = new Session(nextId++, level, rect, movie, probe, config, sourceUrl, liveSource);
        SESSIONS.put(key, session);
        updateViewers(session);
        session.start(0.0);
        session.send(session.state());
        // only Jellyfin movies have subtitle tracks
        if (liveSource == null && !movie.id().startsWith("rec:")) {
            loadSubtitleTracks(key, session);
        }
        MovieNight.LOG.info("{} started \"{}\" ({}x{}, {} audio channels{}) at {}",
                player.getName().getString(), movie.title(), probe.width(), probe.height(), probe.channels(),
                session.uhdAvailable ? ", 4K" : "", rect.anchor());
    }

    /**
     * Removing first means the stillWatched scan only sees other sessions; live sources are
     * compared by identity.
     */
    private static void end(Key key, Session session, boolean releaseBot) {
        SESSIONS.remove(key);
        // One live source can serve several screens: only release it with the last of them
        boolean stillWatched = SESSIONS.values().stream().anyMatch(other -> other.live != null && other.live == session.live);
        session.close(releaseBot && !stillWatched);
        session.send(Payloads.State.ended(session.id));
        // Cleared after the ended message, so later sends from this session reach nobody.
        session.viewers = List.of(); // nobody watches an ended session
    }

    private static void tickSessions() {
        // Iterates a copy because end() removes entries from SESSIONS during the loop.
        for (var entry : new ArrayList<>(SESSIONS.entrySet())) {
            Session session = entry.getValue();
            if (session.producedNothing()) {
                for (Viewer viewer : session.viewers) {
                    viewer.player.sendSystemMessage(Component.literal("Could not play \"" + session.movie.title()
                            + "\". See logs/movienight-ffmpeg.log on the server."));
                }
            }
            // A screen whose blocks are no longer intact ends its session just like a finished
            // one.
            if (session.isFinished() || !session.rect.isIntact(session.level)) {
                end(entry.getKey(), session, true);
                continue;
            }
            updateViewers(session);
            session.reapTiers();
        }
    }

    /**
     * Rebuilds the viewer list from players in range, reusing existing Viewer objects so their
     * flow-control and tier state carries over; players left over in previous have walked away,
     * changed dimension or disconnected.
     */
    private static void updateViewers(Session session) {
        double radius = config.range;
        Map<ServerPlayer, Viewer> previous = new HashMap<>();
        for (Viewer viewer : session.viewers) {
            previous.put(viewer.player, viewer);
        }
        List<Viewer> viewers = new ArrayList<>();
        for (ServerPlayer player : session.level.players()) {
            // Compares squared distances: a range of 32 accepts up to 1024. Clients lacking the
            // audio payload and the camera bot's account (name compared ignoring case) are never
            // viewers.
            if (player.position().distanceToSqr(session.rect.center()) <= radius * radius
                    && ServerPlayNetworking.canSend(player, Payloads.Audio.TYPE)
                    && !player.getGameProfile().name().equalsIgnoreCase(CameraBot.botName())) {
                Viewer viewer = previous.remove(player);
                if (viewer == null) {
                    // A newcomer starts on a tier from startTier, which is offered 4K only if the
                    // player has not opted out; ensureTier makes sure that tier is produced.
                    viewer = new Viewer(player, session.startTier(!NO_4K.contains(player.getUUID())), session.position());
                    session.ensureTier(viewer.tier);
                    // tell the newcomer the current state and subtitles
                    ServerPlayNetworking.send(player, session.state());
                    if (!session.subtitleTracks.isEmpty()) {
                        ServerPlayNetworking.send(player, session.subtitles());
                    }
                }
                viewers.add(viewer);
            }
        }
        for (ServerPlayer gone : previous.keySet()) {
            if (!gone.hasDisconnected()) {
                // Disconnected players are skipped since nothing can be sent to them.
                ServerPlayNetworking.send(gone, Payloads.State.ended(session.id));
            }
        }
        session.viewers = List.copyOf(viewers);
    }

    private static void loadSubtitleTracks(Key key, Session session) {
        // The tracks are applied only if SESSIONS still maps the key to this very session, so a
        // result arriving after the screen was stopped or replaced is dropped.
        SUBS.execute(() -> {
            List<Jellyfin.SubtitleTrack> found;
            try {
                found = jellyfin.subtitleTracks(session.movie.id());
            } catch (Exception e) {
                MovieNight.LOG.warn("Could not list subtitles of \"{}\"", session.movie.title(), e);
                return; // the movie plays without any
            }
            server.execute(() -> {
                if (SESSIONS.get(key) == session && !found.isEmpty()) {
                    session.subtitleTracks = List.copyOf(found);
                    // Finnish subtitles are selected by default
                    int pick = -1;
                    for (int i = 0; i < found.size(); i++) {
                        if (found.get(i).label().equals("FI")) {
                            pick = i;
                            break;
                        }
                    }
                    selectSubtitle(session, pick);
                }
            });
        });
    }

    /** Picks subtitle track {@code i} (-1 for off) and tells everyone watching; fetches and caches it
     *  first if it has not been loaded yet. */
    private static void selectSubtitle(Session session, int i) {
        // Valid indexes are -1 through size - 1; before any tracks are loaded only -1 passes.
        if (i < -1 || i >= session.subtitleTracks.size()) {
            return;
        }
        session.subtitleSelected = i;
        // A null cache entry means the track was never fetched; viewers get an empty cue list
        // until it arrives.
        List<Payloads.Cue> cues = i >= 0 ? session.subtitleCache.get(i) : List.of();
        session.subtitleCues = cues != null ? cues : List.of();
        session.send(session.subtitles());
        // Cached tracks and -1 (whose cues are an empty list, not null) need no fetch.
        if (cues != null) {
            return;
        }
        Jellyfin.SubtitleTrack track = session.subtitleTracks.get(i);
        // The parsed result is cached even when empty, so a broken track is not fetched again; if
        // the player picked another track meanwhile, it is cached but not shown.
        SUBS.execute(() -> {
            List<Payloads.Cue> parsed;
            try {
                parsed = List.copyOf(Srt.parse(jellyfin.subtitleSrt(session.movie.id(), track)));
            } catch (Exception e) {
                MovieNight.LOG.warn("Could not load {} subtitles of \"{}\"", track.label(), session.movie.title(), e);
                parsed = List.of(); // a broken track reads as "off": the movie goes on
            }
            List<Payloads.Cue> result = parsed;
            server.execute(() -> {
                session.subtitleCache.put(i, result);
                if (session.subtitleSelected == i) {
                    session.subtitleCues = result;
                    session.send(session.subtitles());
                }
            });
        });
    }

    // Configured live sources; they go at the front of the menu
    private static List<Payloads.Movie> liveMovies() {
        List<Payloads.Movie> movies = new ArrayList<>();
        for (int i = 0; i < config.liveSources.size(); i++) {
            // Ids carry the list index, so "live:2" refers to config.liveSources.get(2).
            movies.add(new Payloads.Movie("live:" + i, "Live: " + config.liveSources.get(i).name, 0, 0));
        }
        return movies;
    }

    private static int liveIndex(String movieId) {
        if (!movieId.startsWith("live:")) {
            return -1;
        }
        try {
            int index = Integer.parseInt(movieId.substring(5));
            // Out-of-range and negative numbers give -1 too: "live:-1" parses to -1 and fails the
            // range check, "live:x" throws and is caught.
            return index >= 0 && index < config.liveSources.size() ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Acks are matched by session id and epoch, so acks sent before a seek or restart (an older
     * epoch) change nothing.
     */
    private static void handleAck(ServerPlayer player, Payloads.Ack payload) {
        for (Session session : SESSIONS.values()) {
            if (session.id != payload.session() || session.epoch() != payload.epoch()) {
                continue; // ack of another session or an older epoch
            }
            for (Viewer viewer : session.viewers) {
                if (viewer.player == player) {
                    // 4K needs both a session that offers it and a player who has not opted out;
                    // losing either makes onAck switch the viewer down.
                    boolean uhdAllowed = session.uhdAvailable && !NO_4K.contains(player.getUUID());
                    // Once the last frame is produced the buffer runs out by itself: like paused acks, these measure nothing.
                    int wanted = viewer.onAck(payload.pts(), payload.dropped(), session.position(), session.isPaused() || session.videoEnded, uhdAllowed);
                    if (wanted >= 0) {
                        // A non-negative result is the tier this viewer is moving to, and
                        // ensureTier makes sure it is being produced.
                        session.ensureTier(wanted);
                    }
                }
            }
        }
    }

    private SessionManager() {
    }

    private record Key(ResourceKey<Level> dimension, BlockPos anchor) {
    }

}
