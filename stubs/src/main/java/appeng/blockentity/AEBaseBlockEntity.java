// Stand-in for AE2's AEBaseBlockEntity: tag load/save hooks, stream sync to the client copy, wrench dismantling.
package appeng.blockentity;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class AEBaseBlockEntity extends BlockEntity {
    private static final Map<BlockEntityType<?>, Item> ITEMS = new HashMap<>();

    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public static void registerBlockEntityItem(BlockEntityType<?> type, Item wrappedItem) { ITEMS.put(type, wrappedItem); }

    @Override
    protected final void loadAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.loadAdditional(data, registries);
        loadTag(data, registries);
    }

    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {}

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) { super.saveAdditional(data, registries); }

    protected void writeToStream(RegistryFriendlyByteBuf data) {}

    protected boolean readFromStream(RegistryFriendlyByteBuf data) { return false; }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        ByteBuf raw = Unpooled.buffer();
        writeToStream(new RegistryFriendlyByteBuf(raw, access(registries)));
        byte[] bytes = new byte[raw.readableBytes()];
        raw.readBytes(bytes);
        CompoundTag tag = new CompoundTag();
        tag.putByteArray("#upd", bytes);
        return tag;
    }

    // NeoForge's IBlockEntityExtension hook: the client copy applies the update tag.
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("#upd")) readFromStream(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(tag.getByteArray("#upd")), access(registries)));
    }

    private RegistryAccess access(HolderLookup.Provider registries) {
        return registries instanceof RegistryAccess ra ? ra : getLevel().registryAccess();
    }

    public void saveChanges() { setChanged(); }

    public void markForUpdate() {
        Level level = getLevel();
        if (level != null && !level.isClientSide() && !isRemoved())
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }

    /**
     * Gives back one plain item of the block and removes it, without loot-table drops, unlike AE2,
     * which gathers the block's usual drops before removing it.
     */
    public InteractionResult disassembleWithWrench(Player player, Level level, BlockHitResult hit, ItemStack wrench) {
        if (!level.isClientSide()) {
            ItemStack drop = new ItemStack(getBlockState().getBlock().asItem());
            if (!player.getInventory().add(drop)) player.drop(drop, false);
            level.removeBlock(getBlockPos(), false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
