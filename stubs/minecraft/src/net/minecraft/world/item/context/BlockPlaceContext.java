// Stand-in for Minecraft's BlockPlaceContext (host stand-in): only what Movie Night uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final BlockPos pos;
    private final ItemStack stack;

    public BlockPlaceContext(Level level, Player player, BlockPos pos, ItemStack stack) {
        this.level = level; this.player = player; this.pos = pos; this.stack = stack;
    }
    /** The placer's horizontal facing, from its yaw. */
    public Direction getHorizontalDirection() { return player == null ? Direction.NORTH : Direction.fromYRot(player.getYRot()); }
    /**
     * Returns the given position unchanged, whereas Minecraft gives the block beside the clicked
     * face unless the clicked block can be replaced.
     */
    public BlockPos getClickedPos() { return pos; }
    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return stack; }
}
