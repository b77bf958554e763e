/*
 * Client entry point that wires the mod into Fabric. It registers the screen renderer and routes
 * each server payload type: menus open a MovieScreen, while state, frame, audio and subtitle
 * payloads go to ClientSessions. It follows speaker block entities as they load and unload, ticks
 * sessions and cinema focus after every client tick, and resets all of that state on disconnect.
 */
package com.solmerix.movienight.client;

import com.solmerix.movienight.ModContent;
import com.solmerix.movienight.Payloads;
import com.solmerix.movienight.SpeakerBlockEntity;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;

public class MovieNightClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        BlockEntityRendererRegistry.register(ModContent.SCREEN_BE, ctx -> new ScreenRenderer());

        ClientPlayNetworking.registerGlobalReceiver(Payloads.Menu.TYPE,
                (menu, ctx) -> ctx.client().gui.setScreen(
                        new MovieScreen(menu.anchor(), menu.movies(), menu.error())));

        ClientPlayNetworking.registerGlobalReceiver(Payloads.State.TYPE,
                (state, ctx) -> ClientSessions.onState(state));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Frame.TYPE,
                (frame, ctx) -> ClientSessions.onFrame(frame));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Audio.TYPE,
                (audio, ctx) -> ClientSessions.onAudio(audio));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Subtitles.TYPE,
                (sub, ctx) -> ClientSessions.onSubtitles(sub));

        // Speakers are tracked as their block entities load and unload on the client.
        ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.register((be, level) -> {
            // Speakers are keyed by block position, so the unload handler removes exactly the
            // entry this one added.
            if (be instanceof SpeakerBlockEntity) {
                Speakers.add(be.getBlockPos());
            }
        });
        ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((be, level) -> {
            if (be instanceof SpeakerBlockEntity) {
                Speakers.remove(be.getBlockPos());
            }
        });

        CinemaFocus.register();
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> CinemaFocus.reset());

        // Sessions update their audio and send acks once per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Sessions tick before CinemaFocus, so the volume boost they compute uses the focus
            // level from before this tick's update.
            ClientSessions.tick();
            CinemaFocus.tick();
        });

        // Sends the stored client preferences to the server on every join.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                ClientPrefs.get().sendToServer());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(() -> {
                    // The cleanup is queued through client.execute so it runs on the client thread
                    // that renders and ticks the sessions.
                    ClientSessions.clear();
                    Speakers.clear();
                    CinemaFocus.reset(); // leaving the server must not leave every screen dimming
                }));
    }
}
