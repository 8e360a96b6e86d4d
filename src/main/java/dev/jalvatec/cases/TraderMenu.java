/*
 * Gives the trader block a menu that holds only the player's 36 inventory slots. The trader screen
 * can then show the player's items and move them with shift-click, while settings and trades
 * travel separately. The constructor adds the backpack first and the hotbar second, and
 * quickMoveStack depends on that order when it splits the slot ranges at 27.
 */
package dev.jalvatec.cases;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Меню обменника: только инвентарь игрока; сами настройки и сделки идут пакетами {@link TraderNet}. */
public final class TraderMenu extends AbstractContainerMenu {
    /** Панель экрана 200 в ширину, блок инвентаря начинается на y 142. */
    private static final int LEFT = 20, TOP = 150;

    public final BlockPos pos;

    public TraderMenu(int id, Inventory inventory, BlockPos pos) {
        super(JalvatecCases.TRADER_MENU.get(), id);
        this.pos = pos;
        // слоты 0–26 — три ряда рюкзака, 27–35 — хотбар под ними
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index 9 + row * 9 + col maps menu slots 0–26 onto player slots 9–35.
                // With rows 18 apart, the backpack occupies y 150, 168 and 186.
                addSlot(new Slot(inventory, 9 + row * 9 + col, LEFT + col * 18, TOP + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // TOP + 58 = 208 puts the hotbar four units below the last backpack row, which ends at
            // 186 + 18 = 204.
            addSlot(new Slot(inventory, col, LEFT + col * 18, TOP + 58));
        }
    }

    /** Shift-клик переносит стак между рюкзаком и хотбаром. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // moveItemStackTo shrinks the slot's own stack in place, so stack is what remains after
        // the move. Ranges are end-exclusive: 27–36 is the hotbar and 0–27 is the backpack.
        boolean moved = index < 27 ? moveItemStackTo(stack, 27, 36, false) : moveItemStackTo(stack, 0, 27, false);
        // Returning EMPTY when nothing moved stops the base menu from repeating the shift-click.
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    /** Меню живо, пока обменник стоит на месте и игрок рядом — с тем же запасом, что и пакеты {@link TraderNet}. */
    @Override
    public boolean stillValid(Player player) {
        // The block entity at pos must still be a TraderBlockEntity, and the player must be within
        // interaction reach plus 4 blocks.
        return player.level().getBlockEntity(pos) instanceof TraderBlockEntity && player.canInteractWithBlock(pos, 4);
    }
}
