/*
 * An in-game admin editor for cases. Server data arrives through onData, which parses each case's
 * JSON into the mutable EditCase and EditItem models. Every frame, render scales a fixed 1400×960
 * canvas to the window and draws the case list, case form, item grid and item panel through Ui,
 * and, while it is open, the inventory picker. Each frame rebuilds the field map and the clickable
 * hit list, and the mouse and key handlers act on what the last frame registered. Saving turns the
 * selected case back into JSON with toJson and sends a Net.SaveCase; image picking runs off the
 * render thread and hands its result back through minecraft.execute.
 */
package dev.jalvatec.cases.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.serialization.JsonOps;

import dev.jalvatec.cases.CaseDef;
import dev.jalvatec.cases.Net;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Админский редактор кейсов: список слева, форма кейса, сетка предметов и панель предмета.
 *  Рисуется с авто-масштабом в виртуальный "холст". */
public class CaseEditorScreen extends Screen {
    /**
     * Virtual canvas size in canvas units; render picks a scale so the whole canvas fits the
     * window with a 60-unit margin.
     */
    private static final float W = 1400, H = 960;
    /**
     * Label and input text sizes, input field height and button text size, all in canvas units.
     */
    private static final float LABEL = 20, TEXT = 22, FIELD_H = 52, BTN = 20;
    /**
     * Models that the arrows beside the preview cycle through; MODELS[0] is the default for a new
     * case and for parsed JSON that has no image.
     */
    private static final String[] MODELS = {
            "iron_case", "golden_case", "legendary_case", "draconic_case", "epochal_case", "birthday_case"
    };
    /**
     * Indexed by EditItem.rarity; the item panel offers exactly five rarity buttons, 0 to 4, so
     * the index stays within this array.
     */
    private static final String[] RARITY_NAMES = {"Обычный", "Необычный", "Редкий", "Эпический", "Легендарный"};

    /**
     * One reward in a case: an item stack, a command, or both. Weight is kept as text so the input
     * field can edit it directly, and it is turned into a number only by num.
     */
    private static final class EditItem {
        JsonObject stack; // в формате ItemStack.CODEC
        String name = "", command = "";
        String weight = "100";
        int rarity, guarant;
        /**
         * Holds the stack decoded on the first stack() call; nothing in this screen clears it, so
         * stack has to be set before the item is first drawn, as parse and the picker do.
         */
        ItemStack cached;

        ItemStack stack() {
            if (cached == null) {
                // A null stack, as on command-only rewards, and a stack that fails to decode both
                // give ItemStack.EMPTY.
                cached = stack == null ? ItemStack.EMPTY
                        : ItemStack.CODEC.parse(ops(), stack).result().orElse(ItemStack.EMPTY);
            }
            return cached;
        }
    }

    /**
     * Numeric settings are held as strings for the input fields. upload holds PNG bytes chosen
     * with pickImage. isNew marks a case created on this client and not yet sent, whose id can
     * still be edited.
     */
    private static final class EditCase {
        String id, name = "Новый кейс", image = MODELS[0], color = "COMMON";
        String price = "100", currency = "coins", sort = "0";
        boolean enabled = true;
        String guarantFirst = "5", guarantSecond = "10";
        String discount3 = "0", discount5 = "0";
        final List<EditItem> items = new ArrayList<>();
        byte[] upload;
        boolean isNew;
    }

    /** Поле ввода: геттер/сеттер и флаг "только цифры". */
    private record Field(Supplier<String> get, Consumer<String> set, boolean numeric) {}

    /**
     * Keyed by case id; insertion order is the order of the list on the left.
     */
    private final Map<String, EditCase> cases = new LinkedHashMap<>();
    private EditCase selected;
    /**
     * Index into selected.items, or -1 when no item is chosen.
     */
    private int selectedItem = -1;
    private String message = "";
    private boolean messageError;
    /**
     * True while the inventory picker overlay is open; the editor beneath it takes no clicks.
     */
    private boolean picker;
    /**
     * Grid scroll offset in canvas units; mouseScrolled moves it freely and renderItems clamps it
     * each frame.
     */
    private float itemsScroll;

    /**
     * Rebuilt each frame by field(); charTyped and keyPressed look up the focused key here, so
     * only fields drawn in the last frame can take input.
     */
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private String focused;
    /**
     * Clickable areas from the last frame; mouseClicked tests them from last to first.
     */
    private List<Ui.Hit> hits = List.of();
    /**
     * Canvas-to-GUI scale from the last render; mouse coordinates are divided by it.
     */
    private float scale;

    public CaseEditorScreen(Net.EditorData data) {
        super(Component.literal("Конструктор кейсов"));
        onData(data);
    }

