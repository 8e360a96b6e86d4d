/*
 * Exercises coins, the deluxe currency and case purchases against the running game and an external
 * site API, whose balances are read over HTTP to check each change. Tests switch the acting player
 * with play lines and return to Steve, then match printed chat and notification lines with has.
 * Private state such as Economy.brokenUntil and PlaytimeReporter.SINCE is reached by reflection to
 * skip waiting. Money is checked against a balance read first, since balances carry over between
 * tests.
 */
package dev.jalvatec.cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.jalvatec.cases.client.BalanceHud;
import host.Launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Money: /money, /deluxe, /pay, /cases open, credits, playtime, the balance HUD. */
class MoneyTest {
    /**
     * Offline-mode UUIDs derived from the names, usable with the site before these players join.
     */
    private static final UUID MONA = PlayerList.offlineProfile("Mona").getId(), PENNY = PlayerList.offlineProfile("Penny").getId();

    /**
     * GETs a site path with the base URL and bearer token from the environment and parses the body
     * as a JSON object; the HTTP status is not checked.
     */
    private static JsonObject site(String path) throws Exception {
        var r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getenv("VZ_API_URL") + path))
                .header("Authorization", "Bearer " + System.getenv("GAME_SERVER_TOKEN")).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private static long coins(UUID u) throws Exception {
        return site("/internal/economy/balance/" + u).get("balance").getAsLong();
    }

    private static ServerPlayer mona() {
        Game.run("join Mona");
        return Launcher.get().server.getPlayerList().getPlayer(MONA);
    }

    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), out);
    }

    @Test
    void moneyAndDeluxeCommands() throws Exception {
        mona();
        long m = coins(MONA), p = coins(PENNY);
        // Mona has no op, so her /money give fails with an argument error.
        has(Game.run("play Mona", "/money", "/deluxe", "/money give Penny 5", "play Steve"),
                "Монет: " + m, "Делюксов: ", "Incorrect argument for command");
        // Steve gives Mona 7 and takes 2, leaving m + 5. Taking from offline Penny is refused, and
        // the oversize take reports m + 5.
        has(Game.run("/money give Mona 7 за квест", "/money give Penny 4", "/money take Mona 2", "/money take Penny 1", "/money take Mona 9999999"),
                "Mona: −2 монет, осталось " + (m + 5), "Списать можно только у игрока онлайн", "Не хватает монет: нужно 9999999, у тебя " + (m + 5));
        assertEquals(p + 4, coins(PENNY));
        // The score of 30 is sent only once: two migrate runs leave Penny at p + 4 + 30 = p + 34,
        // not p + 64.
        has(Game.run("score balance Penny 30", "/money migrate", "/money migrate"), "Отправлено на сайт: ");
        assertEquals(p + 34, coins(PENNY));
        has(Game.run("/deluxe give Mona 2", "/deluxe take Mona 999", "/deluxe give Nobody 1"),
                "Mona: +2 делюксов (Начисление делюксов), на счету ", "Не хватает делюксов: у Mona ", "Игрок Nobody не найден на сайте");
    }

    @Test
    void payOnlineOfflineSelfAndShort() throws Exception {
        mona();
        has(Game.run("complete /pay "), "Mona");
        long p = coins(PENNY);
        // Penny is offline, so her notice goes over the network message; "mona" in lower case
        // still matches Mona herself and is refused.
        has(Game.run("play Mona", "/pay Penny 5", "/pay mona 1", "/pay Penny 99999999"),
                "[network " + PENNY + "] Игрок Mona перевёл тебе 5 монет. Баланс: " + (p + 5),
                "Нельзя перевести монеты самому себе", "Не хватает монет: у тебя ");
        has(Game.run("join Penny", "/pay Penny 1", "leave Penny", "play Steve"),
                "[chat Mona] Ты перевёл 1 монет игроку Penny", "[chat Penny] Игрок Mona перевёл тебе 1 монет");
    }

    @Test
    void openDebitsDiscountedPriceGuaranteesAndDrops() throws Exception {
        ServerPlayer m = mona();
        long before = coins(MONA);
        // Three example cases cost 270, less than three times the single price of 100.
        has(Game.run("play Mona", "/cases open example 3"), "Осталось монет: " + (before - 270));
        // Emptying the inventory and then filling all 36 main slots with totems forces the reward
        // onto the ground.
        Collections.fill(m.getInventory().items, ItemStack.EMPTY);
        // Guarantee counter 1 at 9 makes the next open reach it, and info then shows it back at
        // 0/10.
        CaseProgress.get(m.server).set(MONA, "example", 1, 9);
        has(Game.run("give minecraft:totem_of_undying 36", "/cases open example", "/cases info example"),
                "Выпало: Diamond ×3", "[drop Mona] 3 x minecraft:diamond", "Гарант: 0/10");
        assertEquals(Economy.balance(m), BalanceHud.balance);
        long coins = coins(MONA), deluxe = Economy.deluxe(m);
        // A case priced 2 deluxe with 50 % off for a count of 2. Opening two costs 2 × 2 × 50 % =
        // 2 deluxe. Each roll of its only item runs a command adding 100 coins, for +200.
        var lux = new CaseDef("lux", "Люкс", null, null, 2, "deluxe", 0, true, null, List.of(new CaseDef.BulkDiscount(2, 50)),
                List.of(new CaseDef.Item(null, "money give {player} 100 Награда кейса", "100", 1, null, 0)));
        // open runs on the server thread, and the wait lets it and the site calls finish.
        m.server.execute(() -> CaseService.open(m, lux, 2));
        Game.run("wait 5");
        assertEquals(deluxe - 2, Economy.deluxe(m));
        assertEquals(coins + 200, coins(MONA));
        var off = new CaseDef("off", "x", null, null, 1, null, 0, false, null, null, null);
        // A case with enabled false is rejected before any charge.
        assertEquals("Этот кейс сейчас недоступен", assertThrows(IllegalStateException.class, () -> CaseService.open(m, off, 1)).getMessage());
        has(Game.run("join Penny", "play Penny", "/cases open example", "leave Penny", "play Steve"), "Не хватает монет: нужно 100");
    }

    @Test
    void balanceBusMessageReachesHud() throws Exception {
        ServerPlayer m = mona();
        Game.run("play Mona");
        // Mimics a balance broadcast carrying player u, coins b and deluxe d.
        dev.jalvatec.network.Net.publish("balance", JsonParser.parseString("{u:'" + MONA + "',b:4242,d:7}").getAsJsonObject());
        Game.run("wait 2");
        assertEquals(List.of(4242L, 7L), List.of(BalanceHud.balance, Economy.deluxe(m)));
        // refresh asks the site again, replacing 4242 with the real balance.
        Economy.refresh(m);
        Game.run("wait 5", "play Steve");
        assertEquals(coins(MONA), Economy.balance(m));
    }

    @Test
    void creditsSurviveSiteDownAndArriveOnce() throws Exception {
        mona();
        long before = coins(MONA);
        // The 40-coin credit is queued while the site is down, and the open attempt fails.
        has(Game.run("site down", "/money give Mona 40 за квест", "play Mona", "/cases open example", "play Steve"),
                "Экономика временно недоступна");
        // the failed debit opened the 30-second pause: still refused right after the site is back
        has(Game.run("site up", "play Mona", "/cases open example", "play Steve"), "Экономика временно недоступна");
        // The restart proves the queued credit is persisted with its name, amount 40 and quest
        // type.
        Launcher.get().restart();
        var server = Launcher.get().server;
        assertTrue(PendingCredits.get(server).all().stream().anyMatch(c -> c.name().equals("Mona") && c.amount() == 40 && c.type().equals("quest")));
        // Clearing brokenUntil ends the pause without waiting 30 seconds.
        var f = Economy.class.getDeclaredField("brokenUntil");
        f.setAccessible(true);
        f.set(null, 0L);
        // Two retries must still credit the 40 only once and empty the queue.
        for (int i = 0; i < 2; i++) {
            Economy.retry(server);
            Game.run("wait 5");
        }
        assertEquals(before + 40, coins(MONA));
        assertTrue(PendingCredits.get(server).all().stream().noneMatch(c -> c.name().equals("Mona")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void playtimeGrantsDailyStages() throws Exception {
        mona();
        // SINCE maps each player to a session start time in milliseconds; backdating it fakes
        // playtime.
        var f = PlaytimeReporter.class.getDeclaredField("SINCE");
        f.setAccessible(true);
        var since = (Map<UUID, Long>) f.get(null);
        Game.run("play Mona");
        // 301 000 ms is 5 min 1 s of play, and one flush grants stages 1 and 2.
        since.put(MONA, System.currentTimeMillis() - 301_000);
        PlaytimeReporter.flush(Launcher.get().server);
        has(Game.run("wait 5"), "[notify success] Ежедневная награда 1: +50 монет\n",
                "[notify success] Ежедневная награда 2: +100 монет, кейс «Пример кейса» в корзине (F4)");
        // 1 500 000 ms is 25 min; leaving flushes again, and the site basket then holds 2 example
        // cases.
        since.put(MONA, System.currentTimeMillis() - 1500_000);
        Game.run("play Steve", "leave Mona", "wait 5");
        assertEquals(2, site("/internal/basket/" + MONA).getAsJsonObject("cases").get("example").getAsInt());
    }

    @Test
    void bulkDiscountRollsAndCreditKeys() throws Exception {
        CaseDef ex = CaseService.cases().get("example");
        // One, 3, 5 and 10 cases cost 100, 270, 425 and 850, each below count × 100; Net.view
        // gives the client the same price.
        assertEquals(List.of(100, 270, 425, 850), List.of(ex.priceFor(1), ex.priceFor(3), ex.priceFor(5), ex.priceFor(10)));
        assertEquals(425, Net.view(mona(), ex).priceFor(5));
        CaseProgress p = new CaseProgress();
        UUID u = UUID.randomUUID();
        // With both counters one short (9 and 49), the roll returns a guarant-2 item: counter 2
        // resets to 0 while counter 1 advances to 10.
        p.set(u, "example", 1, 9);
        p.set(u, "example", 2, 49);
        assertEquals(2, CaseService.roll(ex, p, u).guarant());
        assertEquals(List.of(10, 0), List.of(p.get(u, "example", 1), p.get(u, "example", 2)));
        // With counter 1 at 9 again, the guarant-1 item drops, resetting it while counter 2
        // advances to 1.
        p.set(u, "example", 1, 9);
        assertEquals(1, CaseService.roll(ex, p, u).guarant());
        assertEquals(List.of(0, 1), List.of(p.get(u, "example", 1), p.get(u, "example", 2)));
        var w = new CaseDef("w", "w", null, null, 1, null, 0, null, null, null,
                List.of(new CaseDef.Item(null, "a", "a", 1, null, 0), new CaseDef.Item(null, "b", "b", 3, null, 0)));
        // Weights 1 and 3 give item a a quarter of 4000 rolls, about 1000; the range 850 to 1150
        // allows for random spread.
        int a = CaseService.simulate(w, 4000).get(w.items().get(0));
        assertTrue(a > 850 && a < 1150, "weight 1 of 4 rolled " + a);
        PendingCredits pc = new PendingCredits();
        // Two credits with the same key "k" are stored once.
        for (int i = 0; i < 2; i++) pc.add(new PendingCredits.Credit("k", MONA, "Mona", 1, "other", null));
        assertEquals(1, pc.all().size());
        long before = coins(MONA);
        // Posting one transaction twice under a fresh key must add 5 only once.
        JsonObject body = JsonParser.parseString("{uuid:'" + MONA + "',amount:5,type:other,key:'once:" + UUID.randomUUID() + "'}").getAsJsonObject();
        assertEquals(200, Economy.sync("/internal/economy/transactions", body).status());
        assertEquals(before + 5, Economy.sync("/internal/economy/transactions", body).json().get("balance").getAsLong());
        assertEquals(before + 5, coins(MONA));
    }
}
