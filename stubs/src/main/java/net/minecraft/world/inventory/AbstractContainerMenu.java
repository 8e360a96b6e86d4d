// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots and the stack carried by the cursor.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() { return carried; }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int n = start; n < end && stack.getMaxStackSize() > 1 && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - (n - start) : n);
            ItemStack dest = slot.getItem();
            if (dest.isEmpty() || !ItemStack.isSameItemSameComponents(stack, dest)) continue;
            int max = slot.getMaxStackSize(dest), total = dest.getCount() + stack.getCount();
            if (dest.getCount() >= max) continue;
            int put = Math.min(total, max) - dest.getCount();
            stack.shrink(put);
            dest.grow(put);
            slot.setChanged();
            moved = true;
        }
        for (int n = start; n < end && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - (n - start) : n);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
            return true;
        }
        return moved;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }
}
