// Stand-in for Minecraft's Block: default state, item form, hover text, drops and the player-break hooks.
package net.minecraft.world.level.block;

import host.Host;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.material.FluidState;

public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        this.defaultBlockState = new BlockState(this);
    }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @Override
    public Item asItem() {
        for (Item item : BuiltInRegistries.ITEM) if (item instanceof BlockItem b && b.getBlock() == this) return item;
        return Items.AIR;
    }

    public String getDescriptionId() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide ? 11 : 3);
    }

    /**
     * Unlike vanilla, no item entity is spawned. The drop is only reported through Host.out as a
     * line "[drop x y z] count x id".
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        Host.out("[drop " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + "] " + stack.getCount() + " x "
                + BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
