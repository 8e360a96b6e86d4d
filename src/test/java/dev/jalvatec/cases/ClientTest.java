/*
 * Drives the client through the launcher and checks the logged draw calls of the shop, basket,
 * HUD, pause menu, daily and ratings screens, tooltips and toasts. setUp writes two uploaded-image
 * cases and grants Hatter five minutes of playtime, so daily stages and a basket case exist.
 * tearDown deletes both cases. Every test goes through run, which first closes all open screens,
 * and closeScreens repeats that after each test. Tests that act as another player switch back to
 * Steve.
 */
package dev.jalvatec.cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import host.Launcher;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.server.players.PlayerList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client jobs through the host launcher: shop, basket, HUD, case images and models, pause menu, daily and ratings, tooltip, toast. */
class ClientTest {
    private static final Path CASES = Game.DIR.resolve("config/jalvatec_cases");

    /** Two cases drawn from one uploaded png (the first priced out of reach in deluxe), and 5 minutes of play for Hatter. */
    @BeforeAll
    static void setUp() throws Exception {
        // Only the colour of one pixel differs between calls, so a later call rewrites the same
        // images with new contents.
        pictures(0x123456);
        Game.run("join Hatter");
        var server = Launcher.get().server;
        JsonObject players = new JsonObject(), body = new JsonObject();
        // 300 seconds of play under Hatter's offline-mode UUID.
        players.addProperty(PlayerList.offlineProfile("Hatter").getId().toString(), 300);
        body.add("players", players);
        // what PlaytimeReporter sends after five minutes online: stages 1 and 2 (a basket case) are granted
        Economy.call(server, "/internal/players/playtime", body, (code, json) -> DailyNet.onRewards(server, json));
        Game.run("wait 20");
    }

    private static void pictures(int rgb) throws Exception {
        // A 3 × 2 image with a single pixel set, at (1, 1).
        BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        png.setRGB(1, 1, rgb);
        Files.createDirectories(CASES.resolve("images"));
        for (String id : new String[]{"h8pic", "h8pic2"}) {
            ImageIO.write(png, "png", CASES.resolve("images/" + id + ".png").toFile());
            // h8pic costs 1 000 000 deluxe, which no test player can pay, while h8pic2 costs 5
            // coins. Both give a single "say hi" reward.
            Files.writeString(CASES.resolve(id + ".json"), "{\"name\": \"Картинка " + id + "\", \"image\": \"upload\", \"price\": "
                    + (id.equals("h8pic") ? "1000000, \"currency\": \"deluxe\"" : "5") + ", \"items\": [{\"command\": \"say hi\", \"weight\": 1}]}");
        }
        // Reloads so that both cases are read from the new files.
        Game.run("console cases reload");
    }

    @AfterAll
    static void tearDown() throws Exception {
        for (String id : new String[]{"h8pic", "h8pic2"}) {
            Files.delete(CASES.resolve(id + ".json"));
            Files.delete(CASES.resolve("images/" + id + ".png"));
        }
        Game.run("console cases reload");
    }

    @AfterEach
    void closeScreens() {
        run();
    }

    /** Closes every open screen, then runs the lines. */
    private static String run(String... lines) {
        // At most four ESC presses, so a screen that keeps reopening cannot loop forever.
        for (int i = 0; i < 4 && Minecraft.getInstance().screen != null; i++) Game.run("key ESC");
        return Game.run(lines);
    }

    @Test
    void shopOpensFromF4AndCommand() {
        String shop = run("key F4", "screen");
        assertTrue(shop.contains("screen ShopScreen"), shop);
        assertTrue(shop.contains("\"ПРИМЕР КЕЙСА\"") && shop.contains("\"100\"\nimage") && shop.contains("textures/gui/coin.png"), shop);
        String buy = run("/cases shop example", "screen");
        assertTrue(buy.contains("\"ПОКУПКА КЕЙСА\"") && buy.contains("\"Итого: 100\""), buy);
    }

