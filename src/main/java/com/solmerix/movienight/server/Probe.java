package com.solmerix.movienight.server;

import com.solmerix.movienight.MovieNight;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** What ffprobe reports of a source: its first video stream's size and first audio stream's channels. */
record Probe(int width, int height, int channels) {

    /** Probes {@code url} with ffprobe; a failed probe is logged and gives 0x0 with 2 channels. */
    static Probe run(Config config, String url) {
        int width = 0;
        int height = 0;
        int channels = 0;
        try {
            Process process = new ProcessBuilder(config.ffprobe, "-v", "error",
                    "-show_entries", "stream=codec_type,width,height,channels", "-of", "json", url)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Read before waiting, so the pipe is drained.
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IllegalStateException("ffprobe failed");
            }
            for (JsonElement element : JsonParser.parseString(out).getAsJsonObject().getAsJsonArray("streams")) {
                JsonObject stream = element.getAsJsonObject();
                String type = stream.get("codec_type").getAsString();
                if (type.equals("video") && width == 0 && stream.has("width")) {
                    width = stream.get("width").getAsInt();
                    height = stream.get("height").getAsInt();
                } else if (type.equals("audio") && channels == 0 && stream.has("channels")) {
                    channels = stream.get("channels").getAsInt();
                }
            }
        } catch (Exception e) {
            MovieNight.LOG.warn("Could not probe {}", url, e);
            return new Probe(0, 0, 2);
        }
        return new Probe(width, height, channels > 0 ? channels : 2);
    }

    /** Whether the source is larger than the 1080p tier's bounds. */
    boolean isUhd(Config config) {
        return width > config.maxWidth || height > config.maxHeight;
    }
}
