/*
 * Builds an in-game menu that lists movies filtered by a case-insensitive title search and paged
 * to fit the window height, and sends control payloads to the server tagged with the anchor block
 * position. Every state change (search text, page, quality toggle, or a session, pause or subtitle
 * change spotted in tick) clears all widgets and reruns init. init must therefore rebuild
 * everything from the fields filter and page, the shared ClientPrefs and the current ClientSession
 * at the anchor. Drawing adds the title, any catalogue error and a status line read from that same
 * session.
 */
package com.solmerix.movienight.client;

import com.solmerix.movienight.Payloads;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Paged, searchable movie picker plus live controls when something is playing. */
public class MovieScreen extends Screen {
    /**
     * PANEL is the width in pixels of every column widget; ROW is the vertical pitch of one movie
     * button, which is 20 pixels tall plus a 2-pixel gap.
     */
    private static final int PANEL = 320;
    private static final int ROW = 22;

    private final BlockPos anchor;
    private final List<Payloads.Movie> movies;
    /**
     * Shown in red when non-empty, so it must be non-null; an empty string means the catalogue
     * loaded.
     */
    private final String error;
    /**
     * filter and page outlive rebuilds because rebuild only clears widgets, and init restores them
     * into the new widgets.
     */
    private String filter = "";
    private int page;
    /**
     * hadSession and lastPaused record the state the widgets were built from, so tick can tell
     * when the buttons no longer match.
     */
    private boolean hadSession;
    private boolean lastPaused;

    public MovieScreen(BlockPos anchor, List<Payloads.Movie> movies, String error) {
        super(Component.literal("Movie Night"));
        this.anchor = anchor;
        this.movies = movies;
        this.error = error;
    }

    /**
     * Substring match on lower-cased titles; an empty filter matches every movie.
     */
    private List<Payloads.Movie> filtered() {
        String f = filter.toLowerCase(Locale.ROOT);
        return movies.stream()
                .filter(m -> m.title().toLowerCase(Locale.ROOT).contains(f))
                .toList();
    }

    private int rowsPerPage() {
        // The list starts at y 46 and the bottom 108 pixels hold navigation, status and controls,
        // with a floor of 3 rows; a 400-pixel window gives (400-154)/22 = 11 rows.
        return Math.max(3, (this.height - 46 - 108) / ROW);
    }

