// Stand-in for Minecraft's player Inventory: the 36 main slots (hotbar 0-8) with vanilla add rules.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /**
     * Only the 36 main slots; Minecraft's inventory also holds armour and offhand slots, so add
     * never searches the offhand.
     */
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return items.get(selected); }

    private int slotFor(ItemStack stack) {
        for (int i = -1; i < items.size(); i++) {
            ItemStack dest = items.get(i < 0 ? selected : i);
            if (!dest.isEmpty() && ItemStack.isSameItemSameComponents(dest, stack) && dest.getCount() < dest.getMaxStackSize())
                return i < 0 ? selected : i;
        }
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Adds what fits; the rest stays in the stack. True when all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before;
        do {
            before = stack.getCount();
            int slot = slotFor(stack);
            if (slot < 0) break;
            ItemStack dest = items.get(slot);
            int room = Math.min(stack.getCount(), stack.getMaxStackSize() - dest.getCount());
            if (dest.isEmpty()) items.set(slot, stack.copyWithCount(room));
            else dest.grow(room);
            stack.shrink(room);
        } while (!stack.isEmpty() && stack.getCount() < before);
        return stack.getCount() < before;
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < items.size(); i++) items.set(i, other.items.get(i));
        selected = other.selected;
    }

    @Override public int getContainerSize() { return items.size(); }

    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() || amount <= 0 ? ItemStack.EMPTY : stack.split(amount);
    }

    /**
     * Does nothing here, where Minecraft counts changes.
     */
    @Override public void setChanged() {
    }
}
