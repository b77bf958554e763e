// Stand-in for Fabric API's ClientPlayNetworking (host stand-in): receivers; sends go through the host as bytes.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    /**
     * A record with client and player only, while Fabric's Context interface also gives a response
     * sender.
     */
    public record Context(Minecraft client, LocalPlayer player) {}
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().has(type.id())) throw new IllegalArgumentException("Cannot register a receiver for unregistered payload " + type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }
    public static PlayPayloadHandler<?> receiver(Identifier id) { return RECEIVERS.get(id); }

    public static boolean canSend(CustomPacketPayload.Type<?> type) { return standin.Host.serverReceives(type.id()); }
    public static void send(CustomPacketPayload payload) { standin.Host.sendToServer(payload); }
}
