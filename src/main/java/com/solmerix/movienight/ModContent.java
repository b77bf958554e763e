/*
 * Creates the mod's blocks, block items and block entity types, registers them in the built-in
 * registries, keeps them in static fields, and adds the items to the vanilla functional blocks
 * creative tab. register() must run before any field is read, because every field stays null until
 * then. Inside it, each block is registered before its item and its block entity type, since both
 * are built from the registered block.
 */
package com.solmerix.movienight;

import java.util.Set;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Registry entries: the blocks, their items, and the block entity types. */
public final class ModContent {
    private ModContent() {}

    /**
     * Public static handles that register() fills in; the camera item has no field of its own.
     */
    public static Block SCREEN;
    public static Item SCREEN_ITEM;
    public static BlockEntityType<ScreenBlockEntity> SCREEN_BE;
    public static Block SPEAKER;
    public static Item SPEAKER_ITEM;
    public static BlockEntityType<SpeakerBlockEntity> SPEAKER_BE;
    public static Block CAMERA;
    public static Block LIGHT_SWITCH;
    public static Item LIGHT_SWITCH_ITEM;

    public static void register() {
        // The same key goes to the registry and to setId, so the block's own id matches its
        // registry entry.
        ResourceKey<Block> screenKey = ResourceKey.create(Registries.BLOCK, MovieNight.id("screen"));
        SCREEN = Registry.register(BuiltInRegistries.BLOCK, screenKey,
                new ScreenBlock(BlockBehaviour.Properties.of()
                        .strength(1.5f)
                        .sound(SoundType.METAL)
                        .setId(screenKey)));

        ResourceKey<Item> screenItemKey = ResourceKey.create(Registries.ITEM, MovieNight.id("screen"));
        SCREEN_ITEM = Registry.register(BuiltInRegistries.ITEM, screenItemKey,
                new BlockItem(SCREEN, new Item.Properties().useBlockDescriptionPrefix().setId(screenItemKey)));

        SCREEN_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                MovieNight.id("screen"),
                new BlockEntityType<>(ScreenBlockEntity::new, Set.of(SCREEN)));

        ResourceKey<Block> speakerKey = ResourceKey.create(Registries.BLOCK, MovieNight.id("speaker"));
        SPEAKER = Registry.register(BuiltInRegistries.BLOCK, speakerKey,
                new SpeakerBlock(BlockBehaviour.Properties.of()
                        .strength(1.0f)
                        .sound(SoundType.WOOD)
                        .setId(speakerKey)));

        ResourceKey<Item> speakerItemKey = ResourceKey.create(Registries.ITEM, MovieNight.id("speaker"));
        SPEAKER_ITEM = Registry.register(BuiltInRegistries.ITEM, speakerItemKey,
                new BlockItem(SPEAKER, new Item.Properties().useBlockDescriptionPrefix().setId(speakerItemKey)));

        SPEAKER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                MovieNight.id("speaker"),
                new BlockEntityType<>(SpeakerBlockEntity::new, Set.of(SPEAKER)));

        ResourceKey<Block> switchKey = ResourceKey.create(Registries.BLOCK, MovieNight.id("light_switch"));
        LIGHT_SWITCH = Registry.register(BuiltInRegistries.BLOCK, switchKey,
                new LightSwitchBlock(BlockBehaviour.Properties.of()
                        .strength(0.8f).sound(SoundType.STONE)
                        .lightLevel(state -> state.getValue(LightSwitchBlock.LIT) ? 7 : 0)
                        .setId(switchKey)));
        ResourceKey<Item> switchItemKey = ResourceKey.create(Registries.ITEM, MovieNight.id("light_switch"));
        LIGHT_SWITCH_ITEM = Registry.register(BuiltInRegistries.ITEM, switchItemKey,
                new BlockItem(LIGHT_SWITCH, new Item.Properties().useBlockDescriptionPrefix().setId(switchItemKey)));

        ResourceKey<Block> cameraKey = ResourceKey.create(Registries.BLOCK, MovieNight.id("camera"));
        CAMERA = Registry.register(BuiltInRegistries.BLOCK, cameraKey,
                new CameraBlock(BlockBehaviour.Properties.of()
                        .strength(1.0f).sound(SoundType.METAL)
                        .setId(cameraKey)));
        ResourceKey<Item> cameraItemKey = ResourceKey.create(Registries.ITEM, MovieNight.id("camera"));
        // The camera item is registered but not kept in a field; the tab entry below reaches it
        // through the block.
        Registry.register(BuiltInRegistries.ITEM, cameraItemKey,
                new BlockItem(CAMERA, new Item.Properties().useBlockDescriptionPrefix().setId(cameraItemKey)));

        ResourceKey<CreativeModeTab> functionalTabKey = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                Identifier.withDefaultNamespace("functional_blocks"));
        // The listener adds entries to an existing vanilla tab instead of creating a tab for the
        // mod, and the entries appear in the order they are accepted.
        CreativeModeTabEvents.modifyOutputEvent(functionalTabKey).register(entries -> {
            entries.accept(SCREEN_ITEM);
            entries.accept(SPEAKER_ITEM);
            entries.accept(LIGHT_SWITCH_ITEM);
            // Passing the block works because a block resolves to its registered item, which is
            // the camera item registered above.
            entries.accept(CAMERA);
        });
    }
}
