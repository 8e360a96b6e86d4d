/*
 * Drives the auction end to end on the launched server. It mixes scripted screen input, sent
 * through Game.run, with direct AuctionService calls. Helpers make a named player join, read
 * balances and item counts, list lots through the screen or straight through the service, and
 * remove a player's lots so that later tests start with none. Private members (page, encode,
 * decode, timeShort and the listings field) are reached by reflection. Scripts end with "play
 * Steve" to hand control back to the default player before the next test.
 */
package dev.jalvatec.cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.jalvatec.cases.AuctionService.Category;
import dev.jalvatec.cases.AuctionService.Listing;
import dev.jalvatec.cases.AuctionService.Page;
import dev.jalvatec.cases.AuctionService.Sort;
import dev.jalvatec.cases.client.AuctionScreen;
import host.Launcher;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.permission.PermissionAPI;

import org.junit.jupiter.api.Test;

/** The auction through the host launcher: /auc, selling, buying, my lots, history, filters, the bus. */
class AuctionTest {
    /** The game starts first: the mod's folders are fixed from the launcher's game folder when first used. */
    private static final AuctionService A = Game.run().isEmpty() ? AuctionService.get() : null;

    /**
     * Sends "join" before every lookup, so the returned player is online even when a test names
     * them first.
     */
    private static ServerPlayer online(String name) {
        Game.run("join " + name);
        return Launcher.get().server.getPlayerList().getPlayerByName(name);
    }

    private static long bal(String name) {
        return Economy.balance(online(name));
    }

