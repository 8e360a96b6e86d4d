// Stand-in for EMI's EmiStack: a single stack ingredient (item stacks here).
package dev.emi.emi.api.stack;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public abstract class EmiStack implements EmiIngredient {
    public abstract ItemStack getItemStack();

    @Override
    public List<EmiStack> getEmiStacks() { return List.of(this); }

    public static EmiStack of(ItemStack stack) {
        ItemStack copy = stack.copy();
        return new EmiStack() {
            @Override
            public ItemStack getItemStack() { return copy; }
        };
    }
}
