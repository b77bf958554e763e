// Stand-in for Fabric API's ServerPlayNetworking (host stand-in): receivers; sends go through the host as bytes.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    /**
     * Holds only the player and server; Fabric API's context also gives a response sender.
     */
    public record Context(ServerPlayer player, MinecraftServer server) {}
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type.id())) throw new IllegalArgumentException("Cannot register a receiver for unregistered payload " + type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }
    public static PlayPayloadHandler<?> receiver(Identifier id) { return RECEIVERS.get(id); }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) { return standin.Host.clientReceives(player, type.id()); }
    public static void send(ServerPlayer player, CustomPacketPayload payload) { standin.Host.sendToClient(player, payload); }
}
