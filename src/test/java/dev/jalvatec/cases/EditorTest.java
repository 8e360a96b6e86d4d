/*
 * Drives the case editor screen through the host launcher as player Ed9, then checks both what the
 * screen shows and the case JSON and PNG files it writes under the config folder. Each test sends
 * console lines through Game.run and searches their joined output for quoted widget texts. The
 * clickat coordinates depend on the editor's fixed layout. AfterEach closes any screen, restores
 * Ed9's level, switches back to Steve, deletes every case id the tests may create and reloads
 * CaseService, so later tests see only the stock cases.
 */
package dev.jalvatec.cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The case editor through the host launcher: open, fields, items, save, delete, image upload. */
class EditorTest {
    /**
     * Folder of per-case JSON files; a case id is its file name without ".json".
     */
    private static final Path CASES = Game.DIR.resolve("config/jalvatec_cases");
    /**
     * One Backspace press; six in a row clear the six characters of a default id such as case_1.
     */
    private static final String BS = "key BACKSPACE";

    @BeforeEach
    void bind() {
        Game.run("join Ed9 op 4", "play Ed9");
    }

    @AfterEach
    void restore() throws Exception {
        // Closing the screen first stops an editor left open from carrying its state into the next
        // test.
        Minecraft.getInstance().setScreen(null);
        // Level 4 is restored because saveValidatesWritesReloadsAndAnswers lowers Ed9 to level 1.
        Game.run("op Ed9 4", "play Steve");
        for (String id : new String[]{"case_1", "case_2", "ed_off", "ed_img", "ed_rt"}) {
            Files.deleteIfExists(CASES.resolve(id + ".json"));
            Files.deleteIfExists(CaseService.IMAGES.resolve(id + ".png"));
        }
        // Reloading after the deletes makes the server's case list match the folder again.
        CaseService.reload(Launcher.get().server);
    }

    private static void write(String id, String json) throws Exception {
        Files.writeString(CASES.resolve(id + ".json"), json);
    }

