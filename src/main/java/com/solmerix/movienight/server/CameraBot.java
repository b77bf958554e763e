package com.solmerix.movienight.server;

import com.solmerix.movienight.CameraBlock;
import com.solmerix.movienight.ModContent;
import com.solmerix.movienight.MovieNight;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Live video from the Minecraft world. A bot player is moved into a camera block and faces the direction the camera points.
 */
public final class CameraBot {

	// A standing player's eye height above its feet.
	private static final double EYE_HEIGHT = 1.62;

	/** How long with nobody watching before the bot leaves the server again. */
	private static final long IDLE_STOP_NANOS = 60_000_000_000L;

	/**
	 * Set once by init; every other method reads them, so init must run first. source and prepare
	 * use config.cameraBot directly, without the null check that enabled makes.
	 */
	private static MinecraftServer server;
	private static Config config;

	// The bot is reference counted, so several screens on the same camera share it.
	private static int users;
	private static String currentId;
	private static boolean launched;
	/**
	 * When users last dropped to zero. tick only reads it while users is zero, and stops the bot
	 * once IDLE_STOP_NANOS (60 s) has passed since then.
	 */
	private static long idleSince;
	/**
	 * tick tries a relaunch at most once every 45 s, counted from this.
	 */
	private static long lastLaunchTry;

	// The recording in progress, if any.
	private static Process recorder;
	private static String recordingId;
	private static long recordStart;
	private static Path recordFile;

	private CameraBot() {
	}

	static void init(final MinecraftServer server, final Config config) {
		CameraBot.server = server;
		CameraBot.config = config;
	}

	static boolean enabled() {
		return config != null && config.cameraBot != null && config.cameraBot.enabled;
	}

	static String botName() {
		return config != null && config.cameraBot != null ? config.cameraBot.name : "";
	}

	/**
	 * Why the bot cannot go to this camera right now, or null if it can.
	 * <p>
	 * There is only one fake player, so the bot can watch one camera at a time. Two screens on the same camera share it; a different camera is refused outright rather than handing one viewer pictures from a camera they did not ask for.
	 */
	static synchronized String busyReason(final Cameras.Camera wanted) {
		if (!enabled()) {
			return "Cameras are not set up on this server.";
		}
		// The same camera passes, so its viewers share the bot. With no users any camera passes,
		// and acquire then moves currentId to it.
		if (users > 0 && !wanted.id.equals(currentId)) {
			final Cameras.Camera here = Cameras.get(currentId);
			return "Only one camera can be live at a time, and " + (here == null ? "another one" : here.name) + " is in use.";
		}
		return null;
	}

	private static synchronized void acquire(final Cameras.Camera camera) {
		users++;
		currentId = camera.id;
	}

	private static synchronized void release() {
		// Never goes below zero, so extra releases do nothing. The idle clock starts only when the
		// count reaches zero.
		if (users > 0 && --users == 0) {
			idleSince = System.nanoTime();
		}
	}

	/** Describes this camera as a live source. The bot is brought up when the source is prepared. */
	static Config.LiveSource source(final Cameras.Camera camera) {
		final Config.CameraBotConfig c = config.cameraBot;
		// The reference is taken when the source is described, not when it is prepared. Every
		// source must eventually run onStop, or the count never returns to zero and the bot is
		// never stopped.
		acquire(camera);

		final Config.LiveSource s = new Config.LiveSource();
		s.name = camera.name;
		s.videoFeed = c.videoFeed;
		s.videoInput = c.videoInput;
		s.audioFeed = c.audioFeed;
		s.audioInput = c.audioInput;
		s.audioChannels = 2;
		s.fps = c.fps;
		s.prepare = () -> prepare(camera);
		// Releases the bot only once, however often the stop is reported.
		final boolean[] released = { false };
		s.onStop = () -> {
			synchronized (released) {
				if (!released[0]) {
					released[0] = true;
					release();
				}
			}
		};
		return s;
	}

	/** Brings the bot online and puts it in the camera, once the bot has joined. */
	private static boolean prepare(final Cameras.Camera camera) {
		launch();

		// 170 s for the bot to join. The sleeps block the caller, so this must run off the server
		// thread.
		final long deadline = System.nanoTime() + 170_000_000_000L;
		try {
			// Wait for the bot to join, then place it a few times while the world around it loads.
			while (!server.submit(() -> bot() != null).join()) {
				if (System.nanoTime() > deadline || !server.isRunning()) {
					MovieNight.LOG.warn("The camera bot did not join within the time limit");
					return false;
				}
				Thread.sleep(1000);
			}
			// Six placements one second apart add about six seconds before the source is reported
			// ready.
			for (int i = 0; i < 6; i++) {
				server.submit(() -> place(camera)).join();
				Thread.sleep(1000);
			}
			return true;
		} catch (final InterruptedException e) {
			return false;
		}
	}