    @Test
    void buyWindowPurchaseRouletteAndAgain() {
        run("play Hatter", "/cases shop example");
        // Buying three at 100 each is 300, and the 10% discount brings it to 270.
        assertTrue(Game.run("click x3", "screen").contains("\"Скидка: 10%\"\ntext 706,78 \"Итого: 300 270\""));
        // Five cost 500, and 425 corresponds to a 15% discount.
        assertTrue(Game.run("click x5", "screen").contains("\"Итого: 500 425\""));
        String spin = Game.run("click Купить", "screen");
        assertTrue(spin.contains("\"ОТКРЫТИЕ КЕЙСА\"") && spin.contains("\"Ускорить\""), spin);
        String won = Game.run("click Ускорить", "screen");
        assertTrue(won.contains("\"ПОЗДРАВЛЯЕМ!\"") && won.contains("\"Продолжить\""), won);
        String again = Game.run("click Продолжить", "screen");
        assertTrue(again.contains("\"ПОКУПКА КЕЙСА\"") && again.contains("\"ПРОГРЕСС ГАРАНТА\""), again);
        // Guarantee progress shows one count out of 10 and another out of 50.
        assertTrue(Pattern.compile("\"\\d/10\"\ntext \\d+,\\d+ \"\\d+/50\"").matcher(again).find(), again);
        run("play Steve");
    }

    @Test
    void errorShowsUnderTheBuyWindow() {
        String out = run("/cases shop h8pic", "click Купить", "screen");
        // The 1 000 000-deluxe price triggers the shortage error shown under the buy window.
        assertTrue(out.contains("\"Не хватает делюксов: нужно 1000000"), out);
    }

    @Test
    void basketCaseOpensForFree() {
        run("play Hatter", "key F4", "click Корзина");
        String tab = Game.run("screen");
        // The single basket case is the one granted by setUp.
        assertTrue(tab.contains("\"Корзина (1)\"") && tab.contains("\"1 шт.\"") && tab.contains("\"Открыть\""), tab);
        assertTrue(Game.run("click Открыть", "click Ускорить", "screen").contains("\"ПОЗДРАВЛЯЕМ!\""));
        String after = Game.run("click Продолжить", "screen");
        // Once the free case is opened, the empty-basket text replaces the win screen.
        assertTrue(after.contains("\"Корзина пуста — сюда попадают кейсы из ежедневных наград\""), after);
        assertFalse(after.contains("ПОЗДРАВЛЯЕМ"), after);
        run("play Steve");
    }

    @Test
    void hudShowsPlatesAfterLoginAndChangesHidesOnLogoutAndF1() {
        // Plates are not drawn right after this join and appear only after a leave and rejoin.
        assertFalse(run("join Hatter", "play Hatter", "hud").contains("coin.png"));
        String login = Game.run("leave Hatter", "join Hatter", "hud");
        Matcher m = Pattern.compile("coin.png\ntext \\d+,\\d+ \"([\\d ]+)\"\nimage \\d+,\\d+ \\S+deluxe.png").matcher(login);
        assertTrue(m.find(), login);
        long coins = Long.parseLong(m.group(1).replace(" ", ""));
        String changed = Game.run("console money give Hatter 7", "wait 40", "hud");
        // The expected text formats coins + 7 with grouping commas turned into spaces, for example
        // 12345 → "12,345" → "12 345".
        assertTrue(changed.contains("\"" + String.format(Locale.ROOT, "%,d", coins + 7).replace(',', ' ') + "\""), changed);
        // F1 hides the plates, and a second F1 brings them back.
        assertFalse(Game.run("key F1", "hud").contains("coin.png"));
        assertTrue(Game.run("key F1", "hud").contains("coin.png"));
        // Takes the 7 coins back so that later tests see the earlier balance.
        assertFalse(Game.run("play Steve", "console money take Hatter 7", "hud").contains("coin.png"));
    }

    @Test
    void uploadedImageIsAskedOnceAndModelsAreDrawn() throws Exception {
        pictures(0x654321);
        // Two screen dumps after a wait. The texture log line must appear only once across both of
        // them.
        String out = run("key F4", "wait 5", "screen", "screen");
        String shop = out.substring(out.lastIndexOf("screen ShopScreen"));
        assertEquals(1, out.split("\\[texture] jalvatec_cases:case_images/", -1).length - 1, out);
        // Both uploaded-image cases draw their picture in the shop.
        assertEquals(2, shop.split("image \\d+,\\d+ jalvatec_cases:case_images/", -1).length - 1, shop);
        assertTrue(shop.contains("model jalvatec_cases:geo/cases/iron_case.geo.json"), shop);
    }