    /**
     * Encodes a blank ARGB image of the given size as PNG bytes, used to probe the image size
     * limits.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void editorListsEveryFileAndUpdatesInPlace() throws Exception {
        // A disabled case must still be listed, shown with the "(выкл)" prefix.
        write("ed_off", "{\"name\": \"Выкл9\", \"enabled\": false, \"items\": [{\"command\": \"say hi\", \"weight\": 1}]}");
        // the second EditorData keeps the open screen and its selection
        String out = Game.run("/cases editor", "click Выкл9", "/cases editor", "screen");
        // The selected disabled case, its id and the stock example case all appear, so the list
        // shows every file and the reopened editor kept its selection.
        assertTrue(out.contains("screen CaseEditorScreen") && out.contains("\"(выкл) Выкл9\""), out);
        assertTrue(out.contains("\"ed_off\"") && out.contains("\"Пример кейса\""), out);
    }

    @Test
    void newCaseFieldsTypeCycleAndToggle() {
        Game.run("/cases editor");
        // The clipboard holds a newline; the results below show it is dropped and the other
        // characters are kept.
        Minecraft.getInstance().keyboardHandler.setClipboard("Ящик\n9");
        // Trace: the id loses the six characters of case_1, and "Ed Two!" becomes "edtwo". The
        // name "Новый кейс" loses its last letter, then the paste adds "Ящик9", giving "Новый
        // кейЯщик9". The price field starts at 100 and takes only the digit of "a1b", giving 1001.
        // The paste adds 9 (10019) and one Backspace leaves 1001. Currency, rarity and the enabled
        // toggle are then switched by clicks.
        String out = Game.run("click + Новый кейс", "click case_1", BS, BS, BS, BS, BS, BS, "type Ed Two!",
                "clickat 411 99", BS, "key CTRL+V", "clickat 581 99", "type a1b", "key CTRL+V", BS,
                "click >", "clickat 415 181", "click Монеты", "click Включён", "screen");
        for (String s : new String[]{"\"edtwo\"", "\"(выкл) Новый кейЯщик9\"", "\"1001\"", "\"Цена, делюксов\"",
                "\"Делюксы\"", "\"Выключен\"", "\"UNCOMMON\"", "model jalvatec_cases:geo/cases/golden_case"})
            assertTrue(out.contains(s), s + "\n" + out);
    }

    @Test
    void newCaseGivenAnotherCasesIdKeepsThatCase() {
        // Giving the new case the id of an existing case must not overwrite or hide the stock
        // case.
        String out = Game.run("/cases editor", "click + Новый кейс", "click case_1", BS, BS, BS, BS, BS, BS,
                "type example", "screen");
        assertTrue(out.contains("\"Пример кейса\"") && out.contains("\"Новый кейс\""), out);
        // Deleting then removes only the unsaved new case, and the stock case stays listed.
        out = Game.run("click Удалить кейс", "screen");
        assertTrue(out.contains("\"Пример кейса\"") && !out.contains("\"Новый кейс\""), out);
    }

    @Test
    void itemsFromInventoryCommandRewardSettingsAndRemove() throws Exception {
        // Adds an inventory item and two command rewards, then removes one command with X, so two
        // items remain. The weight becomes 7 after three Backspaces, and the later clicks set the
        // other reward settings and the name.
        Game.run("give minecraft:emerald 2", "/cases editor", "click + Новый кейс", "click + Из инвентаря",
                "click emerald", "clickat 300 458", BS, BS, BS, "type 7", "clickat 503 458", "clickat 555 446",
                "clickat 640 458", "type Изумруды", "click + Награда-команда", "click + Награда-команда", "click X",
                "click Сохранить");
        var items = JsonParser.parseString(Files.readString(CASES.resolve("case_1.json"))).getAsJsonObject()
                .getAsJsonArray("items");
        assertEquals(2, items.size());
        JsonObject gem = items.get(0).getAsJsonObject();
        // The stack keeps the full count of 2 emeralds taken from the inventory.
        assertEquals("{\"id\":\"minecraft:emerald\",\"count\":2}", gem.get("stack").toString());
        assertEquals("[7, LEGENDARY, 1, Изумруды]", "[" + gem.get("weight") + ", " + gem.get("rarity").getAsString()
                + ", " + gem.get("guarant") + ", " + gem.get("name").getAsString() + "]");
        // The command reward keeps the default command text with its {player} placeholder.
        assertEquals("money give {player} 100 Награда кейса", items.get(1).getAsJsonObject().get("command").getAsString());
    }

    @Test
    void saveValidatesWritesReloadsAndAnswers() throws Exception {
        // The final /cases line shows the saved case already reloaded and offered at its default
        // price of 100.
        String out = Game.run("/cases editor", "click + Новый кейс", "click + Награда-команда", "click Сохранить", "screen", "/cases");
        assertTrue(out.contains("Кейс case_1 сохранён") && out.contains("Новый кейс (case_1) — 100 монет"), out);
        String saved = Files.readString(CASES.resolve("case_1.json"));
        assertTrue(saved.startsWith("{\n  \"name\": \"Новый кейс\""), saved);
        // A second new case with no items is refused with an error, and no case_2 file appears.
        out = Game.run("click + Новый кейс", "click Сохранить", "screen");
        assertTrue(out.contains("\"Ошибка: В кейсе нет предметов\""), out);
        assertFalse(Files.exists(CASES.resolve("case_2.json")));
        // below level 2 the save is dropped without a reply
        out = Game.run("clickat 156 88", "clickat 581 99", "type 5", "op Ed9 1", "click Сохранить", "screen");
        assertTrue(out.contains("\"1005\"") && !out.contains("сохранён"), out);
        assertEquals(saved, Files.readString(CASES.resolve("case_1.json")));
    }

    @Test
    void deleteRemovesJsonAndImage() throws Exception {
        write("ed_img", "{\"name\": \"Удал9\", \"image\": \"upload\", \"items\": [{\"command\": \"say hi\", \"weight\": 1}]}");
        // A stored image means the delete must also remove the PNG.
        CaseService.saveImage("ed_img", png(16, 16));
        String out = Game.run("/cases editor", "click Удал9", "click Удалить кейс", "screen");
        assertTrue(out.contains("\"Кейс ed_img удалён\"") && !out.contains("Удал9\""), out);
        assertFalse(Files.exists(CASES.resolve("ed_img.json")) || Files.exists(CaseService.IMAGES.resolve("ed_img.png")));
    }

    @Test
    void imageFromFileDialogIsScaledSavedAndShownByHash() throws Exception {
        write("ed_img", "{\"name\": \"Картинка9\", \"items\": [{\"command\": \"say hi\", \"weight\": 1}]}");
        Path file = Game.DIR.resolve("pic9.png");
        Files.write(file, png(400, 200));
        // pick presets the path that the file dialog will return.
        Game.run("pick " + file, "/cases editor", "click Картинка9", "click Загрузить картинку");
        String out = "";
        // The dialog finishes asynchronously, so this polls up to 40 times with wait 5 until the
        // selection message appears.
        for (int i = 0; i < 40 && !out.contains("Картинка выбрана"); i++) out = Game.run("wait 5", "screen");
        // Before saving, the picked image is shown under a local texture name.
        assertTrue(out.contains("image") && out.contains("case_images/local_ed_img"), out);
        Game.run("click Сохранить");
        BufferedImage saved = ImageIO.read(CaseService.IMAGES.resolve("ed_img.png").toFile());
        // The 400×200 source is stored as 256×256.
        assertEquals("256x256", saved.getWidth() + "x" + saved.getHeight());
        out = Game.run("/cases shop ed_img", "screen");
        // After saving, the shop names the texture by the image hash, which must be non-empty so
        // the check is not trivial.
        assertTrue(out.contains("case_images/" + CaseService.imageHash("ed_img")) && !CaseService.imageHash("ed_img").isEmpty(), out);
    }

    @Test
    void editorJsonRoundTripKeepsTheCase() throws Exception {
        // Covers every field the editor must carry through: image, color, currency, sort, disabled
        // flag, guarantees, bulk discounts, a stack item and a named command item.
        String json = """
                {"name": "Круг9", "image": "epochal_case", "color": "EPIC", "price": 7, "currency": "deluxe", "sort": 3,
                 "enabled": false, "guarantees": [{"limit": 4}, {"limit": 9}],
                 "bulkDiscounts": [{"count": 3, "percent": 20}, {"count": 5, "percent": 30}],
                 "items": [{"stack": {"id": "minecraft:diamond", "count": 3}, "weight": 5, "rarity": "EPIC", "guarant": 2},
                   {"command": "say {player}", "name": "Привет", "weight": 1, "rarity": "RARE", "guarant": 0}]}""";
        write("ed_rt", json);
        assertTrue(Game.run("/cases editor", "click Круг9", "click Сохранить", "screen").contains("Кейс ed_rt сохранён"));
        // Parsed trees are compared, so field order and whitespace may change but every value and
        // array order must survive loading and saving.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(Files.readString(CASES.resolve("ed_rt.json"))));
    }

    @Test
    void validIdAndImageLimits() throws Exception {
        // Ids of 1 to 40 characters from a-z, 0-9 and _ pass; null, empty, 41 characters,
        // uppercase, a hyphen and a path fail.
        assertTrue(CaseService.validId("a_9") && CaseService.validId("a".repeat(40)));
        for (String bad : new String[]{null, "", "a".repeat(41), "A", "a-b", "../x"}) assertFalse(CaseService.validId(bad), bad);
        byte[] big = new byte[CaseService.MAX_IMAGE_BYTES + 1];
        // Copying the 8-byte PNG signature makes the oversize array look like a PNG, so only the
        // byte limit can reject it.
        System.arraycopy(png(1, 1), 0, big, 0, 8);
        // Each pair gives the expected message and the input kind: oversize bytes, a GIF header, a
        // 513-wide PNG, or a valid 8×8 PNG saved under the bad id "Bad".
        String[][] cases = {{"Картинка больше 300 КБ", "big"}, {"Картинка должна быть PNG", "gif"},
                {"Картинка не читается или больше 512×512", "wide"}, {"Имя файла кейса — только a-z, 0-9 и _", "id"}};
        for (String[] c : cases) {
            byte[] data = switch (c[1]) {
                case "big" -> big;
                case "gif" -> "GIF89a....".getBytes();
                case "wide" -> png(513, 10);
                default -> png(8, 8);
            };
            var e = assertThrows(IllegalArgumentException.class, () -> CaseService.saveImage(c[1].equals("id") ? "Bad" : "ed_img", data));
            assertEquals(c[0], e.getMessage());
        }
        // 512×512 is the largest size accepted.
        CaseService.saveImage("ed_img", png(512, 512));
        assertTrue(Files.size(CaseService.IMAGES.resolve("ed_img.png")) > 0);
    }
}
