// Stand-in for a Jellyfin server: a small working replacement that serves a folder of video
// files, for the tests and the example. Written from the calls the mod makes, and only those.
package standin.jellyfin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each video file "Title (Year).ext" in the folder is a movie; "Title (Year).LANG.srt" and
 * "Title (Year).srt" next to it are its subtitle tracks. The key is the ApiKey query parameter.
 */
public final class JellyfinServer {

    private static final Pattern VIDEO = Pattern.compile("(?i)(.*)\\.(mkv|mp4|webm|avi|mov|m4v)");
    private static final Pattern TITLE_YEAR = Pattern.compile("(.*?)\\s*\\((\\d{4})\\)");
    private static final Pattern STREAM = Pattern.compile("/Videos/(\\w+)/stream");
    /**
     * The media source id must repeat the item id, and only srt is served. This is unlike
     * Jellyfin, which can also convert subtitles to other formats such as vtt.
     */
    private static final Pattern SUBTITLE = Pattern.compile("/Videos/(\\w+)/\\1/Subtitles/(\\d{1,9})/Stream\\.srt");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    private record Movie(String id, Path file, String stem, String name, String year) {}

    private final Path folder;
    private final String apiKey;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(16);
    /** RunTimeTicks per file, measured once; -1 when ffprobe failed. */
    private final Map<Path, Long> ticks = new ConcurrentHashMap<>();

