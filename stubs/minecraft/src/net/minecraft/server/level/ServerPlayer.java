// Stand-in for Minecraft's ServerPlayer (host stand-in): only what Movie Night uses.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private volatile GameType gameMode = GameType.SURVIVAL;
    private volatile boolean disconnected;
    private final List<String> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, GameProfile profile) { super(level, profile); }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public GameType gameMode() { return gameMode; }
    public boolean setGameMode(GameType mode) { if (mode == gameMode) return false; gameMode = mode; return true; }

    /**
     * The relative-flags set and resetCamera are ignored here; Minecraft applies the relative
     * flags to the coordinates and rotation.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yaw, float pitch, boolean resetCamera) {
        if (level != level()) {
            level().removePlayer(this);
            setLevel(level);
            level.addPlayer(this);
        }
        snapTo(new Vec3(x, y, z), yaw, pitch);
        return true;
    }

    @Override public void snapTo(Vec3 feet, float yaw, float pitch) { super.snapTo(feet, yaw, pitch); standin.Host.syncClientPlayer(this); }
    @Override public void setShiftKeyDown(boolean down) { super.setShiftKeyDown(down); standin.Host.syncClientPlayer(this); }

    /**
     * Both message kinds only append plain text to one list that messages() reads back; nothing
     * goes to a client, unlike Minecraft.
     */
    public void sendOverlayMessage(Component message) { synchronized (messages) { messages.add(message.getString()); } }
    public void sendSystemMessage(Component message) { synchronized (messages) { messages.add(message.getString()); } }
    public List<String> messages() { synchronized (messages) { return List.copyOf(messages); } }

    public boolean hasDisconnected() { return disconnected; }
    public void markDisconnected() { disconnected = true; }
    @Override public String toString() { return "ServerPlayer{" + getGameProfile().name() + "}"; }
}
