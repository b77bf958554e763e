// Stand-in for Minecraft's MobEffects (host stand-in): the vanilla effects Movie Night names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> HUNGER = register("hunger");
    public static final Holder<MobEffect> NAUSEA = register("nausea");

    private static Holder<MobEffect> register(String name) {
        // Each effect is a bare MobEffect with no category or colour, unlike Minecraft, which
        // registers every effect with both.
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect());
    }
}
