/*
 * Initializes the mod on startup: it registers the mod's content, declares the network payload
 * types for both directions, then starts the server session manager.
 */
package com.solmerix.movienight;

import com.solmerix.movienight.server.SessionManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MovieNight implements ModInitializer {
    public static final String MOD_ID = "movienight";
    public static final Logger LOG = LoggerFactory.getLogger("MovieNight");

    /**
     * Builds identifiers in the mod's namespace; ModContent and Payloads name all their entries
     * through it.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Runs first so the static block and item fields are filled before any later step can read
        // them.
        ModContent.register();

        // An 8 MiB limit for the large clientbound payloads, equal to the byte-array limit that
        // Frame's reader applies.
        int cap = 8 * 1024 * 1024;
        PayloadTypeRegistry.clientboundPlay().registerLarge(Payloads.Menu.TYPE, Payloads.Menu.CODEC, cap);
        // State and all three serverbound payloads use the regular size limit rather than the
        // large one.
        PayloadTypeRegistry.clientboundPlay().register(Payloads.State.TYPE, Payloads.State.CODEC);
        PayloadTypeRegistry.clientboundPlay().registerLarge(Payloads.Frame.TYPE, Payloads.Frame.CODEC, cap);
        PayloadTypeRegistry.clientboundPlay().registerLarge(Payloads.Audio.TYPE, Payloads.Audio.CODEC, cap);
        PayloadTypeRegistry.clientboundPlay().registerLarge(Payloads.Subtitles.TYPE, Payloads.Subtitles.CODEC, cap);

        PayloadTypeRegistry.serverboundPlay().register(Payloads.Control.TYPE, Payloads.Control.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.Ack.TYPE, Payloads.Ack.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.Prefs.TYPE, Payloads.Prefs.CODEC);

        SessionManager.init();
    }
}