    @Test
    void pauseMenuReplacesVanillaAndItsTilesWork() {
        String menu = run("key ESC", "screen", "hud");
        // The custom pause menu opens and the crosshair layer is not drawn behind it.
        assertTrue(menu.contains("screen PauseMenu") && !menu.contains("layer minecraft:crosshair"), menu);
        String[][] tiles = {{"Кейсы", "screen ShopScreen"}, {"Ежедневки", "screen DailyScreen"}, {"Рейтинги", "screen RatingsScreen"},
                {"Настройки", "screen OptionsScreen"}, {"Аукцион", "screen AuctionScreen"}, {"Домой", "home<--[HERE]"},
                {"Рандом", "rtp<--[HERE]"}, {"Копательный", "mining<--[HERE]"}, {"Квесты", "ftbquests open_book<--[HERE]"}};
        for (String[] t : tiles) {
            String out = run("key ESC", "click " + t[0], "screen");
            assertTrue(out.contains(t[1]), t[0] + ": " + out);
        }
        String left = run("join H8Leaver", "play H8Leaver", "key ESC", "click Покинуть игру", "screen", "hud");
        // Leaving sends this client to the title screen with no world, while the server stays up
        // with Steve still online.
        assertTrue(left.contains("[client] left the world\n") && left.contains("screen TitleScreen") && left.contains("hud (no world)"), left);
        assertNotNull(Launcher.get().server.getPlayerList().getPlayerByName("Steve"));
        assertTrue(run("play Steve", "key ESC", "hud").contains("layer minecraft:crosshair"));
    }

    @Test
    void dailyAndRatingsScreensShowTheSite() {
        String daily = run("play Hatter", "key ESC", "click Ежедневки", "screen");
        assertTrue(daily.contains("\"50 МОНЕТ\"") && daily.contains("\"+ 100 МОНЕТ\"") && daily.contains("\"500 МОНЕТ\""), daily);
        // Two stages are marked as received, matching the five minutes granted in setUp.
        assertEquals(2, daily.split("\"ПОЛУЧЕНО\"", -1).length - 1, daily);
        assertTrue(Pattern.compile("\"ПРИМЕР КЕЙСА\"\n.*online_reward_3.png\n.*time_left_3.png\ntext \\d+,\\d+ \"2[45]М\"").matcher(daily).find(), daily);
        String ratings = run("key ESC", "click Рейтинги", "screen");
        assertTrue(ratings.contains("text 218,130 \"1. Admin\"") && ratings.contains(" монет\"\n"), ratings);
        // Hatter's 300 seconds of play show as "5М" in the playtime column.
        assertTrue(Pattern.compile("text 498,\\d+ \"\\d+\\. Hatter\"\ntext \\d+,\\d+ \"5М\"").matcher(ratings).find(), ratings);
        // A player with zero playtime shows "0С".
        assertTrue(ratings.contains(" \"0С\"\n"), ratings);
        run("play Steve");
    }

    @Test
    void tooltipShowsMinimumPriceAndUnsecureToastIsHidden() {
        // The mouse is moved onto the iron ingot in the buy window to raise its tooltip.
        String shop = run("/cases shop example", "move 166 304", "screen");
        assertTrue(shop.contains("[\"Iron Ingot\",\"Минимальная цена: 40 монет\"]"), shop);
        String toast = run("toast unsecure", "wait 2");
        // The unsecure-chat toast is logged as hidden, and no toast is shown.
        assertTrue(toast.contains("[toast hidden] Chat messages can't be verified") && !toast.contains("[toast] "), toast);
    }

    @Test
    void clientResourcesShip() {
        assertEquals("Open case shop", net.minecraft.client.resources.language.I18n.get("key.jalvatec_cases.shop"));
        // Each listed asset path must be present on the classpath under the mod's assets folder.
        for (String p : ("font/seven.json font/five.json font/five_bold.json font/ten.json sounds.json lang/en_us.json "
                + "animations/case.animation.json textures/gui/hud/plate.png textures/gui/pause/leaderboard.png "
                + "lang/ru_ru.json textures/gui/daily/checkmark.png textures/gui/cases/legendary_case.png geo/cases/birthday_case.geo.json").split(" "))
            assertNotNull(getClass().getResource("/assets/jalvatec_cases/" + p), p);
    }
}