    @Override
    protected void init() {
        int x = (this.width - PANEL) / 2;

        EditBox search = new EditBox(this.font, x, 22, PANEL, 18, Component.literal("Search"));
        search.setHint(Component.literal("Search movies..."));
        search.setValue(filter);
        search.setResponder(s -> {
            // Only a real change in the text resets to the first page and rebuilds, so each new
            // search starts at its first match.
            if (!s.equals(filter)) {
                filter = s;
                page = 0;
                rebuild();
            }
        });
        addRenderableWidget(search);
        setInitialFocus(search);

        List<Payloads.Movie> shown = filtered();
        int rows = rowsPerPage();
        // Ceiling division with a minimum of one page: 25 matches at 11 rows give (25+10)/11 = 3
        // pages, and no matches still give page 0 of 1.
        int pages = Math.max(1, (shown.size() + rows - 1) / rows);
        // Clamps a page left over from a longer result or a taller window, which keeps page*rows
        // within the list so subList cannot fail.
        page = Math.min(page, pages - 1);

        int y = 46;
        List<Payloads.Movie> slice = shown.subList(page * rows,
                Math.min(shown.size(), (page + 1) * rows));
        for (Payloads.Movie m : slice) {
            // The label appends the year and running time only when positive, e.g. year 1995 and
            // 10200 seconds give "Title (1995)  2:50:00".
            addRenderableWidget(Button.builder(Component.literal(m.title()
                            + (m.year() > 0 ? " (" + m.year() + ")" : "")
                            + (m.seconds() > 0 ? "  " + time(m.seconds()) : "")),
                    b -> send(Payloads.Action.PLAY, m.id(), 0))
                    .bounds(x, y, PANEL, ROW - 2).build());
            y += ROW;
        }

        // The pager row sits at the top of the 108-pixel bottom reserve, below the last possible
        // movie row.
        int navY = this.height - 102;
        if (pages > 1) {
            Button prev = addRenderableWidget(Button.builder(Component.literal("< Prev"),
                    b -> { page--; rebuild(); }).bounds(x, navY, 70, 20).build());
            // Prev and Next are disabled at the ends, so page-- and page++ stay in range before
            // rebuild clamps again.
            prev.active = page > 0;
            Button next = addRenderableWidget(Button.builder(Component.literal("Next >"),
                    b -> { page++; rebuild(); }).bounds(x + PANEL - 70, navY, 70, 20).build());
            next.active = page < pages - 1;
        }

        ClientPrefs prefs = ClientPrefs.get();
        int qualityWidth = 110;
        // The slider works in 0..1, so the stored volume is divided by MAX_VOLUME here and
        // multiplied back in the label and in applyValue.
        addRenderableWidget(new AbstractSliderButton(
                x, this.height - 26, PANEL - qualityWidth - 4, 20, Component.empty(),
                prefs.volume / ClientPrefs.MAX_VOLUME) {
            {
                // Sets the label once at construction, before any drag calls updateMessage.
                this.updateMessage();
            }

            @Override
            protected void updateMessage() {
                this.setMessage(Component.literal("Movie volume: " + Math.round(this.value * ClientPrefs.MAX_VOLUME * 100) + "%"));
            }

            @Override
            protected void applyValue() {
                // Only updates the shared prefs object; saving happens when the screen is removed.
                prefs.volume = this.value * ClientPrefs.MAX_VOLUME;
            }
        });

        // The label reflects the current setting; a click flips it, saves it, tells the server,
        // and rebuilds so the label shows the new value.
        addRenderableWidget(Button.builder(Component.literal(prefs.allow4k ? "Quality: Auto (4K)" : "Quality: 1080p"), b -> {
            prefs.allow4k = !prefs.allow4k;
            prefs.save();
            prefs.sendToServer();
            rebuild();
        }).bounds(x + PANEL - qualityWidth, this.height - 26, qualityWidth, 20).build());

        ClientSession session = ClientSessions.atAnchor(anchor);
        hadSession = session != null;
        // A negative duration marks a live stream, which gets only a Stop button; the status line
        // prints LIVE for the same case.
        if (session != null && session.state.duration() < 0) {
            addRenderableWidget(Button.builder(Component.literal("Stop"),
                    b -> send(Payloads.Action.STOP, "", 0)).bounds(x + 120, this.height - 50, 80, 20).build());
        } else if (session != null) {
            // Seven 42-pixel buttons at a 46-pixel pitch span 7*46-4 = 318 pixels, inside the
            // 320-pixel panel.
            int by = this.height - 50;
            int w = 42;
            int cx = x;
            // Captured at build time, so the Play/Pause label and action stay fixed until tick
            // sees the pause state change and rebuilds.
            boolean paused = session.state.paused();
            addRenderableWidget(Button.builder(Component.literal("-5m"),
                    b -> send(Payloads.Action.SEEK_BY, "", -300)).bounds(cx, by, w, 20).build());
            cx += w + 4;
            addRenderableWidget(Button.builder(Component.literal("-30s"),
                    b -> send(Payloads.Action.SEEK_BY, "", -30)).bounds(cx, by, w, 20).build());
            cx += w + 4;
            addRenderableWidget(Button.builder(Component.literal(paused ? "Play" : "Pause"),
                    b -> send(paused ? Payloads.Action.RESUME : Payloads.Action.PAUSE, "", 0))
                    .bounds(cx, by, w, 20).build());
            cx += w + 4;
            addRenderableWidget(Button.builder(Component.literal("Stop"),
                    b -> send(Payloads.Action.STOP, "", 0)).bounds(cx, by, w, 20).build());
            cx += w + 4;
            addRenderableWidget(Button.builder(Component.literal("+30s"),
                    b -> send(Payloads.Action.SEEK_BY, "", 30)).bounds(cx, by, w, 20).build());
            cx += w + 4;
            addRenderableWidget(Button.builder(Component.literal("+5m"),
                    b -> send(Payloads.Action.SEEK_BY, "", 300)).bounds(cx, by, w, 20).build());
            cx += w + 4;
            List<String> subs = session.subtitleTracks;
            int selected = session.subtitleSelected;
            // Cycles through tracks and then back to off: with two tracks, -1 goes to 0, 0 to 1,
            // and 1 back to -1; the label shows the selected track name or Subs off.
            Button subButton = addRenderableWidget(Button.builder(
                    Component.literal(subs.isEmpty() ? "No subs"
                            : (selected < 0 ? "Subs off" : subs.get(selected))),
                    b -> send(Payloads.Action.SUBTITLES, "",
                            selected + 1 < subs.size() ? selected + 1 : -1))
                    .bounds(cx, by, w, 20).build());
            subButton.active = !subs.isEmpty();
            // Records the "selected/count" pair the subtitle button was built from, in the same
            // form pausedLabelStale compares.
            lastSubtitles = selected + "/" + subs.size();
        }
    }

