// Stand-in for Fabric API's BlockEntityRendererRegistry (host stand-in): renderer providers by type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRendererRegistry {
    /**
     * The context is a plain Object here, not the typed renderer context Fabric passes.
     */
    public interface Provider<E extends BlockEntity> { BlockEntityRenderer<E, ?> create(Object context); }

    private static final Map<BlockEntityType<?>, Provider<?>> PROVIDERS = new ConcurrentHashMap<>();

    public static <E extends BlockEntity> void register(BlockEntityType<? extends E> type, Provider<E> provider) { PROVIDERS.put(type, provider); }
    public static Provider<?> provider(BlockEntityType<?> type) { return PROVIDERS.get(type); }
}
