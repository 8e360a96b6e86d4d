// Stand-in for Minecraft's Item: an item kind with default components (stack size, durability) and names.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    @Override
    public Item asItem() {
        return this;
    }

    // Built on first use: item constants are made while DataComponents may still be initialising.
    public Map<DataComponentType<?>, Object> components() {
        // Only stack size and, for damageable items, max damage and damage 0 are filled in.
        // Vanilla's default map also holds components such as rarity and lore, so get on those
        // types gives null here.
        if (components == null) {
            Map<DataComponentType<?>, Object> m = new HashMap<>();
            m.put(DataComponents.MAX_STACK_SIZE, maxStackSize);
            if (maxDamage > 0) {
                m.put(DataComponents.MAX_DAMAGE, maxDamage);
                m.put(DataComponents.DAMAGE, 0);
            }
            components = Map.copyOf(m);
        }
        return components;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return Component.translatableWithFallback(getDescriptionId(stack), readableName());
    }

    // Vanilla lang files are not here, so an untranslated name reads "Diamond Sword" from the id.
    private String readableName() {
        StringBuilder sb = new StringBuilder();
        for (String w : BuiltInRegistries.ITEM.getKey(this).getPath().split("[_/]"))
            if (!w.isEmpty()) sb.append(sb.isEmpty() ? "" : " ").append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        return sb.toString();
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = of(null);

        HolderLookup.Provider registries();

        static TooltipContext of(HolderLookup.Provider registries) {
            return () -> registries;
        }
    }
}
