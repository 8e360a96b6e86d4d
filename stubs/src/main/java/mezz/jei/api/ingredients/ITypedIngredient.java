// Stand-in for JEI's ITypedIngredient: an ingredient with its type (only item stacks here).
package mezz.jei.api.ingredients;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public interface ITypedIngredient<T> {
    T getIngredient();

    Optional<ItemStack> getItemStack();
}
