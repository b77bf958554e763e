// Stand-in for Minecraft's LivingEntity (host stand-in): position, look, sneaking and effects.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity {
    public static final double EYE_HEIGHT = 1.62;
    private final UUID uuid;
    private final String name;
    private volatile Level level;
    private volatile Vec3 pos = Vec3.ZERO;
    private volatile float yRot, xRot;
    private volatile boolean shiftKeyDown;
    /**
     * Effects are bare holders with no duration or amplifier, so they last until removeAllEffects,
     * unlike Minecraft's timed effect instances.
     */
    private final Set<Holder<MobEffect>> effects = ConcurrentHashMap.newKeySet();

    protected LivingEntity(Level level, UUID uuid, String name) { this.level = level; this.uuid = uuid; this.name = name; }

    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public Component getName() { return Component.literal(name); }
    public Vec3 position() { return pos; }
    /**
     * Eye height stays 1.62 even while sneaking, where Minecraft lowers it.
     */
    public Vec3 getEyePosition() { return pos.add(0, EYE_HEIGHT, 0); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    /** Yaw 0 pitch 0 looks to +Z, yaw 90 to -X; positive pitch looks down. */
    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void snapTo(Vec3 feet, float yaw, float pitch) { pos = feet; yRot = yaw; xRot = pitch; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.contains(effect); }
    public boolean addEffect(Holder<MobEffect> effect) { return effects.add(effect); }
    public boolean removeAllEffects() { boolean had = !effects.isEmpty(); effects.clear(); return had; }
    public Set<Holder<MobEffect>> getActiveEffects() { return Set.copyOf(effects); }
}