    /** Свежие данные с сервера. */
    void onData(Net.EditorData data) {
        // On a server error only the message changes; the cases loaded before, unsaved edits
        // included, stay as they were.
        if (data.message().startsWith("Ошибка")) {
            message = data.message();
            messageError = true;
            return;
        }
        // The selection is restored by id after the reload, otherwise the first case is selected,
        // or null if none is left. A new case that is not in the server data is dropped by the
        // clear below.
        String keep = selected == null ? null : selected.id;
        CaseImages.forgetIds();
        cases.clear();
        data.cases().forEach((id, json) -> cases.put(id, parse(id, json)));
        selected = keep != null && cases.containsKey(keep)
                ? cases.get(keep) : cases.values().stream().findFirst().orElse(null);
        selectedItem = -1;
        // An empty message leaves the previous message on screen.
        if (!data.message().isEmpty()) {
            message = data.message();
            messageError = data.message().startsWith("Ошибка");
        }
    }

    /**
     * ItemStack.CODEC needs registry access, which comes from the loaded client level, so this
     * must only run while a world is open.
     */
    private static RegistryOps<JsonElement> ops() {
        return RegistryOps.create(JsonOps.INSTANCE, Minecraft.getInstance().level.registryAccess());
    }

    /**
     * A failure partway through keeps what was parsed so far, including items already added. An
     * unknown rarity name reads as COMMON, as on the server.
     */
    private static EditCase parse(String id, String json) {
        EditCase c = new EditCase();
        c.id = id;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            c.name = str(o, "name", id);
            c.image = str(o, "image", MODELS[0]);
            // With no color in the JSON the case reads as DEFAULT, while a case made with newCase
            // starts as COMMON.
            c.color = str(o, "color", "DEFAULT");
            c.price = str(o, "price", "0");
            c.currency = str(o, "currency", "coins");
            c.sort = str(o, "sort", "0");
            // A missing enabled flag reads as enabled.
            c.enabled = !o.has("enabled") || o.get("enabled").getAsBoolean();
            // Only the first two guarantee entries are read, and only their limits; a missing
            // entry reads as "0".
            JsonArray g = o.has("guarantees") ? o.getAsJsonArray("guarantees") : new JsonArray();
            c.guarantFirst = g.size() > 0 ? str(g.get(0).getAsJsonObject(), "limit", "0") : "0";
            c.guarantSecond = g.size() > 1 ? str(g.get(1).getAsJsonObject(), "limit", "0") : "0";
            if (o.has("bulkDiscounts")) {
                for (JsonElement d : o.getAsJsonArray("bulkDiscounts")) {
                    // Only discounts for counts 3 and 5 fill a field and others are skipped. An
                    // entry with no count throws, which ends the parse at that point.
                    int count = d.getAsJsonObject().get("count").getAsInt();
                    if (count == 3) c.discount3 = str(d.getAsJsonObject(), "percent", "0");
                    else if (count == 5) c.discount5 = str(d.getAsJsonObject(), "percent", "0");
                }
            }
            if (o.has("items")) {
                for (JsonElement e : o.getAsJsonArray("items")) {
                    JsonObject io = e.getAsJsonObject();
                    EditItem it = new EditItem();
                    it.stack = io.has("stack") ? io.getAsJsonObject("stack") : null;
                    it.name = str(io, "name", "");
                    it.command = str(io, "command", "");
                    it.weight = str(io, "weight", "0");
                    // The rarity is stored as the index of the enum constant and written back
                    // through values()[rarity], so the enum's order is what RARITY_NAMES and
                    // Ui.Scheme.byRarity are indexed by.
                    it.rarity = io.has("rarity") ? Math.max(0, Arrays.stream(CaseDef.Rarity.values())
                            .map(Enum::name).toList().indexOf(io.get("rarity").getAsString())) : 0;
                    // 0 means no guarantee; 1 and 2 match the "1" and "2" buttons in the item
                    // panel.
                    it.guarant = io.has("guarant") ? io.get("guarant").getAsInt() : 0;
                    c.items.add(it);
                }
            }
        } catch (Exception ignored) {
            // битая запись — кейс всё равно открывается с дефолтами
        }
        return c;
    }

    /**
     * A missing key or a JSON null gives the fallback; numbers come back as text, so a price of
     * 100 reads as "100".
     */
    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /**
     * Blank, non-numeric or too large text reads as 0: " 42 " gives 42, "" gives 0, and
     * "99999999999" overflows int and gives 0.
     */
    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The reverse of parse: numeric text goes through num, so an empty field is saved as 0.
     */
    private static String toJson(EditCase c) {
        JsonObject o = new JsonObject();
        o.addProperty("name", c.name);
        o.addProperty("image", c.image);
        o.addProperty("color", c.color);
        o.addProperty("price", num(c.price));
        o.addProperty("currency", c.currency);
        o.addProperty("sort", num(c.sort));
        o.addProperty("enabled", c.enabled);
        JsonArray g = new JsonArray();
        // Limits of 0 are left out, so a case with both limits at 0 saves an empty guarantees
        // array.
        for (String limit : new String[]{c.guarantFirst, c.guarantSecond}) {
            if (num(limit) > 0) {
                JsonObject l = new JsonObject();
                l.addProperty("limit", num(limit));
                g.add(l);
            }
        }
        o.add("guarantees", g);
        JsonArray d = new JsonArray();
        // Each pair is {count, percent}. A percent of 0 is left out and anything above 90 is
        // capped: "95" saves as 90.
        for (int[] dc : new int[][]{{3, num(c.discount3)}, {5, num(c.discount5)}}) {
            if (dc[1] > 0) {
                JsonObject b = new JsonObject();
                b.addProperty("count", dc[0]);
                b.addProperty("percent", Math.min(dc[1], 90));
                d.add(b);
            }
        }
        o.add("bulkDiscounts", d);
        JsonArray items = new JsonArray();
        for (EditItem it : c.items) {
            JsonObject io = new JsonObject();
            // A stack, command or name that is missing or blank is left out, so a command reward
            // has no stack key at all.
            if (it.stack != null) io.add("stack", it.stack);
            if (!it.command.isBlank()) io.addProperty("command", it.command);
            if (!it.name.isBlank()) io.addProperty("name", it.name);
            io.addProperty("weight", num(it.weight));
            io.addProperty("rarity", CaseDef.Rarity.values()[it.rarity].name());
            io.addProperty("guarant", it.guarant);
            items.add(io);
        }
        o.add("items", items);
        // With HTML escaping off, characters such as < or = in commands and names stay literal in
        // the saved text.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(o);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The blur is applied only inside a world; the gradient is drawn in every case.
        if (minecraft.level != null) renderBlurredBackground(partialTick);
        g.fillGradient(0, 0, width, height, 0xE6020543, 0xE6000117);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);

        Window window = minecraft.getWindow();
        float ww = window.getWidth();
        float wh = window.getHeight();
        float aspect = ww / wh;
        // On screens narrower than 16:9 the effective height shrinks. For 1920×1200 the aspect is
        // 1.6, so heff = 1200 / (1 + 0.178) ≈ 1019.
        float heff = aspect < 16f / 9 ? wh / (1 + (16f / 9 - aspect)) : wh;
        float base = (float) (heff / 1080f / window.getGuiScale());
        // For a 1920×1080 window at GUI scale 2: base = 0.5, the width term is (1920−60)/1400 ≈
        // 1.33 and the height term is (1080−60)/960 ≈ 1.06. The height wins, so scale ≈ 0.53 and
        // the canvas is centered in an ≈1807×1016 area.
        scale = base * Math.min((width / base - 60) / W, (height / base - 60) / H);
        float sw = width / scale;
        float sh = height / scale;

        List<Object> tooltips = new ArrayList<>();
        // Emptied before drawing so field() registers only the inputs that are visible this frame.
        fields.clear();

        g.pose().pushPose();
        g.pose().scale(scale, scale, 1);
        Ui ui = new Ui(g, mouseX / scale, mouseY / scale);
        // While the picker is open the editor's Ui is blocked, and the picker draws with a
        // separate Ui whose hits replace the editor's below, so only picker controls can be
        // clicked.
        ui.blocked = picker;

        float x = (sw - W) / 2, y = (sh - H) / 2;
        renderEditor(ui, g, x, y, tooltips);
        if (picker) {
            Ui top = new Ui(g, mouseX / scale, mouseY / scale);
            ui.fill(0, 0, sw, sh, 0xB20B0C24);
            renderPicker(top, g, (sw - 960) / 2, (sh - 560) / 2, tooltips);
            ui = top;
        }
        g.pose().popPose();

        // The hit list comes from whichever Ui drew last: the picker's if it is open, otherwise
        // the editor's.
        hits = ui.hits;
        Ui.lastHover = ui.hovered;

        // Тултипы рисуются уже не в холсте — на полном экране, как в обычных GUI.
        for (Object tip : tooltips) {
            if (tip instanceof ItemStack stack) {
                g.renderTooltip(font, stack, mouseX, mouseY);
            } else if (tip instanceof Component text && !text.getString().isEmpty()) {
                g.renderTooltip(font, text, mouseX, mouseY);
            }
        }
    }

    private void label(Ui ui, String text, float x, float y) {
        ui.seven(Component.literal(text), x, y, LABEL, Ui.GRAY);
    }

    /** Поле ввода: регистрируем под ключом, рисуем, и тут же отдаём клик/ввод. */
    private void field(Ui ui, String key, float x, float y, float w, Supplier<String> get,
                       Consumer<String> set, boolean numeric) {
        fields.put(key, new Field(get, set, numeric));
        // A focused field gets a white border instead of a gray one.
        boolean focus = key.equals(focused);
        ui.fill(x, y, x + w, y + FIELD_H, focus ? 0xFFFFFFFF : 0xFF3B3B3B);
        ui.fill(x + 2, y + 2, x + w - 2, y + FIELD_H - 2, 0xFF0E0E0E);
        String value = get.get();
        // The size is fitted to the value plus a caret character, so the text does not resize as
        // the caret blinks.
        float size = ui.fit(Component.literal(value + "_"), TEXT, w - 20);
        // The caret shows for 500 ms and hides for 500 ms.
        boolean caret = focus && Util.getMillis() / 500 % 2 == 0;
        ui.seven(Component.literal(value + (caret ? "_" : "")), x + 10, y + (FIELD_H - size) / 2 + 2, size, 0xFFFFFFFF);
        // A click on the field sets focus here; mouseClicked clears focus before running hits, so
        // clicking anywhere else drops it.
        ui.area(x, y, w, FIELD_H, () -> focused = key);
    }

    // ---------- редактор ----------

    private void renderEditor(Ui ui, GuiGraphics g, float x, float y, List<Object> tooltips) {
        ui.fill(x, y, x + W, y + H, Ui.BACKGROUND);
        ui.fill(x, y, x + W, y + 100, Ui.HEADER);
        ui.title("Конструктор кейсов", x + 40, y + 36, 28, 0xFFFFFFFF);
        if (!message.isEmpty()) {
            Component m = Component.literal(message);
            float ms = ui.fit(m, 22, 700);
            ui.seven(m, x + W - 120 - ui.width(m, ms), y + 40, ms, messageError ? Ui.LIGHT_RED : 0xFF75FF89);
        }
        // Close button; the icon on the next line sits centered inside it.
        ui.flat(null, x + W - 31 - 51, y + 25, 51, 50, false, this::onClose);
        ui.icon(Ui.CLOSE, x + W - 31 - 51 + 18.5f, y + 43, 14, 14, 14, 14);

        // список кейсов слева
        float ly = y + 120;
        for (EditCase c : cases.values()) {
            String text = (c.enabled ? "" : "(выкл) ") + c.name;
            // Selecting another case also clears the item selection and focus, so keys such as
            // "weight" cannot point at an item of the case before.
            ui.flat(Component.literal(text), x + 30, ly, 280, 52, c == selected, () -> {
                selected = c;
                selectedItem = -1;
                focused = null;
            }, BTN);
            ly += 62;
        }
        ui.accent("+ Новый кейс", x + 30, y + H - 80, 280, 52, this::newCase);

        EditCase c = selected;
        // With no case selected, only the list and the new-case button are drawn.
        if (c == null) {
            ui.seven(Component.literal("Создай первый кейс"), x + 350, y + 140, 24, Ui.GRAY);
            return;
        }

        float rx = x + 340;
        label(ui, "Файл (a-z, 0-9, _)", rx, y + 115);
        if (c.isNew) {
            // The setter lowercases and strips everything but a-z, 0-9 and _: "My-Case 2" becomes
            // "mycase2". renameAware moves the case to its new map key.
            field(ui, "id", rx, y + 142, 200, () -> c.id,
                    v -> c.id = v.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", ""), false);
        } else {
            ui.seven(Component.literal(c.id), rx, y + 158, TEXT, 0xFFFFFFFF);
        }
        label(ui, "Название", rx + 220, y + 115);
        field(ui, "name", rx + 220, y + 142, 300, () -> c.name, v -> c.name = v, false);
        // Only "deluxe" counts as deluxe, and any other currency shows as coins; the toggle below
        // switches between "coins" and "deluxe".
        boolean deluxe = "deluxe".equals(c.currency);
        label(ui, deluxe ? "Цена, делюксов" : "Цена, монет", rx + 540, y + 115);
        field(ui, "price", rx + 540, y + 142, 150, () -> c.price, v -> c.price = v, true);
        label(ui, "Порядок", rx + 710, y + 115);
        field(ui, "sort", rx + 710, y + 142, 110, () -> c.sort, v -> c.sort = v, true);
        ui.flat(Component.literal(c.enabled ? "Включён" : "Выключен"), rx + 840, y + 142, 190, 52, c.enabled,
                () -> c.enabled = !c.enabled, BTN);

        // модель кейса
        label(ui, "Модель кейса", rx, y + 215);
        ui.fill(rx + 54, y + 242, rx + 214, y + 402, Ui.HEADER);
        // An uploaded image shows the local bytes picked in this session when there are any;
        // otherwise it falls back to CaseImages.draw for this id.
        if ("upload".equals(c.image)) {
            if (c.upload == null || !CaseImages.drawLocal(ui, c.id, rx + 64, y + 252, 140))
                CaseImages.draw(ui, c.id, "", rx + 64, y + 252, 140);
        } else {
            CaseModel.render(g, c.image, rx + 54, y + 242, 160, 90);
        }
        // From "upload", which is not in MODELS, cycle treats the index as 0, so ">" gives
        // MODELS[1] and "<" gives the last model.
        ui.flat(Component.literal("<"), rx, y + 300, 44, 44, false, () -> c.image = cycle(MODELS, c.image, -1), 24);
        ui.flat(Component.literal(">"), rx + 224, y + 300, 44, 44, false, () -> c.image = cycle(MODELS, c.image, 1), 24);

        // цвет карточки
        float cx = rx + 300;
        label(ui, "Цвет карточки", cx, y + 215);
        // The stored color is uppercased before lookup, so a lowercase value from the JSON still
        // cycles from its own position.
        String[] colors = {"DEFAULT", "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY"};
        ui.flat(Component.literal("<"), cx, y + 242, 44, 52, false,
                () -> c.color = cycle(colors, c.color.toUpperCase(Locale.ROOT), -1), 24);
        Ui.Scheme scheme = Ui.Scheme.byName(c.color);
        ui.gradient(cx + 54, y + 242, cx + 314, y + 288, Ui.BACKGROUND, scheme.gradient | 0xFF000000);
        ui.fill(cx + 54, y + 288, cx + 314, y + 294, scheme.underline);
        ui.seven(Component.literal(scheme.name()), cx + 66, y + 256, TEXT, 0xFFFFFFFF);
        ui.flat(Component.literal(">"), cx + 324, y + 242, 44, 52, false,
                () -> c.color = cycle(colors, c.color.toUpperCase(Locale.ROOT), 1), 24);

        // гарантии
        label(ui, "Гарант 1 (красный)", cx, y + 318);
        field(ui, "g1", cx, y + 345, 180, () -> c.guarantFirst, v -> c.guarantFirst = v, true);
        label(ui, "Гарант 2 (золотой)", cx + 200, y + 318);
        field(ui, "g2", cx + 200, y + 345, 180, () -> c.guarantSecond, v -> c.guarantSecond = v, true);

        // скидки и кнопки справа
        float dx = rx + 700;
        label(ui, "Скидка x3, %", dx, y + 215);
        field(ui, "d3", dx, y + 242, 150, () -> c.discount3, v -> c.discount3 = v, true);
        label(ui, "Скидка x5, %", dx + 170, y + 215);
        field(ui, "d5", dx + 170, y + 242, 150, () -> c.discount5, v -> c.discount5 = v, true);
        label(ui, "Валюта", dx, y + 318);
        ui.flat(Component.literal(deluxe ? "Делюксы" : "Монеты"), dx, y + 345, 150, 52, deluxe,
                () -> c.currency = deluxe ? "coins" : "deluxe", BTN);
        ui.flat(Component.literal("Загрузить картинку"), dx + 170, y + 345, 150, 52, "upload".equals(c.image),
                () -> pickImage(c), BTN);

        // состав
        renderItems(ui, g, rx, y + 450, tooltips);
        renderItemPanel(ui, rx, y + 750);

        // нижняя кнопка-полоска
        float by = y + H - 80;
        // Opens the inventory overlay; items picked there are added to the selected case.
        ui.flat(Component.literal("+ Из инвентаря"), rx, by, 250, 52, false, () -> picker = true, BTN);
        // A command reward starts with a sample name and command that use the {player}
        // placeholder, and it is selected at once so its panel opens.
        ui.flat(Component.literal("+ Награда-команда"), rx + 265, by, 290, 52, false, () -> {
            EditItem it = new EditItem();
            it.name = "100 монет";
            it.command = "money give {player} 100 Награда кейса";
            c.items.add(it);
            selectedItem = c.items.size() - 1;
        }, BTN);
        // A new, unsaved case is only removed locally. A saved case is sent as a SaveCase with
        // empty JSON and no image bytes, and nothing is removed here; the list changes when the
        // server's reply comes through onData.
        ui.flat(Component.literal("Удалить кейс"), rx + 570, by, 200, 52, false, () -> {
            if (c.isNew) {
                cases.values().remove(c);
                selected = cases.values().stream().findFirst().orElse(null);
            } else {
                PacketDistributor.sendToServer(new Net.SaveCase(c.id, "", new byte[0]));
            }
        }, BTN);
        // Focus is cleared first. Image bytes are sent only when the image is "upload" and bytes
        // were picked; otherwise an empty array is sent.
        ui.accent("Сохранить", x + W - 30 - 230, by, 230, 52, () -> {
            focused = null;
            PacketDistributor.sendToServer(
                    new Net.SaveCase(c.id, toJson(c), "upload".equals(c.image) && c.upload != null ? c.upload : new byte[0]));
        });
    }

    private void renderItems(Ui ui, GuiGraphics g, float x, float y, List<Object> tooltips) {
        EditCase c = selected;
        // Negative weights count as 0 toward the total that the percentages below are based on.
        int total = c.items.stream().mapToInt(item -> Math.max(0, num(item.weight))).sum();
        label(ui, "Состав (" + c.items.size() + "): клик — настроить предмет", x, y - 30);

        float viewW = 1020, viewH = 280, step = 128, rowH = 152;
        int cols = 7;
        // Rows are the item count divided by 7, rounded up: 15 items make 3 rows, or 456 units, so
        // with a 280-unit view the scroll ranges from 0 to 176.
        float contentH = ((c.items.size() + cols - 1) / cols) * rowH;
        itemsScroll = Math.max(0, Math.min(itemsScroll, Math.max(0, contentH - viewH)));

        // The scissor takes GUI coordinates, which the pose scale does not affect, so the canvas
        // rectangle is multiplied by scale here.
        g.enableScissor((int) (x * scale), (int) (y * scale), (int) Math.ceil((x + viewW) * scale), (int) Math.ceil((y + viewH) * scale));
        int before = ui.hits.size();
        for (int i = 0; i < c.items.size(); i++) {
            EditItem it = c.items.get(i);
            // Columns are 140 units apart (128 plus a 12 gap) and rows 152 apart, shifted up by
            // the scroll offset.
            float ix = x + (i % cols) * (step + 12), iy = y + (i / cols) * rowH - itemsScroll;
            List<Object> tips = new ArrayList<>();
            g.pose().pushPose();
            g.pose().translate(ix, iy, 0);
            g.pose().scale(0.8f, 0.8f, 1);
            // The mouse is mapped into the cell's local space, undoing the translate and the 0.8
            // scale, so hover checks inside cell() line up.
            Ui cell = new Ui(g, (ui.mx - ix) / 0.8, (ui.my - iy) / 0.8);
            cell.blocked = ui.blocked;
            // The caption is the name; the command is shown only when there is neither a name nor
            // a stack.
            cell.cell(0, 0, it.stack(), it.name.isEmpty() && it.stack().isEmpty() ? it.command : it.name, it.rarity, tips);
            g.pose().popPose();
            if (i == selectedItem) ui.outline(ix, iy, 120, 120, 3, 0xFFFFFFFF);
            int weight = num(it.weight);
            // Weight and share of the total: weights 100 and 300 show 25.0% and 75.0%. A total of
            // 0 shows 0.0%.
            ui.seven(Component.literal(String.format(Locale.ROOT, "%d · %.1f%%", weight, total == 0 ? 0 : 100.0 * weight / total)),
                    ix, iy + 126, 18, 0xFFDDDDDD);
            int index = i;
            ui.area(ix, iy, 120, 120, () -> { selectedItem = index; focused = null; });
            // Tooltips are kept only while the mouse is vertically inside the visible grid, so
            // clipped cells show none.
            if (ui.my >= y && ui.my < y + viewH) tooltips.addAll(tips);
        }
        g.disableScissor();
        // Hits added by the grid whose vertical center lies outside the viewport are removed, so
        // cells scrolled out of view cannot be clicked.
        ui.hits.subList(before, ui.hits.size()).removeIf(h -> h.y() + h.h() / 2 < y || h.y() + h.h() / 2 > y + viewH);
        ui.scrollBar(x + viewW + 4, y, 10, viewH, viewH, contentH, itemsScroll);
    }

    private void renderItemPanel(Ui ui, float x, float y) {
        ui.fill(x, y, x + 1030, y + 110, Ui.HEADER);
        EditCase c = selected;
        // An index out of range, such as after items were removed, shows the hint instead of the
        // panel.
        if (selectedItem < 0 || selectedItem >= c.items.size()) {
            ui.seven(Component.literal("Выбери предмет в составе, чтобы задать вес, редкость и гарант"), x + 20, y + 44, TEXT, Ui.GRAY);
            return;
        }
        EditItem it = c.items.get(selectedItem);
        float fy = y + 44;
        label(ui, "Вес", x + 14, y + 12);
        field(ui, "weight", x + 14, fy, 120, () -> it.weight, v -> it.weight = v, true);
        label(ui, "Редкость: " + RARITY_NAMES[it.rarity], x + 150, y + 12);
        for (int r = 0; r < 5; r++) {
            int rr = r;
            float bx = x + 150 + r * 54;
            ui.flat(null, bx, fy, 48, 52, it.rarity == r, () -> it.rarity = rr);
            // Each rarity button shows a swatch in that rarity's underline color.
            ui.fill(bx + 10, fy + 12, bx + 38, fy + 40, Ui.Scheme.byRarity(r).underline);
        }
        label(ui, "Гарант", x + 430, y + 12);
        String[] guarantLabels = {"—", "1", "2"};
        for (int k = 0; k < 3; k++) {
            int kk = k;
            ui.flat(Component.literal(guarantLabels[k]), x + 430 + k * 54, fy, 48, 52, it.guarant == k, () -> it.guarant = kk, 22);
        }
        label(ui, "Подпись", x + 600, y + 12);
        field(ui, "iname", x + 600, fy, 170, () -> it.name, v -> it.name = v, false);
        label(ui, "Команда ({player})", x + 785, y + 12);
        field(ui, "icmd", x + 785, fy, 180, () -> it.command, v -> it.command = v, false);
        ui.flat(Component.literal("X"), x + 975, fy, 48, 52, false, () -> {
            // The item is removed by index and the selection reset, so the panel closes.
            c.items.remove(selectedItem);
            selectedItem = -1;
        }, 22);
    }

    // ---------- выбор предмета из инвентаря ----------

    private void renderPicker(Ui ui, GuiGraphics g, float x, float y, List<Object> tooltips) {
        ui.fill(x, y, x + 960, y + 560, 0xFF3B3B3B);
        ui.fill(x + 4, y + 4, x + 956, y + 556, Ui.BACKGROUND);
        ui.title("Выбери предмет", x + (960 - ui.titleWidth("Выбери предмет", 25)) / 2, y + 29, 25, 0xFFFFFFFF);
        Inventory inv = minecraft.player.getInventory();
        // Slots 0–8 (the hotbar) go in row 3 with an extra 14-unit gap, and slots 9–35 fill rows
        // 0–2: slot 9 goes to row 0, slot 35 to row 2, slot 4 to row 3 column 4.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inv.getItem(i);
            int col = i % 9, row = i < 9 ? 3 : i / 9 - 1;
            float sx = x + 50 + col * 98, sy = y + 90 + row * 98 + (i < 9 ? 14 : 0);
            ui.fill(sx, sy, sx + 90, sy + 90, ui.hover(sx, sy, 90, 90) ? 0xFF474747 : Ui.HEADER);
            if (stack.isEmpty()) continue;
            g.pose().pushPose();
            g.pose().translate(sx + 13, sy + 13, 0);
            // At scale 4 a 16-pixel item covers 64 units, and the offset of 13 centers it in the
            // 90-unit slot: (90 − 64) / 2 = 13.
            g.pose().scale(4, 4, 1);
            g.renderItem(stack, 0, 0);
            g.renderItemDecorations(font, stack, 0, 0);
            g.pose().popPose();
            if (ui.hover(sx, sy, 90, 90)) tooltips.add(stack);
            ui.area(sx, sy, 90, 90, () -> {
                EditItem it = new EditItem();
                // A copy of the stack is encoded to JSON with the registry ops; getOrThrow throws
                // if encoding fails. The picker can only be opened with a case selected, so
                // selected is not null here.
                it.stack = ItemStack.CODEC.encodeStart(ops(), stack.copy()).getOrThrow().getAsJsonObject();
                selected.items.add(it);
                selectedItem = selected.items.size() - 1;
                picker = false;
            });
        }
        ui.flat(Component.literal("Отмена"), x + 370, y + 486, 220, 52, false, () -> picker = false, BTN);
    }

    // ---------- загрузка картинки ----------

    private void pickImage(EditCase c) {
        // The file dialog blocks, so it runs on a background thread; all screen state is changed
        // later on the client thread through minecraft.execute.
        Util.backgroundExecutor().execute(() -> {
            String path;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The filter strings live in the MemoryStack frame and are valid only inside this
                // try block, which is why the dialog call sits inside it.
                PointerBuffer filters = stack.mallocPointer(3);
                filters.put(stack.UTF8("*.png")).put(stack.UTF8("*.jpg")).put(stack.UTF8("*.jpeg")).flip();
                path = TinyFileDialogs.tinyfd_openFileDialog("Картинка кейса", null, filters, "Картинки (PNG, JPG)", false);
            }
            // A cancelled dialog returns null and nothing changes.
            if (path == null) return;
            try {
                BufferedImage src = ImageIO.read(new File(path));
                if (src == null) throw new IllegalArgumentException("не картинка");
                int size = 256;
                // The image is scaled down to fit 256 units and never scaled up: 1024×512 gives k
                // = 0.25, so 256×128 is drawn 64 down; 100×50 keeps k = 1 and is drawn at (78,
                // 103).
                float k = Math.min(1f, (float) size / Math.max(src.getWidth(), src.getHeight()));
                // The floor of 1 keeps a very thin image from shrinking to zero width or height.
                int w = Math.max(1, Math.round(src.getWidth() * k)), h = Math.max(1, Math.round(src.getHeight() * k));
                // The canvas is always 256×256 ARGB, so the area around the centered image stays
                // transparent.
                BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gr = out.createGraphics();
                gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                gr.drawImage(src, (size - w) / 2, (size - h) / 2, w, h, null);
                gr.dispose();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(out, "png", bytes);
                byte[] png = bytes.toByteArray();
                // The captured case c is updated even if another case was selected while the
                // dialog was open.
                minecraft.execute(() -> {
                    c.upload = png;
                    c.image = "upload";
                    CaseImages.setLocal(c.id, png);
                    message = "Картинка выбрана — нажми «Сохранить»";
                    messageError = false;
                });
            } catch (Exception e) {
                minecraft.execute(() -> {
                    message = "Ошибка: картинка не читается";
                    messageError = true;
                });
            }
        });
    }

    /**
     * floorMod wraps in both directions; an unknown current value is treated as index 0, so with 6
     * values and dir −1 the result is the last one.
     */
    private static String cycle(String[] values, String current, int dir) {
        int i = Arrays.asList(values).indexOf(current);
        return values[Math.floorMod((i < 0 ? 0 : i) + dir, values.length)];
    }

    /**
     * Takes the first free case_n in the client map: with case_1 and case_2 taken, the new id is
     * case_3.
     */
    private void newCase() {
        EditCase c = new EditCase();
        int n = 1;
        while (cases.containsKey("case_" + n)) n++;
        c.id = "case_" + n;
        c.isNew = true;
        cases.put(c.id, c);
        selected = c;
        selectedItem = -1;
    }

    // ---------- ввод ----------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons are not consumed.
        if (button != 0) return false;
        double mx = mouseX / scale, my = mouseY / scale;
        String before = focused;
        // Focus is cleared before hit testing, so a click on a field's area sets it again and any
        // other click leaves it cleared.
        focused = null;
        // Testing from the end means the control drawn last, on top, wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).contains(mx, my)) {
                hits.get(i).action().run();
                return true;
            }
        }
        // A click that hits nothing closes the picker.
        if (picker) picker = false;
        // A click that only removed focus still counts as handled.
        return before != null || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Scrolls the grid wherever the cursor is, 60 units per notch; the value is clamped on the
        // next render.
        itemsScroll -= (float) dy * 60;
        return true;
    }

    @Override
    public boolean charTyped(char ch, int mods) {
        Field f = focused == null ? null : fields.get(focused);
        // Only printable characters go through; numeric fields take digits only, so a minus sign
        // cannot be typed.
        if (f != null && ch >= 0x20 && (!f.numeric || Character.isDigit(ch))) {
            renameAware(f, f.get.get() + ch);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        Field f = focused == null ? null : fields.get(focused);
        if (f != null) {
            if (key == 259) { // Backspace
                String v = f.get.get();
                // Backspace on an empty value leaves it empty.
                renameAware(f, v.isEmpty() ? v : v.substring(0, v.length() - 1));
                return true;
            }
            if (key == 86 && Screen.hasControlDown()) { // Ctrl+V
                // Line breaks are stripped, and numeric fields keep digits only: "1 500\n" pastes
                // as "1500".
                String paste = minecraft.keyboardHandler.getClipboard().replaceAll("[\\r\\n]", "");
                renameAware(f, f.get.get() + (f.numeric ? paste.replaceAll("\\D", "") : paste));
                return true;
            }
            if (key == 257 || key == 258 || key == 256) { // Enter, Tab, Esc — снять фокус
                focused = null;
                return true;
            }
            // Every other key is consumed while a field has focus, so it does not reach the base
            // Screen handling.
            return true; // поглощаем всё остальное
        }
        // With no focused field, Escape closes the picker first instead of the screen.
        if (key == 256 && picker) {
            picker = false;
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void renameAware(Field f, String value) {
        EditCase c = selected;
        String oldId = c == null ? null : c.id;
        // Every value set by typing or pasting is capped at 200 characters.
        f.set.accept(value.length() > 200 ? value.substring(0, 200) : value);
        // Only a new case's id can change. The map is rebuilt so the case stays in the same list
        // position under its new key. While the id is one another case holds, the case keeps its
        // old key.
        if (c != null && c.isNew && oldId != null && !oldId.equals(c.id) && !cases.containsKey(c.id)) {
            // переименование нового кейса: переложить под новый ключ, порядок сохранить
            Map<String, EditCase> copy = new LinkedHashMap<>();
            // The case is matched by identity, not by key, so this still finds it when its key has
            // fallen behind its id after a clash with another case.
            cases.forEach((k, v) -> copy.put(v == c ? c.id : k, v));
            cases.clear();
            cases.putAll(copy);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the editor is open.
        return false;
    }
}
