// Stand-in for Minecraft's ClientLevel (host stand-in): the client's mirror of the server level.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    @Override protected void blockEntityAdded(BlockEntity be) { ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.listeners().forEach(l -> l.accept(be, this)); }
    @Override protected void blockEntityRemoved(BlockEntity be) { ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.listeners().forEach(l -> l.accept(be, this)); }
    /** Host, at disconnect: every block entity unloads. */
    public void unloadAll() { blockEntities().forEach(this::blockEntityRemoved); }
}
