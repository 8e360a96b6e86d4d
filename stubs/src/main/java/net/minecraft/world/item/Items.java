// Stand-in for Minecraft's Items: a few dozen vanilla items (stack sizes, durability, block items).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item CHEST = block("chest", 64);

    static {
        // Only the ids listed here are registered, so parsing a stack of any other vanilla item
        // fails with an unknown registry key.
        for (String id : ("stone cobblestone dirt grass_block sand gravel oak_log oak_planks glass obsidian "
                + "torch crafting_table furnace ender_chest anvil tnt beacon spawner diamond_block "
                + "gold_block iron_block emerald_block netherite_block").split(" "))
            block(id, 64);
        for (String id : "shulker_box cake".split(" "))
            block(id, 1);
        for (String id : ("stick coal diamond emerald gold_ingot iron_ingot netherite_ingot copper_ingot "
                + "redstone lapis_lazuli quartz amethyst_shard apple bread cooked_beef golden_apple "
                + "enchanted_golden_apple golden_carrot experience_bottle nether_star paper book "
                + "arrow gunpowder blaze_rod slime_ball wheat").split(" "))
            register(id, new Item(new Item.Properties()));
        for (String id : "ender_pearl snowball egg bucket name_tag".split(" "))
            register(id, new Item(new Item.Properties().stacksTo(16)));
        for (String id : "totem_of_undying enchanted_book saddle water_bucket potion".split(" "))
            register(id, new Item(new Item.Properties().stacksTo(1)));
        for (String tool : ("elytra:432 shield:336 bow:384 trident:250 iron_sword:250 iron_pickaxe:250 "
                + "diamond_sword:1561 diamond_pickaxe:1561 diamond_axe:1561 diamond_shovel:1561 "
                + "netherite_sword:2031 netherite_pickaxe:2031 netherite_axe:2031 "
                + "diamond_helmet:363 diamond_chestplate:528 diamond_leggings:495 diamond_boots:429 "
                + "netherite_helmet:407 netherite_chestplate:592 netherite_leggings:555 "
                + "netherite_boots:481").split(" "))
            register(tool.split(":")[0], new Item(new Item.Properties().durability(Integer.parseInt(tool.split(":")[1]))));
    }

    private Items() {
    }

    public static void bootstrap() {
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    /**
     * Each block gets default properties: hardness 0, no resistance and no behaviour. Vanilla's
     * blocks come from Blocks with their own strength.
     */
    private static Item block(String id, int stack) {
        Block block = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id),
                new Block(BlockBehaviour.Properties.of()));
        return register(id, new BlockItem(block, new Item.Properties().stacksTo(stack)));
    }
}
