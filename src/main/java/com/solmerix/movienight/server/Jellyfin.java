/*
 * Wraps the media server's HTTP API in blocking calls that each send one GET with the API key
 * added as a query parameter. movies() and subtitleTracks() go through items(), which parses the
 * body's "Items" array from get(); subtitleSrt() returns get()'s raw text, and streamUrl() only
 * builds a URL for the external tools. The base URL, key and one HttpClient are fixed at
 * construction and shared by every call. Connection failures and non-200 answers both reach
 * callers as IOException naming the server.
 */
package com.solmerix.movienight.server;

import com.solmerix.movienight.Payloads;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The Jellyfin server's REST API: the movie list, stream URLs and subtitle tracks. */
final class Jellyfin {
    /** Jellyfin counts time in ticks of 100 ns. */
    private static final long TICKS_PER_SECOND = 10_000_000L;

    /**
     * Only the connect step is bounded here; each request also gets its own 20-second timeout in
     * get().
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final String url;
    private final String apiKey;

    Jellyfin(Config config) {
        this.url = config.jellyfinUrl.replaceAll("/+$", "");
        this.apiKey = config.apiKey;
    }

    /** Every movie in the library, sorted by name. */
    List<Payloads.Movie> movies() throws IOException, InterruptedException {
        List<Payloads.Movie> movies = new ArrayList<>();
        // The list keeps the server's order, which the SortBy=SortName query asks for.
        for (JsonElement element : items("/Items?IncludeItemTypes=Movie&Recursive=true&SortBy=SortName")) {
            JsonObject item = element.getAsJsonObject();
            // A missing year or run time gives 0; e.g. RunTimeTicks 72,000,000,000 / 10,000,000 =
            // 7200 seconds, and any fraction of a second is truncated.
            int year = item.has("ProductionYear") ? item.get("ProductionYear").getAsInt() : 0;
            int seconds = item.has("RunTimeTicks") ? (int) (item.get("RunTimeTicks").getAsLong() / TICKS_PER_SECOND) : 0;
            movies.add(new Payloads.Movie(item.get("Id").getAsString(), item.get("Name").getAsString(), year, seconds));
        }
        return movies;
    }

    /** Where ffprobe and ffmpeg read the movie from. */
    String streamUrl(String id) {
        // Id and key are URL-encoded, and the key rides in the query, so the URL alone is enough
        // for the tools that open it.
        return url + "/Videos/" + encode(id) + "/stream?static=true&ApiKey=" + encode(apiKey);
    }

    /** One subtitle stream of a movie: its stream index, language code and title. */
    record SubtitleTrack(int index, String language, String title) {
        /** The short code on the Subs button: "FI" for fin, else the title or the number. */
        String label() {
            if (language != null && !language.isBlank()) {
                // Tries every ISO 639-1 code, matching either the two-letter code or its
                // three-letter form: "fin" matches "fi" via getISO3Language and gives "FI".
                for (String code : Locale.getISOLanguages()) {
                    if (code.equalsIgnoreCase(language) || new Locale(code).getISO3Language().equalsIgnoreCase(language)) {
                        return code.toUpperCase(Locale.ROOT);
                    }
                }
            }
            // With no matching language, a non-blank title wins, else the stream index, e.g. "3".
            return title != null && !title.isBlank() ? title : Integer.toString(index);
        }
    }

    /** The movie's subtitle streams. */
    List<SubtitleTrack> subtitleTracks(String id) throws IOException, InterruptedException {
        List<SubtitleTrack> tracks = new ArrayList<>();
        // Items without MediaStreams are skipped, and only streams whose Type is "Subtitle" become
        // tracks; Language and Title may be null.
        for (JsonElement element : items("/Items?Ids=" + encode(id) + "&Fields=MediaStreams")) {
            JsonObject item = element.getAsJsonObject();
            if (!item.has("MediaStreams")) {
                continue;
            }
            for (JsonElement streamElement : item.getAsJsonArray("MediaStreams")) {
                JsonObject stream = streamElement.getAsJsonObject();
                if ("Subtitle".equals(text(stream, "Type"))) {
                    tracks.add(new SubtitleTrack(stream.get("Index").getAsInt(), text(stream, "Language"), text(stream, "Title")));
                }
            }
        }
        return tracks;
    }

    /** The track as SubRip text. */
    String subtitleSrt(String id, SubtitleTrack track) throws IOException, InterruptedException {
        // The movie id fills both id segments of the path, and the track's stream index picks the
        // subtitle.
        return get("/Videos/" + encode(id) + "/" + encode(id) + "/Subtitles/" + track.index() + "/Stream.srt");
    }

    private Iterable<JsonElement> items(String path) throws IOException, InterruptedException {
        return JsonParser.parseString(get(path)).getAsJsonObject().getAsJsonArray("Items");
    }

    private String get(String path) throws IOException, InterruptedException {
        // The key is joined with "&" when the path already has a query and "?" otherwise, e.g.
        // "/Items?Ids=x" gives "/Items?Ids=x&ApiKey=…".
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + path + (path.contains("?") ? "&" : "?") + "ApiKey=" + encode(apiKey)))
                .timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException("Could not reach " + url + " (" + e + ")", e);
        }
        // Any status but 200, other 2xx codes included, is treated as a failure.
        if (response.statusCode() != 200) {
            throw new IOException(url + " answered HTTP " + response.statusCode() + " to " + path);
        }
        return response.body();
    }

    private static String text(JsonObject object, String key) {
        // An absent key and an explicit JSON null both give null.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