	private static void launch() {
		synchronized (CameraBot.class) {
			launched = true;
			lastLaunchTry = System.nanoTime();
		}
		// With a blank command the bot has to join by other means; launched is still set, so tick
		// will take it down when idle.
		if (!config.cameraBot.startCommand.isBlank()) {
			Session.runShell(config.cameraBot.startCommand, 60);
		}
	}

	/** The bot's player, looked up by its configured name. */
	private static ServerPlayer bot() {
		return server.getPlayerList().getPlayerByName(config.cameraBot.name);
	}

	private static void place(final Cameras.Camera camera) {
		final ServerPlayer bot = bot();
		final ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(camera.dimension)));
		if (bot == null || level == null) {
			return;
		}

		// Spectator mode keeps the bot from colliding with anything.
		if (bot.gameMode() != GameType.SPECTATOR) {
			bot.setGameMode(GameType.SPECTATOR);
		}

		// The view direction from the camera's yaw and pitch.
		final double yaw = Math.toRadians(camera.yaw);
		final double pitch = Math.toRadians(camera.pitch);
		// A unit vector. Yaw 0 and pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); a positive
		// pitch points downward.
		final double dx = -Math.sin(yaw) * Math.cos(pitch);
		final double dy = -Math.sin(pitch);
		final double dz = Math.cos(yaw) * Math.cos(pitch);

		// Put the eye just past the face of the camera block that the view direction leaves through; the feet go EYE_HEIGHT below it.
		final double scale = 0.56 / Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
		final double gx = camera.x + 0.5 + dx * scale;
		final double gy = camera.y + 0.5 + dy * scale - EYE_HEIGHT;
		final double gz = camera.z + 0.5 + dz * scale;

		// Teleport only when the bot has drifted from where it should be.
		if (bot.level() != level || bot.position().distanceToSqr(gx, gy, gz) > 0.0004 || Math.abs(bot.getYRot() - camera.yaw) > 0.5 || Math.abs(bot.getXRot() - camera.pitch) > 0.5) {
			bot.teleportTo(level, gx, gy, gz, Set.of(), camera.yaw, camera.pitch, false);
		}
	}

	/** Runs on the server thread every tick. */
	static void tick() {
		if (!enabled()) {
			return;
		}

		final Cameras.Camera watched;
		final boolean bringUp;
		final boolean takeDown;
		final boolean cutRecording;
		// Decisions are made under the lock. Placing the bot, stopping the recording and running
		// the commands happen after it is released.
		synchronized (CameraBot.class) {
			// Null when the camera has been removed; the bot is then not placed.
			watched = users > 0 ? Cameras.get(currentId) : null;

			final long now = System.nanoTime();

			// Relaunch a bot that has vanished while someone is watching.
			bringUp = users > 0 && bot() == null && launched && now - lastLaunchTry > 45_000_000_000L;
			if (bringUp) {
				lastLaunchTry = now;
			}

			// Clearing launched makes the stop command run only once per launch.
			takeDown = users == 0 && launched && now - idleSince > IDLE_STOP_NANOS;
			if (takeDown) {
				launched = false;
			}

			// Stop a recording whose recorder has exited or that has run past the limit.
			cutRecording = recorder != null && (!recorder.isAlive() || now - recordStart > config.cameraBot.maxRecordMinutes * 60_000_000_000L);

		}

		// Keep the bot in place while someone is watching.
		if (watched != null) {
			place(watched);
		}

		if (cutRecording) {
			stopRecording(null);
		}

		if (bringUp || takeDown) {
			final String command = bringUp ? config.cameraBot.startCommand : config.cameraBot.stopCommand;
			if (!command.isBlank()) {
				// Run the command off the server thread.
				final Thread t = new Thread(() -> Session.runShell(command, 60), "MovieNight camera bot");
				t.setDaemon(true);
				t.start();
			}
		}
	}

	static void shutdown() {
		stopRecording(null);
		if (enabled() && launched && !config.cameraBot.stopCommand.isBlank()) {
			Session.runShell(config.cameraBot.stopCommand, 20);
		}
	}

	/** Stops the recording if it comes from this camera. */
	public static void cameraRemoved(final Cameras.Camera camera) {
		if (camera != null && camera.id.equals(recordingId)) {
			stopRecording(null);
		}
	}

	public static void toggleRecording(final ServerPlayer player, final ServerLevel level, final BlockPos pos) {
		Cameras.Camera camera = Cameras.at(level, pos);
		if (camera == null) {
			// A camera block that is not yet registered gets registered on first use, facing its
			// FACING direction with pitch 0.
			camera = Cameras.add(level, pos, level.getBlockState(pos).getValue(CameraBlock.FACING).toYRot(), 0);
		}

		if (camera.id.equals(recordingId)) {
			stopRecording(player);
			return;
		}

		// Only one recording at a time.
		if (recordingId != null) {
			final Cameras.Camera other = Cameras.get(recordingId);
			player.sendOverlayMessage(Component.literal((other == null ? "Another camera" : other.name) + " is already recording."));
			return;
		}

		final String reason = busyReason(camera);
		if (reason != null) {
			player.sendOverlayMessage(Component.literal(reason));
			return;
		}

		if (config.cameraBot.recordCommand.isBlank()) {
			player.sendOverlayMessage(Component.literal("Recording is not set up on this server."));
			return;
		}

		// The recorder starts on another thread once the bot is in place.
		acquire(camera);
		recordingId = camera.id;
		// The light goes on before the recorder exists. A stop before startup finishes finds no
		// recorder and reports the recording as cancelled.
		setRecordingLight(camera, true);
		player.sendOverlayMessage(Component.literal(camera.name + ": starting the camera…"));

		final Cameras.Camera wanted = camera;
		final Thread t = new Thread(() -> {
			final boolean recording = prepare(wanted) && startRecorder(wanted);
			server.execute(() -> {
				// The recording may have been stopped while the bot was being prepared; then
				// nothing is reported.
				if (recording && wanted.id.equals(recordingId)) {
					player.sendSystemMessage(Component.literal(wanted.name + " is recording. Right-click it again to stop."));
				} else if (!recording) {
					player.sendSystemMessage(Component.literal(wanted.name + " could not start recording."));
					// Only undo the lamp and the reference count if we took them. If someone stopped and another started while we were booting, both belong to that next recording now.
					if (wanted.id.equals(recordingId)) {
						recordingId = null;
						setRecordingLight(wanted, false);
						release();
					}
				}
			});
		}, "MovieNight recording start");
		t.setDaemon(true);
		t.start();
	}

	private static Path recordingsDir() {
		final String c = config.cameraBot.recordingsDir;
		return c.isBlank() ? FabricLoader.getInstance().getGameDir().resolve("movienight-recordings") : Path.of(c);
	}

	private static boolean startRecorder(final Cameras.Camera camera) {
		synchronized (CameraBot.class) {
			// Checked again under the lock. If the recording was stopped during prepare, no
			// recorder is started, because stopRecording has already released the reference.
			if (!camera.id.equals(recordingId)) {
				return false;
			}
			try {
				Files.createDirectories(recordingsDir());
				final String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss"));
				// Only letters, digits, space, underscore and hyphen are kept: "Hall/East" becomes
				// "HallEast".
				recordFile = recordingsDir().resolve(camera.name.replaceAll("[^A-Za-z0-9 _-]", "") + " " + stamp + ".mkv");

				final File log = FabricLoader.getInstance().getGameDir().resolve("logs/movienight-ffmpeg.log").toFile();
				// Run by bash, with the target path in OUT. Both output streams are appended to
				// one shared log.
				final ProcessBuilder pb = new ProcessBuilder("bash", "-c", config.cameraBot.recordCommand).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).redirectError(ProcessBuilder.Redirect.appendTo(log));
				pb.environment().put("OUT", recordFile.toString());
				recorder = pb.start();
				recordStart = System.nanoTime();
				MovieNight.LOG.info("Recording {} to {}", camera.name, recordFile);
				return true;
			} catch (final IOException e) {
				MovieNight.LOG.error("Could not start the recorder", e);
				return false;
			}
		}
	}

	private static void stopRecording(final ServerPlayer player) {
		final Cameras.Camera camera;
		final Process finishing;
		final Path file;
		final long seconds;
		// Read and clear everything in one block, so the same recording is not stopped twice.
		synchronized (CameraBot.class) {
			if (recordingId == null) {
				return;
			}
			camera = Cameras.get(recordingId);
			finishing = recorder;
			file = recordFile;
			// Zero when the recorder never started.
			seconds = finishing == null ? 0 : (System.nanoTime() - recordStart) / 1_000_000_000;
			recorder = null;
			recordingId = null;
		}
		if (camera != null) {
			setRecordingLight(camera, false);
		}
		// Balances the acquire in toggleRecording, whether the recording finished or was
		// cancelled.
		release();

		if (finishing == null) {
			// The recorder had not started yet, so nothing was recorded.
			if (player != null) {
				player.sendOverlayMessage(Component.literal("Recording cancelled."));
			}
			return;
		}

		// A normal termination request first, so the recorder can finish the file; it is killed
		// forcibly after 15 s. What the record command started is listed first: once the shell has
		// exited, its children are no longer its descendants.
		final List<ProcessHandle> children = finishing.descendants().toList();
		finishing.destroy();
		final Thread w = new Thread(() -> {
			try {
				if (!finishing.waitFor(15, TimeUnit.SECONDS)) {
					finishing.destroyForcibly();
				}
			} catch (final InterruptedException e) {
				finishing.destroyForcibly();
			}
			// Stop whatever the record command started.
			children.forEach(ProcessHandle::destroy);
			// Durations are measured again on the next listing.
			DURATIONS.clear();
		}, "MovieNight recording stop");
		w.setDaemon(true);
		w.start();

		MovieNight.LOG.info("Recording saved: {} ({} s)", file, seconds);
		if (player != null) {
			// 125 s shows as "2:05".
			player.sendSystemMessage(Component.literal(String.format("Recording saved (%d:%02d). It is in every cinema screen's menu as \"Rec: %s\".", seconds / 60, seconds % 60, title(file.getFileName().toString()))));
		}
	}

	/** Switches the camera block's recording light, if the block is still there and not already in that state. */
	private static void setRecordingLight(final Cameras.Camera camera, final boolean on) {
		final ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(camera.dimension)));
		if (level == null) {
			return;
		}
		final BlockState state = level.getBlockState(camera.pos());
		// Nothing is changed if the block is gone, and no block update is made when the light is
		// already in that state.
		if (!state.is(ModContent.CAMERA) || state.getValue(CameraBlock.RECORDING) == on) {
			return;
		}
		level.setBlock(camera.pos(), state.setValue(CameraBlock.RECORDING, on), Block.UPDATE_ALL);
	}

	// --- The recorder's files ---

	record Recording(String file, int seconds) {
	}

	/**
	 * Keyed by file name plus last-modified time, so a file that is rewritten is measured again.
	 */
	private static final Map<String, Integer> DURATIONS = new ConcurrentHashMap<>();

	/** A recording's name without the extension. */
	static String title(final String file) {
		// 4 is the length of ".mkv".
		return file.endsWith(".mkv") ? file.substring(0, file.length() - 4) : file;
	}

	/** The recordings on disk, newest first, at most 40, skipping the file still being written. */
	static List<Recording> recordings() {
		final List<Recording> out = new ArrayList<>();
		if (enabled() && Files.isDirectory(recordingsDir())) {
			final Path writing = recordFile;
			// Only the file of a running recorder is skipped.
			final boolean recorderRunning = recorder != null;
			try (var files = Files.list(recordingsDir())) {
				// Newest by modification time. The 40 limit applies before unreadable files are
				// dropped, so fewer than 40 may come back.
				for (var file : files.filter(f -> f.getFileName().toString().endsWith(".mkv")).filter(f -> !recorderRunning || !f.equals(writing)).sorted(Comparator.<Path>comparingLong(f -> f.toFile().lastModified()).reversed()).limit(40).toList()) {
					final String name = file.getFileName().toString();
					final int seconds = DURATIONS.computeIfAbsent(name + file.toFile().lastModified(), k -> duration(file));
					// Files that ffprobe cannot measure, or that are under one second long, are
					// left out.
					if (seconds > 0) {
						out.add(new Recording(name, seconds));
					}
				}
			} catch (final IOException e) {
				MovieNight.LOG.warn("Could not list recordings", e);
			}
		}
		return out;
	}

	/** Only plain file names resolve, so nothing outside the recordings directory can be reached. */
	static Path recordingPath(final String name) {
		// Rejecting a leading dot also rejects "..". Only existing regular files resolve.
		if (name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return null;
		}
		final Path p = recordingsDir().resolve(name);
		return Files.isRegularFile(p) ? p : null;
	}

	private static int duration(final Path file) {
		try {
			final Process p = new ProcessBuilder(config.ffprobe, "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// The output is read before waitFor so the pipe is drained. "93.7" becomes 93; empty
			// or unparsable output, or any other failure, gives 0.
			final String out = new String(p.getInputStream().readAllBytes()).trim();
			p.waitFor(10, TimeUnit.SECONDS);
			return (int) Double.parseDouble(out);
		} catch (final Exception e) {
			return 0;
		}
	}
}