    private static ItemStack stack(String id, int n) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), n);
    }

    private static int count(String name, String id) {
        // Sums counts over the whole main inventory list for every stack of the given item,
        // whatever its components.
        return online(name).getInventory().items.stream().filter(s -> s.is(stack(id, 1).getItem())).mapToInt(ItemStack::getCount).sum();
    }

    private static List<Listing> mine(String name) {
        // Reads only page 1, with all categories, an empty filter set and the cheapest lot first.
        // This is enough because tests keep few lots per player.
        return A.listings(online(name).getUUID(), true, Category.ALL, Set.of(), Sort.PRICE_ASC, 1).items();
    }

    /** Lists a stack through the screen's windows (pick, count, period, price) as that player. */
    private static String sell(String name, String item, int count, String period, int price) {
        // The clickat points land in the count and price fields, and CTRL+BACKSPACE empties each
        // field before typing. The full output is returned so callers can search it for
        // notification lines.
        return Game.run("join " + name, "play " + name, "give " + item + " " + count, "/auc", "click Выставить лот",
                "click " + item + " x", "clickat 581 444", "key CTRL+BACKSPACE", "type " + count, "click Продолжить",
                "click " + period, "clickat 454 357", "key CTRL+BACKSPACE", "type " + price, "click Выставить лот",
                "key ESC", "play Steve");
    }

    /** Lists a stack straight through the service (4 hours). */
    private static UUID lot(String name, String item, int count, int price) {
        // Overwrites slot 35, so whatever the player held there is lost.
        online(name).getInventory().items.set(35, stack(item, count));
        // Period index 0 is the 4-hour term, and the whole stack in slot 35 is listed.
        A.sell(online(name), 35, price, 0, count);
        // The new lot is found by its price, so one player's lots within a test need distinct
        // prices. orElseThrow fails the test if the lot never appeared.
        return mine(name).stream().filter(l -> l.price == price).findFirst().orElseThrow().id;
    }

    private static void clear(String name) {
        for (Listing l : mine(name)) A.remove(online(name), l.id);
        Game.run("wait 2");
    }

    private static Object call(Class<?> c, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // The null receiver means only static methods can be called this way.
        return m.invoke(null, args);
    }

    @Test
    void opensReloadsAndTheNodeLimitsLots() throws Exception {
        assertTrue(Game.run("join Patron", "play Patron", "/auction", "screen").contains("screen AuctionScreen"));
        // A plain player gets "Incorrect argument", so the reload branch is not offered outside
        // the console here.
        assertTrue(Game.run("/auc reload", "key ESC", "play Steve").contains("Incorrect argument for command"));
        Path cfg = AuctionService.DIR.resolve("config.json"), pr = AuctionService.DIR.resolve("prices.json");
        // Both files are kept and written back in finally, so later tests see the original prices
        // and limits even when an assertion fails.
        String oldCfg = Files.readString(cfg), oldPr = Files.readString(pr);
        try {
            Files.writeString(cfg, "{\"taxes\": [1, 2], \"maxListings\": 1, \"blacklist\": [\"minecraft:coal\"]}");
            Files.writeString(pr, oldPr.replace("\"minecraft:stick\": 1", "\"minecraft:stick\": 0"));
            String out = Game.run("console auc reload");
            // The report still lists four period fees after taxes [1, 2] was written, so that
            // array did not replace them.
            assertTrue(out.contains("[console] Аукцион: цен 46, плата за сроки [10, 30, 60, 120]"), out);
            assertNull(AuctionService.unitPrice(stack("minecraft:coal", 1)));
            // A unit price of 0 leaves the item unpriced, the same as a blacklisted id such as
            // coal.
            assertNull(AuctionService.unitPrice(stack("minecraft:stick", 1)));
            assertTrue(PermissionAPI.getRegisteredNodes().contains(AuctionService.MAX_LISTINGS));
            // maxListings 1 from the config file becomes the value of the registered permission
            // node for an ordinary player.
            assertEquals(1, PermissionAPI.getPermission(online("Patron"), AuctionService.MAX_LISTINGS));
            assertTrue(sell("Patron", "minecraft:apple", 2, "4 часа", 10).contains("Лот выставлен на продажу!"));
            out = sell("Patron", "minecraft:apple", 1, "4 часа", 5);
            // The second lot is refused because the first one is still listed and the limit is 1.
            assertTrue(out.contains("[notify error] Достигнут лимит лотов: 1"), out);
        } finally {
            Files.writeString(cfg, oldCfg);
            Files.writeString(pr, oldPr);
            Game.run("console auc reload");
            clear("Patron");
        }
    }

    @Test
    void sellingResetsALowPriceDebitsTheTaxAndTakesTheItem() {
        long before = bal("Vendor");
        String out = sell("Vendor", "minecraft:diamond", 2, "12 часов", 5);
        // Both notes appear: the price of 5 is reported as below the minimum, yet the lot is still
        // listed, at 1000 according to the check below.
        assertTrue(out.contains("[notify error] Указана цена ниже минимальной!"), out);
        assertTrue(out.contains("[notify success] Лот выставлен на продажу!"), out);
        // 30 is the fee for the 12-hour period, the same amount charged again on relisting in a
        // later test.
        assertEquals(before - 30, bal("Vendor"));
        assertEquals(1000, mine("Vendor").get(0).price);
        assertEquals(0, count("Vendor", "minecraft:diamond"));
        clear("Vendor");
    }

    @Test
    void anotherPlayerBuysTheLot() {
        sell("Vendor", "minecraft:stick", 8, "4 часа", 432);
        long v = bal("Vendor"), p = bal("Patron");
        int sticks = count("Patron", "minecraft:stick");
        // "click 432" picks the lot by the price shown in the list.
        String out = Game.run("play Patron", "/auc", "click 432", "click Купить", "key ESC", "play Steve");
        assertTrue(out.contains("[notify success] Успешная покупка"), out);
        assertTrue(out.contains("[chat Vendor] [Аукцион] Stick ×8 был куплен игроком Patron за 432 монет"), out);
        // The seller gains exactly the price the buyer pays, so this sale takes no commission.
        assertEquals(v + 432, bal("Vendor"));
        assertEquals(p - 432, bal("Patron"));
        assertEquals(sticks + 8, count("Patron", "minecraft:stick"));
    }

    @Test
    void ownAndGoneLotsAreRefused() {
        UUID id = lot("Vendor", "minecraft:apple", 3, 15);
        assertEquals("Нельзя купить свой лот",
                assertThrows(IllegalStateException.class, () -> A.buy(online("Vendor"), id)).getMessage());
        // Removed by Steve as operator. A later purchase attempt must then report the lot as
        // outdated or already sold.
        A.remove(online("Steve"), id);
        assertEquals("Лот устарел или уже продан!",
                assertThrows(IllegalStateException.class, () -> A.buy(online("Patron"), id)).getMessage());
        clear("Vendor");
    }

    @Test
    void anOpRemovesALotItsSellerResellsAndTakesIt() {
        sell("Vendor", "minecraft:iron_ingot", 1, "12 часов", 777);
        // After an operator removes the lot, it shows as expired in the seller's "my lots" view.
        assertTrue(Game.run("/auc", "click 777", "click Снять с продажи", "key ESC").contains("[notify success] Лот снят с продажи"));
        long before = bal("Vendor");
        String out = Game.run("play Vendor", "/auc", "click Мои лоты", "screen", "click 777", "click Перевыставить");
        assertTrue(out.contains("\"ЛОТ ИСТЕК\""), out);
        assertTrue(out.contains("[notify success] Лот переставлен"), out);
        // Relisting charges the 12-hour fee of 30 again.
        assertEquals(before - 30, bal("Vendor"));
        out = Game.run("click 777", "click Снять с продажи", "key ESC", "play Steve");
        assertTrue(out.contains("[notify success] Лот снят с продажи"), out);
        assertTrue(mine("Vendor").isEmpty());
        // Taking the expired lot returns the single ingot to the seller's inventory.
        assertEquals(1, count("Vendor", "minecraft:iron_ingot"));
    }

    @Test
    void historyCategoriesSearchAndSortShapeThePage() {
        // Bought immediately so that the oak logs appear in the trade history with both names.
        A.buy(online("Patron"), lot("Vendor", "minecraft:oak_log", 4, 16));
        lot("Vendor", "minecraft:iron_sword", 1, 100);
        lot("Vendor", "minecraft:apple", 2, 11);
        String out = Game.run("play Patron", "/auc", "click История сделок", "screen");
        // History shows player names in upper case.
        assertTrue(out.contains("\"VENDOR\"") && out.contains("\"PATRON\"") && out.contains("minecraft:oak_log x4"), out);
        out = Game.run("click Аукцион", "click Снаряжение", "screen");
        assertTrue(out.contains("minecraft:iron_sword") && !out.contains("minecraft:apple"), out);
        out = Game.run("click Все лоты", "click Название", "type app", "key ENTER", "screen");
        assertTrue(out.contains("minecraft:apple") && !out.contains("minecraft:iron_sword"), out);
        out = Game.run("click app", "key CTRL+BACKSPACE", "key ENTER", "click Цена", "screen", "key ESC", "play Steve");
        int apple = out.indexOf("minecraft:apple x2");
        // With the search cleared and sorted by price, the apples at 11 come before the sword at
        // 100. apple > 0 also proves the apples were found at all.
        assertTrue(apple > 0 && apple < out.indexOf("minecraft:iron_sword"), out);
        clear("Vendor");
    }

    @Test
    void busMessagesAndVanishedLotsTellTheSeller() throws Exception {
        UUID sold = lot("Vendor", "minecraft:apple", 4, 21), gone = lot("Vendor", "minecraft:apple", 2, 12);
        Game.run("play Vendor");
        JsonObject b = new JsonObject();
        b.addProperty("uuid", online("Patron").getUUID().toString());
        // Every bus call carries a new random key.
        b.addProperty("key", UUID.randomUUID().toString());
        b.addProperty("buyer_name", "Remote");
        // A remote purchase of the 21-coin lot. The seller's chat line must name the remote buyer
        // from buyer_name.
        assertEquals(200, Economy.sync("/internal/auction/lots/" + sold + "/buy", b).status());
        String out = Game.run("wait 10");
        assertTrue(out.contains("[notify success] Продано на аукционе: Apple ×4 за 21 монет"), out);
        assertTrue(out.contains("[chat Vendor] [Аукцион] Apple ×4 был куплен игроком Remote за 21 монет"), out);
        b.addProperty("uuid", online("Vendor").getUUID().toString());
        b.addProperty("key", UUID.randomUUID().toString());
        // "take" is sent with the seller's own uuid, and the resulting chat line names no buyer.
        assertEquals(200, Economy.sync("/internal/auction/lots/" + gone + "/take", b).status());
        out = Game.run("wait 10", "play Steve");
        assertTrue(out.contains("[chat Vendor] [Аукцион] Apple ×2 был куплен за 12 монет"), out);
        assertTrue(mine("Vendor").isEmpty());
        // the reply to a lots request sent before a lot was listed does not report it as sold
        ServerPlayer vendor = online("Vendor");
        vendor.getInventory().items.set(35, stack("minecraft:apple", 3));
        // Starts a lots refresh before the new lot exists, and the sleep lets that request leave
        // first. Its reply therefore describes a state older than the sale below.
        A.refresh(Launcher.get().server);
        Thread.sleep(300);
        A.sell(vendor, 35, 17, 0, 3);
        // That older reply lacks the fresh lot, yet it must not be reported as bought.
        assertFalse(Game.run("wait 10").contains("был куплен"));
        assertEquals(1, mine("Vendor").size());
        clear("Vendor");
    }

    @Test
    void lotsAreReloadedEveryMinute() throws Exception {
        UUID id = lot("Vendor", "minecraft:apple", 1, 13);
        Game.run("wait 5");
        var f = AuctionService.class.getDeclaredField("listings");
        f.setAccessible(true);
        // Swaps the in-memory listings for an empty list, so only the periodic reload can bring
        // the lot back.
        f.set(A, new ArrayList<>());
        assertTrue(mine("Vendor").isEmpty());
        // The do-while ticks at least once, then stops when the tick count is a multiple of 1200,
        // one minute at 20 ticks per second.
        do Launcher.get().tick(); while (Launcher.get().server.getTickCount() % 1200 != 0);
        Game.run("wait 10");
        assertTrue(mine("Vendor").stream().anyMatch(l -> l.id.equals(id)));
        clear("Vendor");
    }

    @Test
    void taxAndCategory() {
        // Pins the fee table: price 99 in period 0 costs 0, price 100 costs 10, and period 3 costs
        // 120 even at price 1.
        assertEquals(0, AuctionService.tax(0, 99));
        assertEquals(10, AuctionService.tax(0, 100));
        assertEquals(120, AuctionService.tax(3, 1));
        assertEquals(Category.BLOCKS, Category.of(stack("minecraft:chest", 1)));
        assertEquals(Category.EQUIPMENT, Category.of(stack("minecraft:diamond_sword", 1)));
        assertEquals(Category.ITEMS, Category.of(stack("minecraft:diamond", 1)));
    }

    @Test
    void pagesAreCountedAndClamped() throws Exception {
        Class<?>[] types = {List.class, int.class, int.class};
        List<Integer> all = Collections.nCopies(21, 7);
        // 21 items at 10 per page make 3 pages. Requested page 9 clamps to 3, which holds the
        // single last item.
        Page<?> last = (Page<?>) call(AuctionService.class, "page", types, all, 9, 10);
        assertEquals(List.of(3, 3, 1), List.of(last.page(), last.maxPage(), last.items().size()));
        // Page 0 clamps up to page 1, which holds a full 10 items.
        Page<?> first = (Page<?>) call(AuctionService.class, "page", types, all, 0, 10);
        assertEquals(List.of(1, 10), List.of(first.page(), first.items().size()));
        // An empty list still reports page 1 of 1, with nothing in it.
        Page<?> none = (Page<?>) call(AuctionService.class, "page", types, List.of(), 2, 7);
        assertEquals(List.of(1, 1, 0), List.of(none.page(), none.maxPage(), none.items().size()));
    }

    @Test
    void timeShortDropsSecondsAndZeroParts() throws Exception {
        Class<?>[] types = {long.class};
        // 90 061 s = 86 400 + 3 600 + 60 + 1, that is 1 day, 1 hour and 1 minute; the leftover
        // second is dropped.
        assertEquals("1д. 1ч. 1м.", call(AuctionScreen.class, "timeShort", types, 90_061L));
        assertEquals("<1м.", call(AuctionScreen.class, "timeShort", types, 0L));
        // Negative remaining time shows as expired, while zero shows as under a minute.
        assertEquals("Лот истек", call(AuctionScreen.class, "timeShort", types, -1L));
    }

    @Test
    void itemsSurviveTheSiteEncoding() throws Exception {
        var server = Launcher.get().server;
        Class<?>[] dec = {MinecraftServer.class, String.class};
        ItemStack sword = stack("minecraft:diamond_sword", 1);
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Клинок"));
        Object text = call(AuctionService.class, "encode", new Class<?>[] {MinecraftServer.class, ItemStack.class}, server, sword);
        ItemStack back = (ItemStack) call(AuctionService.class, "decode", dec, server, text);
        // The round trip keeps the item, its custom name and the count of 1.
        assertTrue(ItemStack.isSameItemSameComponents(sword, back) && back.getCount() == 1);
        // A string that is not an encoded item decodes to an empty stack instead of throwing.
        assertTrue(((ItemStack) call(AuctionService.class, "decode", dec, server, "bm90IG5idA==")).isEmpty());
    }
}
