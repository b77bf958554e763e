/*
 * Keeps every session this client knows about in two static maps, one keyed by session id and one
 * by screen anchor position, and routes each incoming payload to the session with the matching id.
 * State payloads decide the lifecycle: the first active state for an id creates a session, later
 * ones update it and may move its anchor, and an inactive state closes and removes it. Each tick
 * first splits the nearby speakers between screens, then ticks every session with its share.
 */
package com.solmerix.movienight.client;

import com.solmerix.movienight.Payloads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** The sessions this client knows about, keyed by session id and by anchor screen. */
final class ClientSessions {
    private static final Map<Integer, ClientSession> BY_ID = new HashMap<>();
    private static final Map<BlockPos, ClientSession> BY_ANCHOR = new HashMap<>();

    private ClientSessions() {
    }

    static void onState(Payloads.State state) {
        ClientSession session = BY_ID.get(state.session());
        if (!state.active()) {
            if (session != null) {
                remove(session);
            }
            return;
        }
        // One screen is one stream, so any other session still holding this anchor is stale.
        ClientSession stale = BY_ANCHOR.get(state.anchor());
        // The identity check keeps a session from closing itself when it already holds this
        // anchor.
        if (stale != null && stale != session) {
            remove(stale);
        }
        if (session == null) {
            session = new ClientSession(state);
            BY_ID.put(session.id, session);
        } else {
            BY_ANCHOR.remove(session.state.anchor()); // the new state may carry a different anchor
            session.apply(state);
        }
        // However the branches went, the anchor map now points this anchor at this session.
        BY_ANCHOR.put(state.anchor(), session);
    }

    static void onFrame(Payloads.Frame frame) {
        ClientSession session = BY_ID.get(frame.session());
        if (session != null) {
            session.onFrame(frame);
        }
    }

    static void onAudio(Payloads.Audio audio) {
        ClientSession session = BY_ID.get(audio.session());
        if (session != null) {
            session.onAudio(audio);
        }
    }

    static void onSubtitles(Payloads.Subtitles subtitles) {
        ClientSession session = BY_ID.get(subtitles.session());
        if (session != null) {
            session.applySubtitles(subtitles);
        }
    }

    static Collection<ClientSession> all() {
        return BY_ID.values();
    }

    static ClientSession atAnchor(BlockPos anchor) {
        return BY_ANCHOR.get(anchor);
    }

    static void tick() {
        if (BY_ID.isEmpty()) {
            return;
        }
        // Partition the nearby speakers between the sessions: each speaker is driven by the
        // screen whose center is closest to it.
        Map<ClientSession, List<BlockPos>> near = new HashMap<>();
        for (ClientSession session : BY_ID.values()) {
            for (BlockPos pos : Speakers.near(session.rect)) {
                ClientSession owner = session;
                // Strict less-than means a speaker equally far from two screen centers is kept by
                // each session that lists it. A speaker listed only by one session but closer to
                // another screen's center is given to no session at all.
                double best = session.rect.center().distanceToSqr(Vec3.atCenterOf(pos));
                for (ClientSession other : BY_ID.values()) {
                    double d = other.rect.center().distanceToSqr(Vec3.atCenterOf(pos));
                    if (d < best) {
                        owner = other;
                        best = d;
                    }
                }
                if (owner == session) {
                    near.computeIfAbsent(session, s -> new ArrayList<>()).add(pos);
                }
            }
        }
        for (ClientSession session : BY_ID.values()) {
            // A session that owns no speaker gets an empty list, which makes its audio come from
            // the screen itself.
            session.tick(near.getOrDefault(session, List.of()));
        }
    }

    static void clear() {
        // Each session is closed before the maps are cleared, so its decoders stop and its audio
        // and texture are released.
        BY_ID.values().forEach(ClientSession::close);
        BY_ID.clear();
        BY_ANCHOR.clear();
    }

    private static void remove(ClientSession session) {
        session.close();
        BY_ID.remove(session.id);
        // The two-argument remove only drops the entry if this session still owns the anchor,
        // leaving alone any newer session that took it over.
        BY_ANCHOR.remove(session.state.anchor(), session);
    }
}
