// Stand-in for Minecraft's BlockBehaviour: overridable block hooks, block properties and the state's delegating calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Unlike vanilla, the player is ignored: progress is what vanilla gives for speed 1 with
        // the right tool, so there is no wrong-tool divisor of 100, no tool speed and no effects.
        // For example, hardness 1.5 gives 1 / 1.5 / 30 ≈ 0.022 per tick, about 45 ticks to break.
        float hardness = properties.destroyTime;
        return hardness < 0 ? 0 : 1 / hardness / 30;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && state.getBlock() != newState.getBlock()) level.removeBlockEntity(pos);
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean isAir;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties explosionResistance(float resistance) {
            this.explosionResistance = Math.max(0, resistance);
            return this;
        }

        /**
         * Does nothing here, while vanilla marks the block as not occluding.
         */
        public Properties noOcclusion() { return this; }

        public Properties air() {
            isAir = true;
            return this;
        }

    }

    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) { this.owner = owner; }

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean isAir() { return owner.properties().isAir; }

        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }


        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem((BlockState) this, level, hit.getBlockPos(), player, hit);
        }

        public ItemInteractionResult useItemOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(player.getItemInHand(hand), (BlockState) this, level, hit.getBlockPos(), player, hand, hit);
        }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.getDestroyProgress((BlockState) this, player, level, pos);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace((BlockState) this, level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove((BlockState) this, level, pos, newState, movedByPiston);
        }
    }
}
