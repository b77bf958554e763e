// Stand-in for Fabric API's ClientPlayConnectionEvents (host stand-in); handler/sender are opaque.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientPlayConnectionEvents {
    /**
     * Handler and sender are plain Object, unlike Fabric's typed parameters.
     */
    public interface Join { void onPlayReady(Object handler, Object sender, Minecraft client); }

    public static final Event<Join> JOIN = new Event<>();
    public static final Event<BiConsumer<Object, Minecraft>> DISCONNECT = new Event<>();
}