    private JellyfinServer(Path folder, int port, String apiKey) throws IOException {
        this.folder = folder;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor); // ffmpeg opens a new connection for each seek
        server.start();
    }

    /** Port 0 picks a free port. Binds 127.0.0.1 only. */
    public static JellyfinServer start(Path folder, int port, String apiKey) throws IOException {
        return new JellyfinServer(folder, port, apiKey);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: folder [port, default 8096] [apiKey, default "movienight"]. Serves until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: JellyfinServer folder [port] [apiKey]");
            System.exit(2);
        }
        JellyfinServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8096,
                args.length > 2 ? args[2] : "movienight");
        System.out.println(server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], UTF_8));
            }
            String path = exchange.getRequestURI().getPath();
            Matcher stream = STREAM.matcher(path);
            Matcher subtitle = SUBTITLE.matcher(path);
            Movie movie = stream.matches() ? find(stream.group(1)) : subtitle.matches() ? find(subtitle.group(1)) : null;
            List<Path> subtitles = subtitle.matches() && movie != null ? subtitles(movie) : List.of();
            int index = subtitle.matches() ? Integer.parseInt(subtitle.group(2)) : 0;
            // Only the ApiKey query parameter is checked, while Jellyfin also accepts the key in
            // headers such as X-Emby-Token.
            if (!apiKey.equals(query.get("ApiKey"))) {
                exchange.sendResponseHeaders(401, -1);
            } else if (path.equals("/Items")) {
                // Query parameters other than Ids and Fields are ignored, so Jellyfin filters such
                // as ParentId or IncludeItemTypes change nothing here.
                items(exchange, query.get("Ids"), query.getOrDefault("Fields", "").contains("MediaStreams"));
            } else if (stream.matches() && movie != null) {
                // The file always goes out unchanged: stream options such as Static or a container
                // are ignored, and nothing is transcoded as Jellyfin may do.
                stream(exchange, movie.file);
            } else if (index >= 1 && index <= subtitles.size()) {
                send(exchange, 200, "text/plain; charset=utf-8", Files.readAllBytes(subtitles.get(index - 1)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private void items(HttpExchange exchange, String ids, boolean withStreams) throws IOException {
        JsonArray items = new JsonArray();
        for (Movie movie : movies()) {
            if (ids != null && !List.of(ids.split(",")).contains(movie.id)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("Id", movie.id);
            item.addProperty("Name", movie.name);
            if (movie.year != null) {
                item.addProperty("ProductionYear", Integer.parseInt(movie.year));
            }
            long runTime = ticks.computeIfAbsent(movie.file, JellyfinServer::probe);
            if (runTime >= 0) {
                item.addProperty("RunTimeTicks", runTime);
            }
            item.addProperty("Type", "Movie");
            if (withStreams) {
                JsonArray streams = new JsonArray();
                JsonObject video = new JsonObject();
                video.addProperty("Type", "Video");
                // Only one video stream is listed and no audio, whereas Jellyfin lists every
                // stream it found in the file.
                video.addProperty("Index", 0);
                streams.add(video);
                List<Path> subtitles = subtitles(movie);
                for (int i = 0; i < subtitles.size(); i++) {
                    String name = subtitles.get(i).getFileName().toString();
                    String language = name.substring(movie.stem.length(), name.length() - 4).replaceFirst("^\\.", "");
                    JsonObject stream = new JsonObject();
                    stream.addProperty("Type", "Subtitle");
                    stream.addProperty("Index", i + 1);
                    if (!language.isEmpty()) {
                        stream.addProperty("Language", language);
                    }
                    stream.addProperty("Codec", "srt");
                    stream.addProperty("IsExternal", true);
                    stream.addProperty("DisplayTitle", (language.isEmpty() ? "Undefined" : language) + " - SRT");
                    streams.add(stream);
                }
                item.add("MediaStreams", streams);
            }
            items.add(item);
        }
        if (ids != null && items.isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        JsonObject body = new JsonObject();
        body.add("Items", items);
        body.addProperty("TotalRecordCount", items.size());
        send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(UTF_8));
    }

    /** The whole file, or one "bytes=a-" / "bytes=a-b" range of it. */
    private static void stream(HttpExchange exchange, Path file) throws IOException {
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            start = Long.parseLong(range.group(1));
            end = range.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(range.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(range.matches() ? 206 : 200, head || length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file)) {
            in.skipNBytes(start);
            while (!head && length > 0) {
                byte[] chunk = in.readNBytes((int) Math.min(65536, length));
                exchange.getResponseBody().write(chunk);
                length = chunk.length == 0 ? 0 : length - chunk.length;
            }
        }
    }

    /** The folder's movies sorted by name; the id is the MD5 name UUID of the file name. */
    private List<Movie> movies() throws IOException {
        List<Movie> movies = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.sorted().toList()) {
                Matcher video = VIDEO.matcher(file.getFileName().toString());
                if (video.matches()) {
                    String id = UUID.nameUUIDFromBytes(video.group().getBytes(UTF_8)).toString().replace("-", "");
                    Matcher title = TITLE_YEAR.matcher(video.group(1));
                    boolean hasYear = title.matches();
                    movies.add(new Movie(id, file, video.group(1), hasYear ? title.group(1) : video.group(1),
                            hasYear ? title.group(2) : null));
                }
            }
        }
        movies.sort(Comparator.comparing(Movie::name, String.CASE_INSENSITIVE_ORDER));
        return movies;
    }

    private Movie find(String id) throws IOException {
        return movies().stream().filter(movie -> movie.id.equals(id)).findFirst().orElse(null);
    }

    /** "Stem.srt" and "Stem.LANG.srt", sorted by file name. */
    private List<Path> subtitles(Movie movie) throws IOException {
        Pattern sidecar = Pattern.compile(Pattern.quote(movie.stem) + "(\\.[A-Za-z_-]+)?\\.srt");
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> sidecar.matcher(file.getFileName().toString()).matches()).sorted().toList();
        }
    }

    private static long probe(Path file) {
        try {
            Process ffprobe = new ProcessBuilder(System.getProperty("ffprobe", "ffprobe"), "-v", "error",
                    "-show_entries", "format=duration", "-of", "csv=p=0", file.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            return Math.round(Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes(), UTF_8)) * 1e7);
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(head ? new byte[0] : body);
    }
}
