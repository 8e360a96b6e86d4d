/*
 * Holds a trader's settings: owner, mode, two item slots with amounts, a price and a trade
 * counter. saveAdditional and loadTag keep them on disk, writeToStream and readFromStream send
 * them to clients, and each pair must handle the fields in the same order. canEdit gates wrench
 * removal here and breaking through TraderBlock, while storage exposes the AE network inventory
 * only while the node is online.
 */
package dev.jalvatec.cases;

import appeng.api.networking.IGrid;
import appeng.api.storage.MEStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Обменник предметов: владелец задаёт один или два предмета, их количество, цену и
 *  режим (продажа / выкуп / обмен); работает через МЭ сеть. */
public final class TraderBlockEntity extends AENetworkedBlockEntity {

    /**
     * Each mode carries its tab label, screen title and button text; its ordinal is what gets
     * saved and synced, so reordering the constants changes what existing traders load as.
     */
    public enum Mode {
        BUY("Продажа", "Продажа предмета", "Купить"),
        SELL("Выкуп", "Выкуп предмета", "Продать"),
        SWAP("Обмен", "Обмен предмета", "Обменять");

        public final String tab, title, button;

        Mode(String tab, String title, String button) {
            this.tab = tab;
            this.title = title;
            this.button = button;
        }
    }

    /**
     * Null while unowned, and loaded as null when the saved tag has no owner.
     */
    public UUID owner;
    public String ownerName = "";
    public Mode mode = Mode.BUY;
    /**
     * Slot 0 is the main item; slot 1 matters only in SWAP, as displayItem and configured show.
     */
    public final ItemStack[] items = {ItemStack.EMPTY, ItemStack.EMPTY};
    public final int[] amounts = {1, 1};
    public int price = 1;
    public int trades;                 // счётчик обменов

    public TraderBlockEntity(BlockPos pos, BlockState state) {
        super(JalvatecCases.TRADER_BE.get(), pos, state);
    }

    /** Привязка к владельцу. */
    public void setOwner(Player player) {
        // The owner is recorded on the AE node as well as in this entity, then saved.
        getMainNode().setOwningPlayer(player);
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        saveChanges();
    }

    public boolean canEdit(Player player) {
        // With owner null the equals check fails, leaving only players with permission level 2.
        return player.getUUID().equals(owner) || player.hasPermissions(2); // или оператор
    }

    /** Отображаемый предмет: в режиме SWAP берётся из второй ячейки. */
    public ItemStack displayItem() {
        return mode == Mode.SWAP ? items[1] : items[0];
    }

    /** Настроен ли обменник. */
    public boolean configured() {
        // For example, SWAP with only slot 0 filled gives false, while BUY with slot 0 filled
        // gives true.
        return !items[0].isEmpty() && (mode != Mode.SWAP || !items[1].isEmpty());
    }

    /** Хранилище МЭ сети, либо null если обменник офлайн. */
    public MEStorage storage() {
        IGrid grid = getMainNode().getGrid();
        // Null either when the node has no grid or when it is not active.
        return grid == null || !getMainNode().isActive() ? null : grid.getStorageService().getInventory();
    }

    @Override
    public InteractionResult disassembleWithWrench(Player player, Level level, BlockHitResult hit, ItemStack wrench) {
        // снять ключом могут только владелец или оператор
        return canEdit(player)
            ? super.disassembleWithWrench(player, level, hit, wrench)
            : InteractionResult.FAIL;
    }

    public void changed() {
        saveChanges();
        // saveChanges marks the data for saving; markForUpdate asks for the new state to be sent
        // to clients.
        markForUpdate();
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        owner = data.hasUUID("owner") ? data.getUUID("owner") : null;
        ownerName = data.getString("ownerName");
        // Clamped so an out-of-range stored value still picks a mode: 7 becomes SWAP and -1
        // becomes BUY.
        mode = Mode.values()[Math.clamp(data.getInt("mode"), 0, Mode.values().length - 1)];
        for (int i = 0; i < 2; i++) {
            // A missing key gives an empty compound, which parses as an empty stack; this matches
            // save skipping empty items.
            items[i] = ItemStack.parseOptional(registries, data.getCompound("item" + i));
            // Missing, zero or negative amounts load as 1.
            amounts[i] = Math.max(1, data.getInt("amount" + i));
        }
        price = data.getInt("price");
        trades = data.getInt("trades");
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        if (owner != null) {
            data.putUUID("owner", owner);
        }
        data.putString("ownerName", ownerName);
        data.putInt("mode", mode.ordinal());
        for (int i = 0; i < 2; i++) {
            if (!items[i].isEmpty()) {
                data.put("item" + i, items[i].save(registries));
            }
            data.putInt("amount" + i, amounts[i]);
        }
        data.putInt("price", price);
        data.putInt("trades", trades);
    }

    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        // A presence flag goes before the UUID so readFromStream knows whether to read one.
        data.writeBoolean(owner != null);
        if (owner != null) {
            data.writeUUID(owner);
        }
        data.writeUtf(ownerName);
        data.writeVarInt(mode.ordinal());
        for (int i = 0; i < 2; i++) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(data, items[i]);
            data.writeVarInt(amounts[i]);
        }
        data.writeVarInt(price);
        data.writeVarInt(trades);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        owner = data.readBoolean() ? data.readUUID() : null;
        ownerName = data.readUtf();
        // Fields are read in exactly the order writeToStream wrote them; the ordinal indexes
        // values() directly.
        mode = Mode.values()[data.readVarInt()];
        for (int i = 0; i < 2; i++) {
            items[i] = ItemStack.OPTIONAL_STREAM_CODEC.decode(data);
            amounts[i] = data.readVarInt();
        }
        price = data.readVarInt();
        trades = data.readVarInt();
        return changed;
    }
}
