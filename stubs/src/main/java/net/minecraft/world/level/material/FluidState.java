// Stand-in for Minecraft's FluidState: only the empty fluid exists here.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    /**
     * Always gives air's default state, since only the empty fluid exists here; in Minecraft the
     * block depends on the fluid.
     */
    public BlockState createLegacyBlock() { return Blocks.AIR.defaultBlockState(); }
}
