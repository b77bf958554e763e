package com.solmerix.movienight.client;

import com.solmerix.movienight.MovieNight;
import com.solmerix.movienight.Payloads;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/** Client-only preferences, persisted in the config directory. */
final class ClientPrefs {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ClientPrefs instance;

    /** Highest allowed cinema volume multiplier. */
    static final double MAX_VOLUME = 2.0;

    /** Cinema volume multiplier, from 0 to {@link #MAX_VOLUME}. */
    double volume = 1.0;

    /** Loads the preferences once from the config file, falling back to defaults. */
    static ClientPrefs get() {
        if (instance == null) {
            // Defaults stay if the file is missing, unreadable or parses to null, such as an empty
            // file. Keys absent from the file keep their field initialisers.
            instance = new ClientPrefs();
            try {
                Path path = path();
                if (Files.exists(path)) {
                    ClientPrefs read = GSON.fromJson(Files.readString(path), ClientPrefs.class);
                    if (read != null) instance = read;
                }
            } catch (Exception e) {
                MovieNight.LOG.warn("Could not read {}", path(), e);
            }
            // Tolerate hand-edits past the range.
            instance.volume = Math.max(0, Math.min(MAX_VOLUME, instance.volume));
        }
        return instance;
    }

    void save() {
        try {
            // Writes every instance field, volume and allow4k. A failure is only logged, and the
            // in-memory values stay.
            Files.writeString(path(), GSON.toJson(this));
        } catch (Exception e) {
            MovieNight.LOG.warn("Could not write {}", path(), e);
        }
    }

    /** Whether this client accepts 4K sources; sent to the server. */
    boolean allow4k = true;

    /** Sends {@link #allow4k} to the server, if it accepts the payload. */
    void sendToServer() {
        // canSend is false when the server has not registered this payload, and then nothing is
        // sent.
        if (ClientPlayNetworking.canSend(Payloads.Prefs.TYPE)) {
            ClientPlayNetworking.send(new Payloads.Prefs(allow4k));
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("movienight-client.json");
    }
}
