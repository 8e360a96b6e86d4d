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

    public void setCarried(ItemStack stack) { carried = stack; }

    /** A click on a slot, as the server applies the client's click: shift moves the stack, else pick up or put down. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            // One quickMoveStack call here; Minecraft repeats it while the slot keeps yielding the
            // same item.
            quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            carried = inSlot.split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
            slot.setChanged();
        } else if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
            int room = slot.getMaxStackSize(carried) - inSlot.getCount();
            int put = Math.min(button == 0 ? carried.getCount() : 1, room);
            if (inSlot.isEmpty()) slot.set(carried.split(put));
            else {
                inSlot.grow(put);
                carried.shrink(put);
                slot.setChanged();
            }
        } else {
            slot.set(carried);
            carried = inSlot;
        }
    }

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
