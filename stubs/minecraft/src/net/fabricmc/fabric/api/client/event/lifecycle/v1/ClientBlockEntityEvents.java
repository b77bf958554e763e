// Stand-in for Fabric API's ClientBlockEntityEvents (host stand-in).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ClientBlockEntityEvents {
    /**
     * BiConsumer here, where Fabric declares Load and Unload interfaces.
     */
    public static final Event<BiConsumer<BlockEntity, ClientLevel>> BLOCK_ENTITY_LOAD = new Event<>();
    public static final Event<BiConsumer<BlockEntity, ClientLevel>> BLOCK_ENTITY_UNLOAD = new Event<>();
}