    private void rebuild() {
        this.clearWidgets();
        this.init();
    }

    /**
     * value carries seconds for SEEK_BY and the track index for SUBTITLES; data is empty except
     * for PLAY, which sends the movie id.
     */
    private void send(Payloads.Action action, String data, float value) {
        ClientPlayNetworking.send(new Payloads.Control(anchor, action, data, value));
    }

    @Override
    public void tick() {
        // Rebuild when a session starts/stops or pause/track state changes.
        ClientSession session = ClientSessions.atAnchor(anchor);
        // Rebuilds when a session appears or disappears at the anchor, or when the pause state or
        // subtitle selection differs from the last recorded one.
        if ((session != null) != hadSession
                || (session != null && pausedLabelStale(session))) {
            rebuild();
        }
    }

    private String lastSubtitles = "";

    /**
     * Also updates the recorded values, so each change triggers exactly one rebuild rather than
     * one per tick.
     */
    private boolean pausedLabelStale(ClientSession session) {
        boolean paused = session.state.paused();
        String subs = session.subtitleSelected + "/" + session.subtitleTracks.size();
        boolean stale = paused != lastPaused || !subs.equals(lastSubtitles);
        lastPaused = paused;
        lastSubtitles = subs;
        return stale;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Widgets are drawn by the superclass first; the text below is drawn after them.
        super.extractRenderState(g, mouseX, mouseY, delta);
        int x = (this.width - PANEL) / 2;
        g.text(this.font, "Movie Night", x, 8, 0xFFFFFFFF);
        // A catalogue error takes priority over the empty-list message.
        if (!error.isEmpty()) {
            g.text(this.font, "Jellyfin: " + error, x, 50, 0xFFFF6060);
        } else if (movies.isEmpty()) {
            g.text(this.font, "No movies found in Jellyfin.", x, 50, 0xFFAAAAAA);
        }
        ClientSession session = ClientSessions.atAnchor(anchor);
        String status;
        if (session == null) {
            status = "Nothing playing. Pick a movie.";
        } else {
            Payloads.State state = session.state;
            if (state.duration() < 0) {
                // Drops a leading "Live: " from the title; an empty quality string is shown as
                // still starting.
                status = "LIVE: " + state.title().replaceFirst("^Live: ", "")
                        + (session.quality().isEmpty() ? "  (starting...)" : "  [" + session.quality() + "]");
            } else {
                // For example "Now playing: Title  1:02:03 / 2:00:00  [1080p]"; the total is
                // omitted when the duration is 0.
                status = (state.paused() ? "Paused: " : "Now playing: ") + state.title()
                        + "  " + time((int) session.displayTime())
                        + (state.duration() > 0 ? " / " + time((int) state.duration()) : "")
                        + (session.quality().isEmpty() ? "" : "  [" + session.quality() + "]");
            }
        }
        g.text(this.font, status, x, this.height - 66, 0xFFFFFF80);
    }

    @Override
    public void removed() {
        // Persists any volume slider changes, which applyValue does not save.
        ClientPrefs.get().save();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the menu is open.
        return false;
    }

    private static String time(int totalSeconds) {
        // Negative input clamps to zero, and hours appear only from one hour up: 125 gives "2:05",
        // 3725 gives "1:02:05".
        int s = Math.max(0, totalSeconds);
        int h = s / 3600;
        int m = (s / 60) % 60;
        int sec = s % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }
}
