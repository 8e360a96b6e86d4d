/*
 * Registers an EMI drag-and-drop handler for the trader screen that turns a dropped ingredient
 * into that screen's ghost-slot item.
 */
package dev.jalvatec.cases.client.compat;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.jalvatec.cases.client.TraderScreen;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** EMI drag-and-drop support: dropping a stack on a trader ghost slot sets that slot. */
@EmiEntrypoint
public final class TraderEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        registry.addDragDropHandler(TraderScreen.class, (trader, ingredient, x, y) -> {
            // A negative slot means the drop missed every ghost slot; only the first stack of a
            // multi-stack ingredient is used, and returning false declines the drop.
            int slot = trader.ghostSlotAt(x, y);
            List<EmiStack> stacks = ingredient.getEmiStacks();
            ItemStack stack = slot >= 0 && !stacks.isEmpty() ? stacks.get(0).getItemStack() : ItemStack.EMPTY;
            if (stack.isEmpty()) return false;
            trader.setGhost(slot, stack);
            return true;
        });
    }

}
