/*
 * Tests the trader block end to end: registration, ownership, the menu and screen, and owner
 * settings with a minimum price. It also covers buy, sell and swap trades against the test ME
 * network, break protection, persistence, rendering and recipe-viewer drops. The trader helper
 * builds an owned trader with a given offer on an online network with plenty of room. The trade
 * helper drives one player through opening it and pressing a button. Results are read from printed
 * output, block entity fields and TraderNet's message constants, and each test uses its own x so
 * earlier traders do not interfere.
 */
package dev.jalvatec.cases;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.AECapabilities;
import dev.jalvatec.cases.TraderBlockEntity.Mode;
import dev.jalvatec.cases.client.TraderScreen;
import host.Launcher;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The trader block through the host launcher: Merchant owns, Customer trades. */
class TraderTest {
    static {
        // An empty run still loads Game, which starts the game before any helper touches the
        // server.
        Game.run();
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:" + id));
    }

    private static ItemStack stack(String id, int n) {
        return new ItemStack(item(id), n);
    }

    private static ServerPlayer online(String name) {
        Game.run("join " + name);
        return Launcher.get().server.getPlayerList().getPlayerByName(name);
    }

    /**
     * All traders here sit at y 0, z 2 and are told apart by x.
     */
    private static TraderBlockEntity be(int x) {
        return (TraderBlockEntity) Launcher.get().server.overworld().getBlockEntity(new BlockPos(x, 0, 2));
    }

    /** A trader at x 0 2 placed by Merchant, its offer set as a save sets it; the ME storage on and roomy. */
    private static TraderBlockEntity trader(int x, Mode mode, String item0, String item1, int amount, int price) {
        // Merchant places the block, so he is its owner; the ME network is switched on with room
        // for 100000 items.
        Game.run("join Merchant", "play Merchant", "place trader " + x + " 0 2", "play Steve", "me on", "me capacity 100000");
        TraderBlockEntity be = be(x);
        // The fields are set directly, then changed() applies them as a settings save would; wait
        // 1 lets a tick pass.
        be.mode = mode;
        be.items[0] = stack(item0, 1);
        be.items[1] = stack(item1, 1);
        be.amounts[0] = amount;
        be.price = price;
        be.changed();
        Game.run("wait 1");
        return be;
    }

    /** That player opens the trader after the 1 s cooldown and presses its trade button (twice: again at once). */
    private static String trade(String who, int x, String button, boolean twice) {
        // wait 21 outlasts the 1 s cooldown at 20 ticks per second. With twice, the second click
        // comes at once and hits the cooldown; otherwise wait 0 just fills the slot.
        return Game.run("join " + who, "play " + who, "wait 21", "use " + x + " 0 2", "click " + button,
                twice ? "click " + button : "wait 0", "key ESC", "play Steve");
    }

