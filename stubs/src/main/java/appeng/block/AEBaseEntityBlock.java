// Stand-in for AE2's AEBaseEntityBlock: block with a block entity; the placer becomes the owner.
package appeng.block;

import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AEBaseEntityBlock<T extends AEBaseBlockEntity> extends AEBaseBlock implements EntityBlock {
    private Class<T> blockEntityClass;
    private BlockEntityType<T> blockEntityType;

    protected AEBaseEntityBlock(BlockBehaviour.Properties props) { super(props); }

    /**
     * The client and server tickers are dropped in this stub, so these block entities never tick,
     * unlike AE2, which keeps them and hands them back from getTicker.
     */
    public void setBlockEntity(Class<T> blockEntityClass, BlockEntityType<T> blockEntityType,
            BlockEntityTicker<T> clientTicker, BlockEntityTicker<T> serverTicker) {
        this.blockEntityClass = blockEntityClass;
        this.blockEntityType = blockEntityType;
    }

    public T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return blockEntityClass != null && blockEntityClass.isInstance(be) ? blockEntityClass.cast(be) : null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        if (blockEntityType == null) throw new IllegalStateException("Block entity type not set for " + this);
        return blockEntityType.create(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer instanceof Player player && getBlockEntity(level, pos) instanceof AENetworkedBlockEntity be)
            be.setOwner(player);
    }
}
