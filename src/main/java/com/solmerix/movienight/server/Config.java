package com.solmerix.movienight.server;

import com.solmerix.movienight.MovieNight;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Gson reads movienight.json into these fields. Keys missing from the file keep the defaults set
 * here.
 */
public class Config {

	public String jellyfinUrl = "http://127.0.0.1:8096";
	public String apiKey = "";

	public String ffmpeg = "ffmpeg";
	public String ffprobe = "";
	public int maxWidth = 1920;
	public int maxHeight = 1080;
	public boolean enable4k = true;
	public int uhdWidth = 3840;
	public int uhdHeight = 2160;
	public boolean normalizeAudio = true;
	public int fps = 24;

	public int jpegQuality = 7;

	public int range = 64;

	public int maxPlayingScreens = 2;

	public CameraBotConfig cameraBot = new CameraBotConfig();

	public static class CameraBotConfig {
		public boolean enabled = false;

		/** The fake player's name. */
		public String name = "Kamera";

		/** Shell commands that start and stop the bot. */
		public String startCommand = "";
		public String stopCommand = "";

		public String videoFeed = "";
		public String videoInput = "";
		public String audioFeed = "";
		public String audioInput = "";

		/** Frame rate of the bot's live source. */
		public int fps = 20;

		/**
		 * A command that records to one file. Shell code, run by bash with the output file in OUT.
		 */
		public String recordCommand = "";

		/** Where the recorder's files end up. movienight-recordings in the game directory when empty. */
		public String recordingsDir = "";

		/** Recordings are stopped after this many minutes. */
		public int maxRecordMinutes = 30;
	}

	public String lightOnCommand = "";
	public String lightOffCommand = "";

	/** Live sources configured by hand, besides the cameras. */
	public List<LiveSource> liveSources = new ArrayList<>();

	public static class LiveSource {
		public String name = "";

		public String startCommand = "";
		public String stopCommand = "";

		public double startDelay = 0;

		public String videoFeed = "";
		public String videoInput = "";
		public String audioFeed = "";
		public String audioInput = "";
		public int audioChannels = 2;
		public int fps = 30;

		// Set in code, not read from the file.
		transient public BooleanSupplier prepare;
		// Called when the session stops.
		transient public Runnable onStop;
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public static Config load() {
		final Path path = FabricLoader.getInstance().getConfigDir().resolve("movienight.json");
		Config config = new Config();
		try {
			if (Files.exists(path)) {
				final Config loaded = GSON.fromJson(Files.readString(path), Config.class);
				// An empty file reads as null; keep the defaults then.
				if (loaded != null) {
					config = loaded;
				}
			}
			// Guards against an explicit null in the file.
			if (config.cameraBot == null) {
				config.cameraBot = new CameraBotConfig();
			}
			if (config.liveSources == null) {
				config.liveSources = new ArrayList<>();
			}

			if (config.ffprobe == null || config.ffprobe.isBlank()) {
				// "/usr/bin/ffmpeg" gives "/usr/bin/ffprobe"; 6 is the length of "ffmpeg". Any
				// other ffmpeg value gives plain "ffprobe".
				config.ffprobe = config.ffmpeg.endsWith("ffmpeg") ? config.ffmpeg.substring(0, config.ffmpeg.length() - 6) + "ffprobe" : "ffprobe";
			}
			// Written back so the file shows every setting, including new defaults and the derived
			// ffprobe. If reading fails, the file is not rewritten and the defaults are returned.
			Files.writeString(path, GSON.toJson(config));
		} catch (final IOException | RuntimeException e) {
			MovieNight.LOG.error("Could not read {}", path, e);
		}
		return config;
	}
}
