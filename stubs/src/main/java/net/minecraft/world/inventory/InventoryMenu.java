// Stand-in for Minecraft's InventoryMenu: the player's own menu, open when no other is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /**
     * No slots here; Minecraft's has crafting, armour and inventory slots.
     */
    public InventoryMenu(Player owner) { super(null, 0); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        throw new UnsupportedOperationException("InventoryMenu.quickMoveStack");
    }

    @Override public boolean stillValid(Player player) { return true; }
}
