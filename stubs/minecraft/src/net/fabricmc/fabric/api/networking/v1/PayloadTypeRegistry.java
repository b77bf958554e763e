// Stand-in for Fabric API's PayloadTypeRegistry (host stand-in): each type's codec and size limit.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    /** The size limit of types registered with plain register (host's choice: 1 MiB). */
    public static final int DEFAULT_MAX_SIZE = 1 << 20;
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, int maxSize) {}
    private final String side;
    private final Map<Identifier, Entry> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String side) { this.side = side; }
    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }
    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // Both directions get 1 MiB here, while Minecraft caps a serverbound custom payload at
        // 32767 bytes, so a client-to-server payload this stub accepts may still be too large in
        // the game.
        registerLarge(type, codec, DEFAULT_MAX_SIZE);
    }
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, int maxSize) {
        if (entries.putIfAbsent(type.id(), new Entry(codec, maxSize)) != null) throw new IllegalArgumentException(type.id() + " is already registered " + side);
    }

    public boolean has(Identifier id) { return entries.containsKey(id); }

    /** Host: the payload as bytes, by its type's codec; over the type's limit throws. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        Entry e = entry(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) e.codec).encode(buf, payload);
        byte[] bytes = buf.toByteArray();
        if (bytes.length > e.maxSize) throw new IllegalArgumentException("Payload " + payload.type().id() + " is " + bytes.length + " bytes, over its limit of " + e.maxSize);
        return bytes;
    }

    /** Host: the bytes decoded by the type's codec; leftover bytes throw. */
    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
        CustomPacketPayload p = (CustomPacketPayload) entry(id).codec.decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        return p;
    }

    private Entry entry(Identifier id) {
        Entry e = entries.get(id);
        if (e == null) throw new IllegalArgumentException("Payload type " + id + " is not registered " + side);
        return e;
    }
}