    /**
     * Invokes a private static TraderNet method by its name and parameter types.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = TraderNet.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    void registeredThroughTheModEvents() throws Exception {
        var id = JalvatecCases.id("trader");
        assertEquals(List.of(JalvatecCases.TRADER.get(), JalvatecCases.TRADER_ITEM.get(), JalvatecCases.TRADER_MENU.get(), JalvatecCases.TRADER_BE.get()),
                List.of(BuiltInRegistries.BLOCK.get(id), BuiltInRegistries.ITEM.get(id), BuiltInRegistries.MENU.get(id), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id)));
        var tab = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS);
        Launcher.get().modBus.post(tab);
        assertTrue(tab.getEntries().contains(JalvatecCases.TRADER_ITEM));
        // The capability's private providers map must hold an entry for the trader block entity
        // type, so the ME grid can find its node.
        var providers = BlockCapability.class.getDeclaredField("providers");
        providers.setAccessible(true);
        assertTrue(((Map<?, ?>) providers.get(AECapabilities.IN_WORLD_GRID_NODE_HOST)).containsKey(JalvatecCases.TRADER_BE.get()));
        // Each path becomes, for example, assets/jalvatec_cases/blockstates/trader.json and must
        // be on the classpath.
        for (String res : "assets/*/blockstates assets/*/models/block assets/*/models/item data/*/loot_table/blocks".split(" "))
            assertNotNull(getClass().getClassLoader().getResource(res.replace("*", "jalvatec_cases") + "/trader.json"), res);
    }

    @Test
    void placerOwnsAndUseOpensMenuAndScreen() {
        Game.run("join Merchant", "play Merchant", "place trader 2 0 2", "use 2 0 2");
        ServerPlayer merchant = online("Merchant");
        assertEquals(merchant.getUUID(), be(2).owner);
        assertEquals(be(2).getBlockPos(), assertInstanceOf(TraderMenu.class, merchant.containerMenu).pos);
        assertEquals(be(2).getBlockPos(), assertInstanceOf(TraderScreen.class, Minecraft.getInstance().screen).getMenu().pos);
        // An unconfigured trader shows the setup prompt.
        assertTrue(Game.run("screen", "key ESC", "play Steve").contains("Настройте обменник"));
    }

    @Test
    void menuShiftClicksBetweenHotbarAndInventoryAndClosesFarAway() {
        Game.run("join Mover", "play Mover", "give diamond 5", "place trader 13 0 2", "use 13 0 2");
        ServerPlayer mover = online("Mover");
        // mods 1 holds a modifier during the click on the first hotbar slot. The 5 diamonds move
        // from slot 0 to slot 9, the first main-inventory slot.
        host.ClientDriver.mods = 1;
        Game.run("clickat 397 370");
        host.ClientDriver.mods = 0;
        assertTrue(mover.getInventory().getItem(0).isEmpty());
        assertEquals(5, mover.getInventory().getItem(9).getCount());
        // At 40 blocks away, the menu closes on both sides within a tick.
        mover.setPos(40, 0, 2);
        Game.run("wait 1");
        assertFalse(mover.containerMenu instanceof TraderMenu);
        assertNull(Minecraft.getInstance().screen);
        Game.run("play Steve");
    }

    @Test
    void ownerSavesSettingsAtLeastTheMinimum() {
        // The owner opens the settings and picks a diamond; the price defaults to its minimum of
        // 500.
        String out = Game.run("join Merchant", "play Merchant", "give diamond 1", "place trader 3 0 2", "use 3 0 2",
                "clickat 581 256", "click diamond x1", "screen");
        assertTrue(out.contains("\"Мин.: 500\"") && out.contains("\"500\""), out);
        assertTrue(Game.run("click Готово", "key ESC").contains("[notify success] " + TraderNet.OK_SAVE));
        TraderBlockEntity be = be(3);
        assertEquals(List.of(Mode.BUY, 500, true), List.of(be.mode, be.price, be.items[0].is(item("diamond"))));
        // A save asking 999 for an amount of 2 is refused, since two diamonds need at least 2 ×
        // 500 = 1000.
        PacketDistributor.sendToServer(new TraderNet.Save(be.getBlockPos(), 0, stack("diamond", 1), ItemStack.EMPTY, 2, 1, 999));
        assertTrue(Game.run("wait 2").contains("[notify error] " + TraderNet.ERR_PRICE));
        Game.run("join Customer", "play Customer");
        // A non-owner's save is dropped silently: no notification, and the diamond offer at 500
        // stays.
        PacketDistributor.sendToServer(new TraderNet.Save(be.getBlockPos(), 0, stack("stone", 1), ItemStack.EMPTY, 1, 1, 5));
        assertFalse(Game.run("wait 2", "play Steve").contains("notify"));
        assertEquals(List.of(500, true), List.of(be.price, be.items[0].is(item("diamond"))));
    }

    @Test
    void buyTakesFromTheNetworkAndPaysTheOwner() {
        TraderBlockEntity be = trader(4, Mode.BUY, "diamond", "air", 2, 1000);
        // The network holds exactly the 2 diamonds for one trade, and the immediate second click
        // is refused by the cooldown.
        String out = Game.run("me add diamond 2") + trade("Customer", 4, "Купить", true);
        assertTrue(out.contains("[chat Merchant] Обменник: Customer — 2× Diamond за 1000 монет"), out);
        assertTrue(out.contains("[notify success] Успешная покупка") && out.contains(TraderNet.ERR_COOLDOWN), out);
        assertEquals(1, be.trades);
        assertTrue(trade("Customer", 4, "Купить", false).contains(TraderNet.ERR_NETWORK_ITEMS));
        // The network is refilled but then switched off.
        Game.run("me add diamond 4", "me off");
        assertTrue(trade("Customer", 4, "Купить", false).contains(TraderNet.ERR_OFFLINE));
        Game.run("me on");
        assertTrue(trade("Merchant", 4, "Купить", false).contains("Нельзя торговать с самим"));
        Game.run("join Stuffed", "play Stuffed", "give cobblestone 2304", "play Steve");
        // 2304 cobblestone is 36 stacks of 64, which fills every main slot and leaves no room for
        // the diamonds.
        assertTrue(trade("Stuffed", 4, "Купить", false).contains(TraderNet.ERR_SPACE));
    }

    @Test
    void sellTakesThePlayersItemsAndPaysThem() {
        TraderBlockEntity be = trader(5, Mode.SELL, "redstone", "air", 5, 50);
        long before = Economy.balance(online("Customer"));
        assertTrue(trade("Customer", 5, "Продать", false).contains(TraderNet.ERR_STOCK));
        String out = Game.run("play Customer", "give redstone 5") + trade("Customer", 5, "Продать", false) + Game.run("me list");
        // The 5 redstone reach the ME network, and the customer is paid 50.
        assertTrue(out.contains("Успешная покупка") && out.contains("minecraft:redstone=5"), out);
        assertEquals(before + 50, Economy.balance(online("Customer")));
        Game.run("play Customer", "give redstone 5", "me capacity 0");
        // With capacity 0, the network cannot take the items.
        assertTrue(trade("Customer", 5, "Продать", false).contains(TraderNet.ERR_NETWORK_FULL));
        Game.run("me capacity 100000");
        be.price = 99_999_999; // the owner cannot pay: the items go back
        assertTrue(trade("Customer", 5, "Продать", false).contains(TraderNet.ERR_FUNDS));
        // After the failed sale, all 5 redstone are back with the customer.
        assertEquals(5, online("Customer").getInventory().items.stream().filter(s -> s.is(item("redstone"))).mapToInt(ItemStack::getCount).sum());
    }

    @Test
    void swapMovesItemsBothWays() {
        TraderBlockEntity be = trader(6, Mode.SWAP, "gold_ingot", "emerald", 2, 1);
        // The network holds 1 emerald, and the customer pays 2 of 4 gold ingots for it.
        String out = Game.run("me add emerald 1", "play Customer", "give gold_ingot 4") + trade("Customer", 6, "Обменять", false);
        assertTrue(out.contains("[chat Merchant] Обменник: Customer — 2× Gold Ingot на 1× Emerald"), out);
        assertTrue(Game.run("me list").contains("minecraft:gold_ingot=2"));
        // The second swap fails because the emerald is gone, so the trade count stays at 1.
        assertTrue(trade("Customer", 6, "Обменять", false).contains(TraderNet.ERR_NETWORK_ITEMS));
        assertEquals(1, be.trades);
    }

    @Test
    void onlyOwnerOrOpBreaksOrWrenches() {
        trader(7, Mode.BUY, "diamond", "air", 1, 500);
        trader(8, Mode.BUY, "diamond", "air", 1, 500);
        String out = Game.run("join Customer", "play Customer", "break 7 0 2", "wrench 7 0 2");
        // A non-owner's break makes no progress, and the wrench fails.
        assertTrue(out.contains("[break 7 0 2] progress 0.0, the block stays") && out.contains("FAIL, the block stays"), out);
        assertTrue(Game.run("play Merchant", "wrench 7 0 2").contains("taken"));
        // Steve is not the owner, yet his break removes the block entity.
        assertTrue(Game.run("play Steve", "break 8 0 2").contains("broken"));
        assertNull(be(8));
    }

    @Test
    void dataSurvivesRestartAndReachesTheClient() {
        TraderBlockEntity be = trader(9, Mode.SWAP, "gold_ingot", "emerald", 3, 7);
        // Set after trader(), so only a save across the restart can keep 42.
        be.trades = 42;
        Launcher.get().restart();
        TraderBlockEntity again = be(9);
        assertEquals(List.of(be.owner, Mode.SWAP, 42, true), List.of(again.owner, again.mode, again.trades, again.items[1].is(item("emerald"))));
        String out = Game.run("use 9 0 2", "screen", "key ESC");
        assertTrue(out.contains("item 411,204 minecraft:gold_ingot x3") && out.contains("\"42\""), out);
    }

    @Test
    void rendererAndItemTooltip() {
        trader(10, Mode.BUY, "diamond", "air", 1, 500);
        // The renderer draws the offered item in FIXED display.
        assertTrue(Game.run("render 10 0 2").contains("[render] item minecraft:diamond x1 FIXED"));
        // move hovers the hotbar slot holding the trader item to show its tooltip.
        String out = Game.run("join Looker", "play Looker", "give jalvatec_cases:trader", "use 10 0 2", "move 397 370", "screen", "key ESC", "play Steve");
        assertTrue(out.contains("[\"Trader\",\"Позволяет обмениваться") && out.contains("напрямую от МЭ Системы\"]"), out);
    }

    @Test
    void jeiAndEmiDropOntoGhostSlots() {
        trader(11, Mode.BUY, "diamond", "air", 1, 500);
        // Clicking a ghost slot, then JEI drops emerald onto its single target; EMI later drops
        // gold at the given coordinates.
        String out = Game.run("play Merchant", "use 11 0 2", "clickat 581 202", "jei emerald", "screen");
        assertTrue(out.contains("[jei] 1 targets, dropped") && out.contains("minecraft:emerald x1"), out);
        out = Game.run("emi gold_ingot 540 222", "screen", "key ESC", "play Steve");
        assertTrue(out.contains("[emi] dropped") && out.contains("minecraft:gold_ingot x1"), out);
    }

    @Test
    void minPriceIsUnitTimesAmount() {
        // 500 per diamond × 2 = 1000, and 5000 per netherite ingot × 64 = 320000; paper has no
        // unit price, so the result is null.
        assertEquals(1000L, TraderNet.minPrice(stack("diamond", 1), 2));
        assertEquals(320_000L, TraderNet.minPrice(stack("netherite_ingot", 1), 64));
        assertNull(TraderNet.minPrice(stack("paper", 1), 3));
    }

    @Test
    @SuppressWarnings("unchecked")
    void stacksSpaceAndCount() throws Exception {
        Class<?>[] split = {ItemStack.class, int.class}, types = {ServerPlayer.class, ItemStack.class};
        // 130 stone splits into 64, 64 and 2, while 0 gives no stacks.
        assertEquals(List.of(64, 64, 2), ((List<ItemStack>) call("stacks", split, stack("stone", 1), 130)).stream().map(ItemStack::getCount).toList());
        assertTrue(((List<?>) call("stacks", split, stack("stone", 1), 0)).isEmpty());
        var items = online("Counter").getInventory().items;
        items.replaceAll(s -> stack("dirt", 64));
        items.set(0, ItemStack.EMPTY);
        items.set(1, stack("stone", 40));
        items.set(2, stack("stone", 3));
        // Room for stone is 64 in the empty slot, 24 beside the 40 and 61 beside the 3; the full
        // dirt slots add none.
        assertEquals(64 + 24 + 61, call("space", types, online("Counter"), stack("stone", 1)));
        // The count is 40 + 3.
        assertEquals(43, call("count", types, online("Counter"), stack("stone", 1)));
    }

    @Test
    void saveLoadAndStreamRoundTrip() {
        TraderBlockEntity be = trader(12, Mode.SELL, "diamond", "air", 7, 1234);
        be.trades = 9;
        var state = be.getBlockState();
        // One copy is loaded from NBT as from disk, the other from the network stream.
        TraderBlockEntity disk = new TraderBlockEntity(BlockPos.ZERO, state), wire = new TraderBlockEntity(BlockPos.ZERO, state);
        disk.loadWithComponents(be.saveWithoutMetadata(RegistryAccess.EMPTY), RegistryAccess.EMPTY);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        be.writeToStream(buf);
        wire.readFromStream(buf);
        for (TraderBlockEntity t : List.of(disk, wire))
            assertEquals(List.of(be.owner, "Merchant", Mode.SELL, 7, 1, 1234, 9, true, true), List.of(t.owner, t.ownerName,
                    t.mode, t.amounts[0], t.amounts[1], t.price, t.trades, t.items[0].is(item("diamond")), t.items[1].isEmpty()));
    }
}
