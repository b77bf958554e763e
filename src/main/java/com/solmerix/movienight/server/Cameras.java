/*
 * Keeps the registered cameras in a list that is read lazily from a JSON file in the config
 * directory on first access, and writes the whole list back after each add or remove. Every method
 * that touches the list is synchronized on the class, so lookups and changes never interleave.
 * Lookups hand out the stored Camera objects themselves, so a change to one of their fields is
 * seen by every holder. Ids come from a counter that is saved with the list.
 */
package com.solmerix.movienight.server;

import com.solmerix.movienight.MovieNight;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The registered cameras, kept in a JSON file in the config directory.
 */
public final class Cameras {

	public static final class Camera {
		public String id;
		public String name;
		public String dimension;
		public int x;
		public int y;
		public int z;
		public float yaw;
		public float pitch;

		BlockPos pos() {
			return new BlockPos(x, y, z);
		}
	}

	private static final class Store {
		int next = 1;
		List<Camera> cameras = new ArrayList<>();
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static Store store;

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("movienight-cameras.json");
	}

	/**
	 * A missing, empty or unreadable file, or one without a cameras list, leaves an empty store
	 * with the counter at 1; the next save then overwrites the file.
	 */
	private static synchronized Store store() {
		if (store == null) {
			store = new Store();
			try {
				if (Files.exists(path())) {
					Store loaded = GSON.fromJson(Files.readString(path()), Store.class);
					if (loaded != null && loaded.cameras != null) {
						store = loaded;
					}
				}
			} catch (final Exception e) {
				MovieNight.LOG.warn("Could not read {}", path(), e);
			}
		}
		return store;
	}

	private static synchronized void save() {
		try {
			Files.writeString(path(), GSON.toJson(store));
		} catch (final Exception e) {
			MovieNight.LOG.warn("Could not write {}", path(), e);
		}
	}

	static synchronized List<Camera> all() {
		// The list is copied so callers can loop over it without the lock, but the Camera entries
		// are still shared.
		return List.copyOf(store().cameras);
	}

	static synchronized Camera get(final String id) {
		for (final Camera c : store().cameras) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	static synchronized Camera at(final ServerLevel level, final BlockPos pos) {
		// Uses the same dimension string that add stores, so the comparison matches.
		final String dim = level.dimension().identifier().toString();
		for (final Camera c : store().cameras) {
			if (c.dimension.equals(dim) && c.x == pos.getX() && c.y == pos.getY() && c.z == pos.getZ()) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Registers a camera at this position, replacing any camera already registered there.
	 */
	public static synchronized Camera add(final ServerLevel level, final BlockPos pos, final float yaw, final float pitch) {
		// A replaced camera loses its id and name; the new one takes the next number.
		final Camera old = at(level, pos);
		if (old != null) {
			store().cameras.remove(old);
		}

		final Camera camera = new Camera();
		camera.id = Integer.toString(store().next);
		// With next at 3 this gives id "3" and name "Camera 3", and next becomes 4.
		camera.name = "Camera " + store().next++;
		camera.dimension = level.dimension().identifier().toString();
		camera.x = pos.getX();
		camera.y = pos.getY();
		camera.z = pos.getZ();
		camera.yaw = yaw;
		camera.pitch = pitch;
		store().cameras.add(camera);
		save();
		return camera;
	}

	/** Forgets the camera at this position, returning what was registered there, or null. */
	public static synchronized Camera remove(final ServerLevel level, final BlockPos pos) {
		final Camera camera = at(level, pos);
		if (camera != null) {
			store().cameras.remove(camera);
			save();
		}
		return camera;
	}

	private Cameras() {
	}
}
