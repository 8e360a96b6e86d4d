/*
 * Defines a loot case: its price and currency, display fields, guarantee limits, bulk discounts
 * and weighted prize items. The compact constructors fill in defaults, so absent values become
 * empty lists, enabled true, color DEFAULT, currency coins and rarity COMMON. Helpers sum the item
 * weights and work out a discounted price for buying several cases at once.
 */
package dev.jalvatec.cases;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

public record CaseDef(
        String id,
        String name,
        String image,
        String color,
        int price,
        String currency,
        int sort,
        Boolean enabled,
        List<Guarantee> guarantees,
        List<BulkDiscount> bulkDiscounts,
        List<Item> items
) {
    public record Guarantee(int limit) {
    }

    public record BulkDiscount(int count, int percent) {
    }

    public enum Rarity {COMMON, UNCOMMON, RARE, EPIC, LEGENDARY}

    public record Item(
            JsonObject stack,
            String command,
            String name,
            int weight,
            Rarity rarity,
            int guarant
    ) {
        /**
         * A missing rarity defaults to COMMON, so callers never see null.
         */
        public Item {
            rarity = rarity == null ? Rarity.COMMON : rarity;
        }

        /**
         * Decodes the stored JSON into an ItemStack using registry-aware ops. A missing stack
         * yields EMPTY, and an invalid one throws from getOrThrow.
         */
        public ItemStack toStack(HolderLookup.Provider registries) {
            if (stack == null)
                return ItemStack.EMPTY;
            return ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, registries), stack)
                    .getOrThrow();
        }
    }

    public CaseDef {
        enabled = enabled == null || enabled;
        guarantees = guarantees == null ? List.of() : guarantees;
        bulkDiscounts = bulkDiscounts == null ? List.of() : bulkDiscounts;
        items = items == null ? List.of() : items;
        color = color == null ? "DEFAULT" : color;
        // Any value other than exactly deluxe, including null, becomes coins.
        currency = "deluxe".equals(currency) ? "deluxe" : "coins";
    }

    public int totalWeight() {
        return items.stream().mapToInt(Item::weight).sum();
    }

    /**
     * Uses the largest percent among discounts whose count is at most the number bought. With
     * discounts {3,10} and {5,20}, price 7 and count 5 give 20%: 7*5*80/100 = 28. A fractional
     * total rounds up: price 7, count 3 at 10% gives 18.9, which becomes 19. The long cast keeps
     * price*count from overflowing int.
     */
    public int priceFor(int count) {
        int percent = bulkDiscounts.stream().filter(d -> count >= d.count())
                .mapToInt(BulkDiscount::percent).max().orElse(0);
        return (int) Math.ceil(price * (long) count * (100 - percent) / 100d);
    }
}
