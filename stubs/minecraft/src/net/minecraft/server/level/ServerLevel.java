// Stand-in for Minecraft's ServerLevel (host stand-in): a server level with its players.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(dimension, false); this.server = server; }

    public MinecraftServer getServer() { return server; }
    /**
     * Returns a copy here, while Minecraft's players() returns the level's live list.
     */
    public List<ServerPlayer> players() { return List.copyOf(players); }
    public void addPlayer(ServerPlayer p) { players.add(p); }
    public void removePlayer(ServerPlayer p) { players.remove(p); }

    @Override protected void blockChanged(BlockPos pos, BlockState state) { standin.Host.serverBlockChanged(this, pos, state); }
}
