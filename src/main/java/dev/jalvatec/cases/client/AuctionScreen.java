/*
 * Client-side auction house screen. Every frame it draws a 1080-high logical layout scaled by s,
 * and records the click areas it draws in a fresh Ui; mouseClicked then runs the newest area under
 * the cursor from that last frame. onConfig stores the tax table and unit prices and can open the
 * screen. request() sends a Query tagged with a rising requestId, and onPage accepts only the
 * reply carrying the current id. Text search is resolved on the client into item ids, intersected
 * with the server's knownIds, and sent as a filter. Listing goes PickModal, then SellModal, then a
 * Sell packet; LotModal sends Action packets; onResult closes or unlocks the open modal.
 */
package dev.jalvatec.cases.client;

import com.mojang.blaze3d.platform.Window;

import dev.jalvatec.cases.AuctionNet;
import dev.jalvatec.cases.JalvatecCases;
import dev.jalvatec.core.client.NotificationToast;
import dev.jalvatec.core.notify.Notification;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The auction house: header nav, search row, category list, listing grid,
 * pagination, history table and the sell/lot modals.
 */
public class AuctionScreen extends Screen {

    // --- data ---------------------------------------------------------------

    private static ResourceLocation tex(String name) {
        // Builds the id of a PNG under textures/gui/auction, so tex("query/search") points at
        // textures/gui/auction/query/search.png; render paths call it anew for each icon they
        // draw.
        return JalvatecCases.id("textures/gui/auction/" + name + ".png");
    }

    /**
     * Inventory backdrop for PickModal, drawn at 704x360 from a 352x180 texture, so every texel
     * shows at twice its size.
     */
    private static final ResourceLocation INVENTORY = tex("inventory");

    /**
     * TABS and TAB_ICONS are parallel by index; request() turns tab index 1 and 2 into the two
     * boolean flags of the query, and index 2 also switches rendering to the history table.
     */
    private static final String[] TABS = {"Аукцион", "Мои лоты", "История сделок"};
    private static final String[] TAB_ICONS = {"auction_icon", "my_lots_icon", "auction_history_icon"};
    /**
     * The category index is sent as is in each query; CATEGORY_ICONS must keep the same order and
     * length as CATEGORIES.
     */
    private static final String[] CATEGORIES = {"Все лоты", "Предметы", "Блоки", "Снаряжение"};
    private static final String[] CATEGORY_ICONS = {"all_lots_icon", "items_lots_icon", "blocks_lots_icon", "equipment_lots_icon"};
    /**
     * Sort index 0 and 1 sort by price, 2 and 3 by time; even indices are descending, which
     * renderSearchRow shows as a down arrow.
     */
    private static final String[] SORTS = {"Цена (По убыванию)", "Цена (По возрастанию)", "Время (По убыванию)", "Время (По возрастанию)"};
    /**
     * The selected period index is the duration sent in the Sell packet and the index read from
     * taxes, so both must hold the same number of entries.
     */
    private static final String[] PERIODS = {"4 часа", "12 часов", "1 день", "2 дня"};

    /**
     * Formats a history entry's sale time, given in epoch milliseconds, in the player's local
     * zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm  dd.MM.yyyy").withZone(ZoneId.systemDefault());

    /** Width of the content area on the logical canvas. */
    private static final float CW = 1800f;

    // --- received -----------------------------------------------------------

    /** Tax per rental period. */
    static List<Integer> taxes = List.of(0, 0, 0, 0);
    /** Unit price per item id; absent means the item cannot be listed. */
    static Map<String, Integer> prices = Map.of();

    /**
     * Built on the first search and then kept in a static field, so it outlives the screen; maps
     * each item id string to the lowercase tokens of its names.
     */
    private static Map<String, String[]> searchIndex;

    // --- state --------------------------------------------------------------

    private int tab, category;
    /**
     * Cycles 0 to 3 through SORTS with each click on the sort button.
     */
    private int sort;
    /**
     * Pages are 1-based; onPage keeps maxPage at least 1, so pagination always has a page to show.
     */
    private int page = 1, maxPage = 1;
    /**
     * Tag of the newest query; onPage drops any reply whose tag differs.
     */
    private int requestId;
    /**
     * While true, the grid or table shows the waiting message in place of the empty-result
     * message.
     */
    private boolean loading = true;
    /**
     * Null means no search filter; otherwise the item ids matched by the last search, which
     * request() narrows to the ids the server reported.
     */
    private Set<String> matches;
    /**
     * Item ids from the last page reply; a search can only filter by ids in this list.
     */
    private List<String> knownIds = List.of();
    private List<AuctionNet.ListingView> listings = List.of();
    private List<AuctionNet.LogView> logs = List.of();
    /**
     * Local clock time of the last reply; secondsLeft subtracts the time since then so the
     * countdowns keep running between replies.
     */
    private long receivedAt = Util.getMillis();

    /**
     * Search box: at most 36 characters of any kind, with nothing run on blur.
     */
    private final Field search = new Field(36, false, null);
    /**
     * Field that receives typed characters and key edits; null when no field has focus.
     */
    private Field focused;
    /**
     * Dialog drawn over the screen; while set, only its click areas are collected, and Escape or a
     * click outside it closes it.
     */
    private Modal modal;

    /**
     * Click areas of the last frame, in drawing order; mouseClicked reads them in reverse.
     */
    private List<Ui.Hit> hits = List.of();
    /**
     * Id of the button pressed last; shown pressed while the cursor stays on it, until the mouse
     * button is released.
     */
    private String pressed;
    /**
     * Scale from logical canvas units to GUI units, recomputed every frame; mouse input is divided
     * by it.
     */
    private float s = 1f;

    // --- server -------------------------------------------------------------

    public AuctionScreen() {
        // The title is fixed; the first query goes out from the constructor, before the screen is
        // shown, so the waiting message appears at once.
        super(Component.literal("Аукцион"));
        request();
    }

    /**
     * Tax and price tables are stored in static fields, so later screens and every SellModal read
     * the latest ones; the open flag replaces the current screen with a new auction screen, which
     * sends its own query.
     */
    public static void onConfig(AuctionNet.Config p) {
        taxes = p.taxes();
        prices = p.prices();
        if (p.open()) Minecraft.getInstance().setScreen(new AuctionScreen());
    }

    public static void onPage(AuctionNet.PageData p) {
        // A reply counts only while an auction screen is open and its id matches; if the player
        // changed tabs after query 4 went out, query 5 is current and the late answer to 4 is
        // dropped.
        if (!(Minecraft.getInstance().screen instanceof AuctionScreen a) || p.requestId() != a.requestId) return;
        a.page = p.page();
        // A server page count of 0 becomes 1, so page 1 shows with both next buttons disabled.
        a.maxPage = Math.max(1, p.maxPage());
        a.listings = p.listings();
        a.logs = p.logs();
        a.knownIds = p.knownIds();
        // The reply's secondsLeft values are measured from this moment.
        a.receivedAt = Util.getMillis();
        a.loading = false;
    }

    /**
     * Reply to a buy, remove, relist or sell packet; it only acts while an auction screen is open.
     */
    public static void onResult(AuctionNet.Result p) {
        if (!(Minecraft.getInstance().screen instanceof AuctionScreen a)) return;
        a.toast(p.message(), p.ok());
        if (p.ok()) {
            // Only a result with action code 0 plays the success sound; any ok result still closes
            // the modal and refreshes the page.
            if (p.action() == 0) Ui.play(Ui.SUCCESS, 2);
            a.modal = null;
            a.request();
        } else if (a.modal != null) {
            // On failure the modal stays open and its buttons unlock, so the player can change
            // input and try again.
            a.modal.pending = false;
        }
    }

    /**
     * Lists are cleared first, so old cards do not show while the new query is waiting.
     */
    private void request() {
        loading = true;
        listings = List.of();
        logs = List.of();
        // The id wraps to 1 instead of overflowing, so it stays positive and keeps changing with
        // every query, even one answered at once below, so no older reply overwrites it.
        requestId = requestId == Integer.MAX_VALUE ? 1 : requestId + 1;

        // An empty filter list in the query means no item filter.
        List<String> filter = List.of();
        if (matches != null) {
            // Keeps the order of knownIds and sends at most 1000 ids. If the search matched
            // nothing the server knows, no packet is sent and the empty-result message shows on
            // page 1 of 1.
            filter = knownIds.stream().filter(matches::contains).limit(1000).toList();
            if (filter.isEmpty()) {
                loading = false;
                maxPage = 1;
                page = 1;
                return;
            }
        }
        // Tab 1 sets the first flag and tab 2 the second; tab 0 sends both as false.
        PacketDistributor.sendToServer(new AuctionNet.Query(
                category, page, filter, sort, tab == 1, tab == 2, requestId));
    }

    /**
     * Only a move into or out of the history tab resets category, search and page; going from tab
     * 0 to tab 1 keeps, for example, page 3 and the current search.
     */
    private void selectTab(int index) {
        if (index == tab) return;
        if (index == 2 || tab == 2) {
            category = 0;
            matches = null;
            search.text = "";
            page = 1;
        }
        tab = index;
        request();
    }

    // --- search -------------------------------------------------------------

    private void doSearch() {
        // A blank or all-space query clears the filter and reloads from page 1.
        String query = search.text.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            page = 1;
            matches = null;
            request();
            return;
        }
        // Splitting on whitespace turns "dia sw" into two words, and each word must match some
        // token of an item.
        Set<String> found = find(query.split("\\s+"));
        // With no match, the previous filter, page and listings stay as they were and only a toast
        // is shown.
        if (found.isEmpty()) {
            toast("По вашему запросу ничего не нашлось!", false);
            return;
        }
        page = 1;
        matches = found;
        request();
    }

    /** Every registered item whose translated or path name starts with each word. */
    private static Set<String> find(String[] words) {
        // The index uses names in the language active at the first search; later calls reuse it as
        // built.
        if (searchIndex == null) {
            searchIndex = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
                // Joins the translated name with the registry path, so an item with path
                // diamond_sword also gets the tokens "diamond" and "sword" from the split on
                // spaces and underscores.
                String name = I18n.get(item.getDescriptionId()) + " " + key.getPath();
                searchIndex.put(key.toString(), name.toLowerCase(Locale.ROOT).split("[\\s_]+"));
            }
        }
        Set<String> out = new HashSet<>();
        // Words are ANDed: for words "dia" and "sw", an item is added only if one token starts
        // with "dia" and one token starts with "sw".
        searchIndex.forEach((id, tokens) -> {
            for (String word : words) {
                boolean hit = false;
                for (String token : tokens) {
                    if (token.startsWith(word)) {
                        hit = true;
                        break;
                    }
                }
                // This return leaves the lambda only for the current entry, so it skips that item
                // and moves on to the next one.
                if (!hit) return;
            }
            out.add(id);
        });
        return out;
    }

    private void toast(String message, boolean ok) {
        // Null or empty server messages produce no toast.
        if (message == null || message.isEmpty()) return;
        NotificationToast.show(ok ? Notification.Kind.SUCCESS : Notification.Kind.ERROR, Component.literal(message));
    }

    static Component five(String text, boolean bold) {
        // Upper-cases the text and sets the Five font, the bold or the regular variant from Ui.
        return Component.literal(text.toUpperCase(Locale.ROOT))
                .withStyle(s -> s.withFont(bold ? Ui.FIVE_BOLD : Ui.FIVE));
    }

    private static String money(long v) {
        // Groups thousands with spaces instead of commas: 1234567 becomes "1 234 567".
        return String.format(Locale.ROOT, "%,d", v).replace(',', ' ');
    }

    static String timeShort(long sec) {
        // A negative value means the lot has run out, so the expired text shows instead of a
        // duration.
        if (sec < 0) return "Лот истек";
        StringBuilder out = new StringBuilder();
        // Seconds are dropped: 90061 gives d = 1, h = 3661 / 3600 = 1, m = 61 / 60 = 1, which
        // prints "1д. 1ч. 1м."; 30 seconds has no parts and prints "<1м.".
        long d = sec / 86_400, h = sec % 86_400 / 3_600, m = sec % 3_600 / 60;
        List<String> parts = new ArrayList<>();
        if (d > 0) parts.add(d + "д.");
        if (h > 0) parts.add(h + "ч.");
        if (m > 0) parts.add(m + "м.");
        if (parts.isEmpty()) return "<1м.";
        for (String p : parts) {
            if (out.length() > 0) out.append(' ');
            out.append(p);
        }
        return out.toString();
    }

    /** Card colours keyed to how much time is left: red, orange, green. */
    private static int[] timeScheme(long left) {
        // Up to 30 minutes is red and up to 2 hours is orange. The array holds top bevel, inner
        // bevel, lip, face and text colour, in the order renderCard and LotModal read them.
        if (left <= 1800) return new int[]{0xFFA71E21, 0xFF6D1313, 0xFF490F0F, 0xFF2A0606, 0xFFFF3535};
        if (left <= 7200) return new int[]{0xFF9A6310, 0xFF78450C, 0xFF512909, 0xFF2B1302, 0xFFFFB031};
        return new int[]{0xFF1C7A27, 0xFF0D5837, 0xFF083023, 0xFF031F13, 0xFF00E357};
    }

    private long secondsLeft(AuctionNet.ListingView l) {
        // Whole seconds since the reply are subtracted, so the value goes negative once a lot runs
        // out on screen.
        return l.secondsLeft() - (Util.getMillis() - receivedAt) / 1000;
    }

    static Integer unitPrice(ItemStack stack) {
        // Looks up the item's registry id in the price table; null means the item cannot be
        // listed.
        return prices.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    static boolean allowed(ItemStack stack) {
        // A stack can be listed only if it is not empty, has a unit price and has no custom name.
        return !stack.isEmpty() && unitPrice(stack) != null && !stack.has(DataComponents.CUSTOM_NAME);
    }

    static int tax(int duration, int unit) {
        // The first period is free for items whose unit price is under 100; for example a unit
        // price of 50 costs 0 for period 0, and 150 costs taxes.get(0). The duration must be a
        // valid index into taxes.
        return duration == 0 && unit < 100 ? 0 : taxes.get(duration);
    }

    // --- widgets ------------------------------------------------------------

    /** Text in the Five font at {@code size}. */
    private static void txt(Ui ui, String text, boolean bold, float x, float y, float size, int color, int shadow, float shadowY) {
        ui.text(five(text, bold), x, y, size, color, shadow, 0, shadowY);
    }

    private static float w(Ui ui, String text, boolean bold, float size) {
        // Measures text in the same upper-cased Five font that txt draws.
        return ui.width(five(text, bold), size);
    }

    private static void centered(Ui ui, String text, boolean bold, float cx, float y, float size, float maxW, int color, int shadow, float shadowY) {
        // fit returns a size at or below size that fits maxW. Shifting y by half the shrink keeps
        // the text centred on the line: 26 shrunk to 20 moves it down 3.
        float fit = ui.fit(five(text, bold), size, maxW);
        txt(ui, text, bold, cx - w(ui, text, bold, fit) / 2f, y + (size - fit) / 2f, fit, color, shadow, shadowY);
    }

    /** Inset panel: a dark frame, a bottom lip and a bevelled face. */
    private static void lip(Ui ui, float x, float y, float w, float h, int lipColor, int topA, int topB, int face, float lip) {
        // Each fill covers part of the one before: a black frame 4 thick, the lip colour, then
        // bevel A. Bevel B is inset 8 at the top and left, so A shows as a highlight there, and
        // the face is inset 8 all round. Subtracting lip from each bottom edge leaves the lip
        // colour showing below.
        float d = 4f;
        ui.fill(x, y, x + w, y + h, 0xFF000000);
        ui.fill(x + d, y + d, x + w - d, y + h - d, lipColor);
        ui.fill(x + d, y + d, x + w - d, y + h - d - lip, topA);
        ui.fill(x + 2 * d, y + 2 * d, x + w - d, y + h - d - lip, topB);
        ui.fill(x + 2 * d, y + 2 * d, x + w - 2 * d, y + h - 2 * d - lip, face);
    }

    private static void shadowIcon(Ui ui, ResourceLocation id, float x, float y, float size, int tex) {
        // Draws a dark copy 2 units lower, then the icon at full colour on top; colour is reset to
        // white so later draws are not tinted.
        ui.g.setColor(0.16078432f, 0.16078432f, 0.16078432f, 1);
        ui.icon(id, x, y + 2, size, size, tex, tex);
        ui.g.setColor(1, 1, 1, 1);
        ui.icon(id, x, y, size, size, tex, tex);
    }

    /** An item at any size, with its count drawn on top. */
    private static void item(Ui ui, ItemStack stack, float x, float y, float size, boolean count) {
        // Items render 16 units tall, so scaling by size / 16 makes them size units tall.
        ui.g.pose().pushPose();
        ui.g.pose().translate(x, y, 0);
        ui.g.pose().scale(size / 16f, size / 16f, 1);
        ui.g.renderItem(stack, 0, 0);
        ui.g.pose().popPose();
        if (count && stack.getCount() > 1) {
            // The count layout is designed for a 128-unit item and scaled by k: text size 36, set
            // 30 units in from the right edge, or 45 for counts of two or more digits.
            float k = size / 128f;
            ui.g.pose().pushPose();
            // Raised in z so the count draws over the item model.
            ui.g.pose().translate(0, 0, 200);
            txt(ui, String.valueOf(stack.getCount()), false,
                    x + size - (stack.getCount() >= 10 ? 45 : 30) * k, y + size - 30 * k, 36 * k, 0xFFFFFFFF, 0xFF000000, 1);
            ui.g.pose().popPose();
        }
    }

    private void head(Ui ui, UUID id, float x, float y, float size) {
        // Online players use their skin from the connection; anyone else, or a screen without a
        // connection, gets the default skin for the UUID.
        PlayerInfo info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(id);
        ui.fill(x - 3, y - 3, x + size + 3, y + size + 3, 0xFF000000);
        ui.g.pose().pushPose();
        ui.g.pose().translate(x, y, 0);
        // The face is drawn 8 units wide, so scaling by size / 8 makes it size units wide, inside
        // a black border 3 units thick.
        ui.g.pose().scale(size / 8f, size / 8f, 1);
        PlayerFaceRenderer.draw(ui.g, info != null ? info.getSkin() : DefaultPlayerSkin.get(id), 0, 0, 8);
        ui.g.pose().popPose();
    }

    private static void coin(Ui ui, float x, float y, float size) {
        ui.icon(Ui.COIN, x, y, size, size, 16, 16);
    }

    /** The inset search field. */
    private void searchField(Ui ui, float x, float y) {
        // The face turns lighter while the search box has focus.
        lip(ui, x, y, 868, 84, 0xFF292929, 0xFF7B7879, 0xFF605C5A,
                focused == search ? 0xFF292929 : 0xFF202020, 10);
        float ly = y + 4 + 21;
        if (search.text.isEmpty() && focused != search) {
            txt(ui, "Название", false, x + 40, ly, 26, 0xFFAFAFAF, 0xFF121111, 1.5f);
        } else {
            txt(ui, search.text, false, x + 40, ly, 26, 0xFFFFFFFF, 0xFF121111, 1.5f);
        }
        // The caret is placed just after the typed text's width, so it follows the end of the
        // text.
        cursor(ui, search, x + 40 + w(ui, search.text, false, 26) + 2, ly + 3, 20, 0xFFAFAFAF);
        ui.area(x, y, 868, 84, () -> focused = search);
    }

    private void cursor(Ui ui, Field field, float x, float y, float h, int color) {
        // Blinks in 500 ms halves: shown when the whole half-second count is even, and only in the
        // field that has focus.
        if (focused == field && Util.getMillis() / 500 % 2 == 0) {
            ui.fill(x, y, x + 2, y + h, color);
        }
    }

    // --- rendering ----------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Blur is applied only while a world is loaded, and the dark gradient is drawn over it.
        if (minecraft.level != null) renderBlurredBackground(partialTick);
        g.fillGradient(0, 0, width, height, 0xE6020543, 0xE6000117);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);

        Window window = minecraft.getWindow();
        float ww = window.getWidth(), wh = window.getHeight();
        float aspect = ww / wh;
        // On screens narrower than 16:9, the effective height shrinks so the 1800-wide content
        // fits. At 1920x1200, aspect is 1.6, 16/9 - 1.6 ≈ 0.178, and heff ≈ 1200 / 1.178 ≈ 1019.
        float heff = aspect < 16f / 9f ? wh / (1 + (16f / 9f - aspect)) : wh;
        // s maps the 1080-unit layout to GUI units: a 1920x1080 window at GUI scale 2 gives s =
        // 0.5, and the 960 GUI units of width become sw = 1920 canvas units.
        s = (float) (heff / 1080 / window.getGuiScale());
        float sw = width / s, sh = height / s;

        // Tooltips are collected while drawing and rendered at the end, so they draw over the
        // screen and the modal.
        List<Object> tips = new ArrayList<>();
        g.pose().pushPose();
        g.pose().scale(s, s, 1);
        Ui ui = new Ui(g, mouseX / s, mouseY / s);
        ui.blocked = modal != null;

        // On canvases taller than 1080, the layout is centred vertically; otherwise it starts at
        // the top.
        float top = Math.max(0, (sh - 1080) / 2);
        renderHeader(ui, sw, top + 32);
        float cx = (sw - CW) / 2;
        float cy = top + 148;
        if (tab == 2) renderHistory(ui, cx, cy, tips);
        else renderListings(ui, cx, cy, tips);
        g.pose().popPose();

        if (modal != null) {
            // The base layer is flushed before the second blur, so the blur and gradient cover it.
            g.flush();
            renderBlurredBackground(partialTick);
            g.fillGradient(0, 0, width, height, 0xB236385C, 0xB20B0C24);
            g.pose().pushPose();
            g.pose().scale(s, s, 1);
            // The modal gets a fresh Ui. Because hits is read from this one, while a modal is open
            // only the modal's click areas are clickable.
            ui = new Ui(g, mouseX / s, mouseY / s);
            // The modal is centred at 1084x928; mouseClicked uses the same rectangle to decide
            // whether a click landed outside it.
            modal.render(ui, (sw - 1084) / 2, (sh - 928) / 2, tips);
            g.pose().popPose();
        }
        hits = ui.hits;
        Ui.lastHover = ui.hovered;

        // An ItemStack gets the item tooltip, and a List is treated as tooltip lines; the
        // unchecked cast relies on lists in tips holding only Components.
        for (Object tip : tips) {
            if (tip instanceof ItemStack stack) {
                g.renderTooltip(font, stack, mouseX, mouseY);
            } else if (tip instanceof List<?> lines) {
                @SuppressWarnings("unchecked")
                List<Component> list = (List<Component>) lines;
                g.renderComponentTooltip(font, list, mouseX, mouseY);
            }
        }
    }

    private void renderHeader(Ui ui, float sw, float y) {
        ui.fill(0, y, sw, y + 80, 0x80000000);
        float total = 0;
        // Each tab is 138 wide plus its text: 32 padding, a 64 icon, a 10 gap, the text, then 32
        // padding.
        for (String t : TABS) total += 138 + w(ui, t, false, 24);
        // Centres the whole tab strip on the canvas width.
        float x = (sw - total) / 2;
        for (int i = 0; i < TABS.length; i++) {
            float bw = 138 + w(ui, TABS[i], false, 24);
            boolean active = i == tab;
            if (active) ui.fill(x, y, x + bw, y + 80, 0xFFFFFFFF);
            else if (ui.hover(x, y, bw, 80)) ui.fill(x, y, x + bw, y + 80, 0x32030515);
            ui.icon(tex(TAB_ICONS[i]), x + 32, y + 8, 64, 64, 16, 16);
            txt(ui, TABS[i], false, x + 32 + 64 + 10, y + 28, 24, active ? 0xFF000000 : 0xFFFFFFFF, 0, 0);
            // The index is copied into an effectively final local so the click lambda can capture
            // it.
            int t = i;
            ui.area(x, y, bw, 80, () -> selectTab(t));
            x += bw;
        }
    }

    private void renderSearchRow(Ui ui, float x, float y, List<Object> tips) {
        searchField(ui, x, y);

        // The row runs: search field 868, a 4 gap, search button 196, a 4 gap, sort button 306,
        // for 1378 units in all.
        FlatOut button = flat(ui, "search", x + 872, y, 196, 84, Flat.DEFAULT, false, true, this::doSearch);
        float tw = w(ui, "Поиск", false, 24);
        // Centres the label, an 18 gap and a 28 icon as one group inside the button's content box.
        float bx = button.x + (button.w - tw - 18 - 28) / 2;
        txt(ui, "Поиск", false, bx, button.cy() - 12, 24, button.st.text, button.st.shadow, 1.5f);
        shadowIcon(ui, tex("query/search"), bx + tw + 18, button.cy() - 14, 28, 8);

        float sx = x + 872 + 200;
        String label = sort < 2 ? "Цена" : "Время";
        // Each click moves to the next of the four sorts, wrapping from 3 to 0, and reloads from
        // page 1.
        FlatOut order = flat(ui, "sort", sx, y, 306, 84, Flat.DEFAULT, false, true, () -> {
            sort = (sort + 1) % SORTS.length;
            page = 1;
            request();
        });
        float lw = w(ui, label, false, 24);
        float lx = order.x + (order.w - lw - 18 - 28) / 2;
        txt(ui, label, false, lx, order.cy() - 12, 24, order.st.text, order.st.shadow, 1.5f);
        shadowIcon(ui, tex(sort % 2 == 0 ? "query/arrow_down" : "query/arrow_up"), lx + lw + 18, order.cy() - 14, 28, 8);
        // Hovering the sort button lists all four sorts, with the current one in green.
        if (ui.hover(sx, y, 306, 84)) {
            List<Component> lines = new ArrayList<>();
            for (int i = 0; i < SORTS.length; i++) {
                lines.add(Component.literal(SORTS[i]).withColor(i == sort ? 0x00E357 : 0xFFFFFF));
            }
            tips.add(lines);
        }
    }

    // --- listings -----------------------------------------------------------

    private void renderListings(Ui ui, float cx, float cy, List<Object> tips) {
        // The sell button is 390 wide; the search row starts 422 to its right, which leaves a 32
        // gap.
        grad(ui, "sell", "Выставить лот", 24, GradientButtons.Scheme.ACCENT, cx, cy, 390, 84,
                true, () -> modal = new PickModal());

        renderSearchRow(ui, cx + 422, cy, tips);

        txt(ui, "Категории", true, cx, cy + 124, 26, 0xFFFFFFFF, 0xFF000000, 1.5f);
        for (int i = 0; i < CATEGORIES.length; i++) {
            int c = i;
            // Category buttons stack at an 88 pitch below the heading; the current category is
            // drawn pressed.
            FlatOut o = flat(ui, "cat" + i, cx, cy + 124 + 44 + i * 88, 390, 84, Flat.DEFAULT,
                    category == i, true, () -> {
                        category = c;
                        page = 1;
                        request();
                    });
            ui.icon(tex("categories/" + CATEGORY_ICONS[i]), o.x + 32, o.cy() - 24, 48, 48, 16, 16);
            txt(ui, CATEGORIES[i], false, o.x + 32 + 48 + 32, o.cy() - 12, 24, o.st.text, o.st.shadow, 1.25f);
        }

        // Cards are 269x329 on a 273x333 pitch, five per row; at most ten show, in two rows.
        float gx = cx + 420, gy = cy + 114;
        if (loading || listings.isEmpty()) {
            centered(ui, loading ? "Ищем лоты, пожалуйста подождите..."
                            : "По вашему запросу ничего не нашлось",
                    true, gx + 689, gy + 333 - 18, 36, 1300, 0x52FFFFFF, 0, 0);
        }
        // With no player, me is null, so no card counts as the player's own.
        UUID me = minecraft.player == null ? null : minecraft.player.getUUID();
        for (int i = 0; i < Math.min(10, listings.size()); i++) {
            renderCard(ui, listings.get(i), gx + (i % 5) * 273, gy + (i / 5) * 333, me, tips);
        }
        renderPagination(ui, gx + 446, cy + 796);
    }

    private void renderCard(Ui ui, AuctionNet.ListingView l, float x, float y, UUID me, List<Object> tips) {
        long left = secondsLeft(l);
        int[] c = timeScheme(left);
        // Card colours come from timeScheme, so the card turns orange and then red as its time
        // runs down.
        lip(ui, x, y, 269, 329, c[2], c[0], c[1], c[3], 8);

        centered(ui, timeShort(left), false, x + 269 / 2f, y + 30, 24, 250, c[4], 0xFF000000, 1.5f);
        item(ui, l.stack(), x + (269 - 128) / 2f, y + 84, 128, true);
        if (ui.hover(x + (269 - 128) / 2f, y + 84, 128, 128)) tips.add(l.stack());

        // The player's own lots get the grey price button and other lots the accent one; both open
        // LotModal.
        boolean own = l.seller().equals(me);
        FlatOut buy = flat(ui, "price" + l.id(), x + 11, y + 238, 247, 69, own ? Flat.DEFAULT : Flat.ACCENT,
                false, true, () -> modal = new LotModal(l));
        String price = money(l.price());
        float pw = w(ui, price, false, 26);
        // Centres the price, a 4 gap and a 28 coin as one group in the button.
        float px = buy.x + (buy.w - pw - 4 - 28) / 2;
        txt(ui, price, false, px, buy.cy() - 13, 26, buy.st.text, buy.st.shadow, 1.25f);
        coin(ui, px + pw + 4, buy.cy() - 14, 28);
    }

    private void renderPagination(Ui ui, float x, float y) {
        // Five slots: first, previous, a number box, next, last. The number box takes the null
        // slot, so targets[2] is never read.
        String[] icons = {"pagination_start", "pagination_previous", null, "pagination_next", "pagination_end"};
        int[] targets = {1, page - 1, 0, page + 1, maxPage};
        float bx = x;
        for (int i = 0; i < 5; i++) {
            if (icons[i] == null) {
                lip(ui, bx, y, 158, 84, 0xFF292929, 0xFF7B7879, 0xFF605C5A, 0xFF202020, 8);
                centered(ui, String.valueOf(page), false, bx + 79, y + 25, 26, 140, 0xFFFFFFFF, 0xFF121111, 1.25f);
                bx += 158 + 4;
                continue;
            }
            int target = targets[i];
            // The first two buttons are enabled only above page 1 and the last two only below
            // maxPage. With page 1 of 3, next goes to 2 and last to 3, while first and previous
            // are greyed.
            boolean enabled = i < 2 ? page > 1 : page < maxPage;
            FlatOut o = flat(ui, "page" + i, bx, y, 78, 84, Flat.DEFAULT, false, enabled, () -> {
                page = target;
                request();
            });
            if (!enabled) {
                // Disabled buttons draw the icon grey-tinted with no drop shadow.
                ui.g.setColor(0.48235294f, 0.47058824f, 0.4745098f, 1);
                ui.icon(tex("pagination/" + icons[i]), o.x + (o.w - 28) / 2, o.cy() - 14, 28, 28, 8, 8);
                ui.g.setColor(1, 1, 1, 1);
            } else {
                shadowIcon(ui, tex("pagination/" + icons[i]), o.x + (o.w - 28) / 2, o.cy() - 14, 28, 8);
            }
            bx += 78 + 4;
        }
    }

    // --- history ------------------------------------------------------------

    private void renderHistory(Ui ui, float cx, float cy, List<Object> tips) {
        // History has no sell button or categories, so the search row moves 211 right.
        renderSearchRow(ui, cx + 211, cy, tips);

        String[] heads = {"Продавец", "Покупатель", "Время", "Цена", "Лот"};
        // Left offsets of the five columns; the row cells below use the same offsets, give or take
        // a few units.
        float[] hx = {50, 514, 1016, 1410, 1670};
        for (int i = 0; i < heads.length; i++) {
            txt(ui, heads[i], true, cx + 2 + hx[i], cy + 104, 26, 0xFFFFFFFF, 0xA3000000, 1.25f);
        }
        float ry = cy + 142;
        if (loading || logs.isEmpty()) {
            centered(ui, loading ? "Ищем лоты, пожалуйста подождите..."
                            : "Кажется, вы еще не совершали сделок!",
                    true, cx + 900, ry + 318 - 18, 36, 1700, 0x52FFFFFF, 0, 0);
        }
        // At most seven rows are drawn, 92 apart; each row repeats the inset frame of lip at a
        // slightly wider width than CW.
        for (int i = 0; i < Math.min(7, logs.size()); i++) {
            AuctionNet.LogView l = logs.get(i);
            float x = cx - 2, y = ry + i * 92;
            ui.fill(x, y, x + 1804, y + 84, 0xFF000000);
            ui.fill(x + 4, y + 4, x + 1800, y + 80, 0xFF7B7879);
            ui.fill(x + 8, y + 8, x + 1800, y + 80, 0xFF605C5A);
            ui.fill(x + 8, y + 8, x + 1796, y + 76, 0xFF202020);
            float ty = y + 31.5f;

            head(ui, l.seller(), x + 55, y + 18, 48);
            txt(ui, l.sellerName(), false, x + 55 + 48 + 20, ty, 21, 0xFFFFFFFF, 0xFF121111, 1.25f);
            head(ui, l.buyer(), x + 520, y + 18, 48);
            txt(ui, l.buyerName(), false, x + 520 + 48 + 20, ty, 21, 0xFFFFFFFF, 0xFF121111, 1.25f);
            // sold is read as epoch milliseconds.
            txt(ui, TIME.format(Instant.ofEpochMilli(l.sold())), false, x + 1020, ty, 21, 0xFF7B7879, 0xFF121111, 1.25f);
            String price = money(l.price());
            txt(ui, price, false, x + 1414, ty, 21, 0xFFFFFFFF, 0xFF121111, 1.25f);
            coin(ui, x + 1414 + w(ui, price, false, 21) + 4, y + 26, 32);
            item(ui, l.stack(), x + 1682, y + 18, 48, true);
            if (ui.hover(x + 1682, y + 18, 48, 48)) tips.add(l.stack());
        }
        renderPagination(ui, cx + 211 + 446, cy + 792);
    }

    // --- input --------------------------------------------------------------

    private static final class Field {
        /**
         * Single-line text input. max caps its length, digits rejects non-digit characters, and
         * onBlur runs when it loses focus, for example to clamp or check a value.
         */
        final int max;
        final boolean digits;
        final Runnable onBlur;
        String text = "";

        Field(int max, boolean digits, Runnable onBlur) {
            this.max = max;
            this.digits = digits;
            this.onBlur = onBlur;
        }

        void type(char c) {
            // Control characters below space and input past max are dropped. The pick count field,
            // with max 2, stops at two digits such as "99".
            if (digits && !Character.isDigit(c)) return;
            if (text.length() >= max || c < ' ') return;
            text += c;
        }

        int value() {
            // Empty or unparsable text reads as 0. Eight-digit fields stay below
            // Integer.MAX_VALUE, so parsing them cannot overflow.
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private void blur() {
        // Focus is cleared before onBlur runs; onBlur may rewrite the field's text.
        Field field = focused;
        focused = null;
        if (field != null && field.onBlur != null) field.onBlur.run();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled. Blurring first commits any field value through its
        // onBlur before a button acts, so Continue or List sees the clamped count or checked
        // price.
        if (button != 0) return false;
        blur();
        double mx = mouseX / s, my = mouseY / s;
        // Reversed order lets the click area drawn last, which is topmost on screen, win when
        // areas overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).contains(mx, my)) {
                hits.get(i).action().run();
                return true;
            }
        }
        if (modal != null) {
            float sw = width / s, sh = height / s;
            float x = (sw - 1084) / 2, y = (sh - 928) / 2;
            // A click that hits no area and lands outside the modal rectangle closes the modal;
            // every left click is reported as handled.
            if (mx < x || mx >= x + 1084 || my < y || my >= y + 928) modal = null;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends the pressed look of whatever button was last clicked.
        pressed = null;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (focused != null) {
            focused.type(c);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Keys are GLFW codes: 256 Escape, 257 and 335 Enter, 259 Backspace, 86 V. While a field
        // has focus every key is consumed, so Escape only leaves the field and does not close the
        // screen.
        if (focused != null) {
            Field f = focused;
            switch (key) {
                case 256 -> blur();
                case 257, 335 -> {
                    blur();
                    if (f == search) doSearch();
                }
                case 259 -> {
                    // Ctrl+Backspace clears the whole field; a plain Backspace removes the last
                    // character.
                    if (!f.text.isEmpty()) f.text = Screen.hasControlDown() ? "" : f.text.substring(0, f.text.length() - 1);
                }
                case 86 -> {
                    if (Screen.hasControlDown()) {
                        // Pasted text is fed one UTF-16 unit at a time through type, so the length
                        // and digit rules still apply.
                        minecraft.keyboardHandler.getClipboard().chars().forEach(c -> f.type((char) c));
                    }
                }
                default -> {}
            }
            return true;
        }
        // Escape with a modal open closes just the modal; otherwise the screen handles it as
        // usual.
        if (key == 256 && modal != null) {
            modal = null;
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the auction screen is open.
        return false;
    }

    // --- buttons and flats --------------------------------------------------

    /** Colours of one flat button state. */
    private record FS(int bl, int br, int bg, int lip, int text, int shadow) {
        static FS of(int bl, int br, int bg, int lip, int text, int shadow) {
            // Forces full alpha, so callers can write colours as 24-bit RGB.
            return new FS(0xFF000000 | bl, 0xFF000000 | br, 0xFF000000 | bg, 0xFF000000 | lip,
                    0xFF000000 | text, 0xFF000000 | shadow);
        }
    }

    /**
     * Each scheme holds its states in constructor order: active, disabled, hovered, pressed.
     */
    private enum Flat {
        DEFAULT(FS.of(0x7B7879, 0x605C5A, 0x3E3938, 0x292929, 0xFFFFFF, 0x292929),
                FS.of(0x4B4B4B, 0x4B4B4B, 0x202020, 0x292929, 0x7B7879, 0x121111),
                FS.of(0x969294, 0x77716E, 0x514B49, 0x292929, 0xFFFFFF, 0x292929),
                FS.of(0x605C5A, 0x3F3C3B, 0x202020, 0xFFFFFF, 0xFFFFFF, 0x121111)),
        ACCENT(FS.of(0x4CFFFF, 0x33DDFF, 0x008DE5, 0x143CA7, 0xFFFFFF, 0x143CA7),
                FS.of(0x1A94F2, 0x1A94F2, 0x134B99, 0x143CA7, 0x3FBCFF, 0x0C2B7B),
                FS.of(0x9AFFFF, 0x6BEAFF, 0x00A9F4, 0x143CA7, 0xFFFFFF, 0x143CA7),
                FS.of(0x28CDFF, 0x1A94F2, 0x134B99, 0xFFFFFF, 0xFFFFFF, 0x0C2B7B)),
        GREEN(FS.of(0xE9FF42, 0x8FCD20, 0x60B20E, 0x01633E, 0xFFFFFF, 0x48850A),
                FS.of(0x78DE12, 0x4BA508, 0x198D02, 0x143CA7, 0x78DE12, 0x136A01),
                FS.of(0xF4FF8A, 0xB6E84A, 0x70C91A, 0x01633E, 0xFFFFFF, 0x48850A),
                FS.of(0x78DE12, 0x4BA508, 0x198D02, 0xFFFFFF, 0xFFFFFF, 0x136A01));

        final FS active, disabled, hovered, pressed;

        Flat(FS active, FS disabled, FS hovered, FS pressed) {
            this.active = active;
            this.disabled = disabled;
            this.hovered = hovered;
            this.pressed = pressed;
        }
    }

    /**
     * Content box of a flat button plus its state colours, so callers can place labels inside it;
     * cy is the centre line of the box.
     */
    private record FlatOut(FS st, float x, float y, float w, float h) {
        float cy() {
            return y + h / 2;
        }
    }

    /** Flat raised button that collapses its lip while pressed. */
    private FlatOut flat(Ui ui, String id, float x, float y, float w, float h, Flat sc,
                         boolean selected, boolean enabled, Runnable action) {
        boolean over = ui.hover(x, y, w, h);
        // selected draws the button pressed for as long as it holds, as with the current category.
        // Otherwise it is pressed only while it was the last clicked and the cursor is still on
        // it.
        boolean down = selected || enabled && over && id.equals(pressed);
        FS st = !enabled ? sc.disabled : down ? sc.pressed : over ? sc.hovered : sc.active;
        // Pressing collapses the 10-unit lip, so the face reaches the bottom.
        float d = 4, lip = down ? 0 : 10;
        // The outer frame turns white on hover, but only for enabled buttons.
        ui.fill(x, y, x + w, y + h, over && enabled ? 0xFFFFFFFF : 0xFF000000);
        ui.fill(x + d, y + d, x + w - d, y + h - d, st.lip);
        ui.fill(x + d, y + d, x + w - d, y + h - d - lip, st.bl);
        ui.fill(x + 2 * d, y + 2 * d, x + w - d, y + h - d - lip, st.br);
        ui.fill(x + 2 * d, y + 2 * d, x + w - 2 * d, y + h - 2 * d - lip, st.bg);
        // A null action, as on the help button, registers no click area; the button only reacts to
        // hover.
        if (enabled && action != null) {
            ui.area(x, y, w, h, () -> {
                // pressed is set before the action runs, so the pressed look holds until the mouse
                // is released.
                pressed = id;
                action.run();
            });
        }
        // The content box is inset 8 units and leaves out the lip when raised. For h = 84, cy is y
        // + 37 when raised and y + 42 when pressed, so labels move down by 5.
        return new FlatOut(st, x + 8, y + 8, w - 16, h - (down ? 16 : 26));
    }

    /** Gradient raised button with a centred label that collapses while pressed. */
    private void grad(Ui ui, String id, String label, float size, GradientButtons.Scheme sc,
                      float x, float y, float w, float h, boolean enabled, Runnable action) {
        boolean over = ui.hover(x, y, w, h);
        // Unlike flat there is no selected state; the button looks pressed only while it was
        // clicked and is still under the cursor.
        boolean down = over && enabled && id.equals(pressed);
        GradientButtons.State st = !enabled ? sc.disabled : down ? sc.pressed : over ? sc.hovered : sc.active;
        float d = 4, band = down ? 0 : 10;
        ui.fill(x, y, x + w, y + h, over && enabled ? 0xFFFFFFFF : 0xFF000000);
        ui.fill(x + d, y + d, x + w - d, y + h - d, st.shadow());
        ui.gradient(x + d, y + d, x + w - d, y + h - d - band, st.borderTop(), st.borderBottom());
        ui.gradient(x + 2 * d, y + 2 * d, x + w - 2 * d, y + h - 2 * d - band, st.bgStart(), st.bgEnd());
        // Height of the face with the lip excluded; the label is centred in it, so it moves down
        // when the button is pressed.
        float face = h - 4 * d - band;
        centered(ui, label, false, x + w / 2, y + 2 * d + (face - size) / 2, size, w - 24,
                st.text(), st.textShadow(), 1.5f);
        if (enabled) ui.area(x, y, w, h, () -> {
            pressed = id;
            action.run();
        });
    }

    // --- modals -------------------------------------------------------------

    /** Base of the dialogs drawn over the screen. */
    private abstract class Modal {
        /**
         * Set by send and cleared by onResult on failure, so at most one packet is in flight per
         * modal; the buttons are drawn disabled meanwhile.
         */
        boolean pending;

        abstract void render(Ui ui, float x, float y, List<Object> tips);

        void frame(Ui ui, float x, float y) {
            // The fixed 1084x928 size must match the rectangle that render centres and
            // mouseClicked tests.
            ui.fill(x, y, x + 1084, y + 928, 0xFF000000);
            ui.fill(x + 4, y + 4, x + 1084 - 4, y + 16, 0xFFA3A9C7);
            ui.fill(x + 4, y + 16, x + 1084 - 4, y + 928 - 16, 0xFF5F657C);
            ui.fill(x + 4, y + 928 - 16, x + 1084 - 4, y + 928 - 4, 0xFF403F53);
            ui.fill(x + 16, y + 16, x + 1084 - 16, y + 928 - 16, 0xFF000000);
            ui.gradient(x + 26, y + 26, x + 1084 - 26, y + 928 - 26, 0xFF252431, 0xFF15151F);
        }

        /** Inner panel with a bottom lip. */
        void block(Ui ui, float x, float y, float w, float h) {
            ui.fill(x, y, x + w, y + h, 0xFF000000);
            // A gradient rim 4 units thick around a dark face, with an 8-unit lip along the
            // bottom.
            ui.gradient(x + 4, y + 4, x + w - 4, y + h - 12, 0xFF7B82A6, 0xFFA3A9C7);
            ui.fill(x + 8, y + 8, x + w - 8, y + h - 12, 0xFF15151F);
            ui.fill(x + 4, y + h - 12, x + w - 4, y + h - 4, 0xFF403F54);
        }

        void send(CustomPacketPayload packet) {
            // Extra clicks while a request is pending are ignored.
            if (!pending) {
                pending = true;
                PacketDistributor.sendToServer(packet);
            }
        }
    }

    private class LotModal extends Modal {
        /**
         * Listing shown in the dialog; its countdown uses the screen's receivedAt, just as its
         * card does.
         */
        final AuctionNet.ListingView l;

        LotModal(AuctionNet.ListingView l) {
            this.l = l;
        }

        @Override
        void render(Ui ui, float x, float y, List<Object> tips) {
            frame(ui, x, y);
            centered(ui, l.stack().getHoverName().getString(), true, x + 1084 / 2f, y + 70, 36, 800, 0xFFFFFFFF, 0, 0);
            item(ui, l.stack(), x + (1084 - 128) / 2f, y + 166, 128, true);
            if (ui.hover(x + (1084 - 128) / 2f, y + 166, 128, 128)) tips.add(l.stack());

            float bx = x + 155, by = y + 380, ix = bx + 36;
            block(ui, bx, by, 774, 390);
            String[] labels = {"До окончания", "Количество", "Продавец", "Цена"};
            // Recomputed each frame, so the remaining time and its colour keep changing while the
            // dialog is open.
            long left = secondsLeft(l);
            for (int i = 0; i < 4; i++) {
                float ry = by + 40 + i * 84;
                float ty = ry + 14;
                // Thin separators go between rows, not above the first one.
                if (i > 0) ui.fill(ix, ry - 16, ix + 702, ry - 14, 0xFF3F3E53);
                txt(ui, labels[i], false, ix, ty, 26, 0xFFFFFFFF, 0xFF000000, 1.25f);
                switch (i) {
                    case 0 -> right(ui, timeShort(left), ix + 702, ty, timeScheme(left)[4], 0xFF000000);
                    case 1 -> right(ui, l.stack().getCount() + " шт.", ix + 702, ty, 0xFFFFFFFF, 0xFF000000);
                    case 2 -> {
                        right(ui, l.sellerName(), ix + 632, ty, 0xFFFFFFFF, 0xFF000000);
                        head(ui, l.seller(), ix + 650, ry + 3, 48);
                    }
                    default -> {
                        right(ui, money(l.price()), ix + 652, ty, 0xFF4394FF, 0xFF2C20B0);
                        coin(ui, ix + 664, ry + 9, 36);
                    }
                }
            }

            // minecraft.player is dereferenced without a null check here.
            UUID me = minecraft.player.getUUID();
            boolean own = l.seller().equals(me);
            // Operator permission level 2 adds a remove button to other players' lots.
            boolean admin = minecraft.player.hasPermissions(2);
            float yb = by + 390 + 20;
            // Action codes: 0 buys, 1 removes, 2 relists.
            Runnable buy = () -> send(new AuctionNet.Action(0, l.id()));
            Runnable remove = () -> send(new AuctionNet.Action(1, l.id()));

            // Own lot on the My lots tab: remove and relist. Own lot on another tab: remove only.
            // Admin: buy and remove. Anyone else: buy only. Every button is disabled while a
            // request is pending.
            if (own && tab == 1) {
                grad(ui, "remove", "Снять с продажи", 26, GradientButtons.Scheme.DEFAULT, bx, yb, 379, 90, !pending, remove);
                grad(ui, "resell", "Перевыставить", 26, GradientButtons.Scheme.ACCENT, bx + 387, yb, 379, 90, !pending,
                        () -> send(new AuctionNet.Action(2, l.id())));
            } else if (own) {
                grad(ui, "remove", "Снять с продажи", 26, GradientButtons.Scheme.DEFAULT, bx, yb, 774, 90, !pending, remove);
            } else if (admin) {
                grad(ui, "buy", "Купить", 26, GradientButtons.Scheme.DEFAULT, bx, yb, 379, 90, !pending, buy);
                grad(ui, "remove", "Снять с продажи", 26, GradientButtons.Scheme.DEFAULT, bx + 387, yb, 379, 90, !pending, remove);
            } else {
                grad(ui, "buy", "Купить", 26, GradientButtons.Scheme.DEFAULT, bx, yb, 774, 90, !pending, buy);
            }
        }

        private void right(Ui ui, String text, float rightX, float y, int color, int shadow) {
            // Right-aligns bold text so it ends at rightX.
            txt(ui, text, true, rightX - w(ui, text, true, 26), y, 26, color, shadow, 1.25f);
        }
    }

    private class PickModal extends Modal {
        /**
         * Index into the main inventory list, or -1 when nothing is picked.
         */
        int slot = -1;
        /**
         * At most two digits; leaving the field clamps it to the stack size.
         */
        final Field count = new Field(2, true, this::normalize);

        private ItemStack stack() {
            return slot < 0 ? ItemStack.EMPTY : minecraft.player.getInventory().items.get(slot);
        }

        private int max() {
            // Never below 1, so the clamp range stays valid when no slot is picked; Math.clamp(v,
            // 1, 0) would throw because its minimum is above its maximum.
            return Math.max(1, stack().getCount());
        }

        private void normalize() {
            // With a stack of 16, "40" becomes "16", and an empty field reads 0 and becomes "1".
            count.text = String.valueOf(Math.clamp(count.value(), 1, max()));
        }

        @Override
        void render(Ui ui, float x, float y, List<Object> tips) {
            frame(ui, x, y);
            // The inventory can change while the modal is open, so a picked slot that now holds
            // nothing sellable is unpicked.
            if (slot >= 0 && !allowed(stack())) slot = -1;
            ItemStack stack = stack();
            centered(ui, slot < 0 ? "Выберите предмет" : stack.getHoverName().getString(),
                    true, x + 1084 / 2f, y + 70, 26, 800, 0xFFFFFFFF, 0, 0);

            if (slot < 0) {
                for (int i = -1; i <= 1; i++) {
                    centered(ui, ".", true, x + 1084 / 2f + i * 40, y + 126, 86, 100, 0xFFFFFFFF, 0xFF000000, 0.75f);
                }
            } else {
                // The preview uses the clamped count, so an out-of-range typed value still shows a
                // valid stack.
                item(ui, stack.copyWithCount(Math.clamp(count.value(), 1, max())), x + (1084 - 128) / 2f, y + 106, 128, true);
            }

            float bx = x + 159, by = y + 304;
            block(ui, bx, by, 766, 472);
            txt(ui, "Ваш инвентарь", false, bx + 20, by + 20, 26, 0xFFFFFFFF, 0xFF000000, 1.25f);

            float tx = bx + 31, ty = by + 58;
            ui.icon(INVENTORY, tx, ty, 704, 360, 352, 180);
            NonNullList<ItemStack> items = minecraft.player.getInventory().items;
            for (int i = 0; i < 36; i++) {
                float sx = tx + 32 + (i % 9) * 72;
                // Slots 0 to 8 are drawn in the bottom row and 9 to 35 in three rows above, at a
                // 72 pitch. Slot 10 sits in the first upper row, second column: sx = tx + 104, sy
                // = ty + 32.
                float sy = ty + (i < 9 ? 264 : 32 + ((i - 9) / 9) * 72);
                ItemStack st = items.get(i);
                if (!st.isEmpty()) {
                    ui.g.pose().pushPose();
                    ui.g.pose().translate(sx, sy, 0);
                    // Scaling by 4 turns the 16-unit item into a 64-unit cell.
                    ui.g.pose().scale(4, 4, 1);
                    ui.g.renderItem(st, 0, 0);
                    ui.g.renderItemDecorations(font, st, 0, 0);
                    ui.g.pose().popPose();
                }
                boolean over = ui.hover(sx, sy, 64, 64);
                boolean ok = st.isEmpty() || allowed(st);
                ui.g.pose().pushPose();
                // Overlays go to z 300 so they cover the item models: red for unsellable items,
                // white for hovered or picked ones.
                ui.g.pose().translate(0, 0, 300);
                if (!ok) ui.fill(sx, sy, sx + 64, sy + 64, 0x55C00000);
                if (ok && (over || i == slot)) ui.fill(sx, sy, sx + 64, sy + 64, 0x61FFFFFF);
                ui.g.pose().popPose();
                if (over && !st.isEmpty()) {
                    // Unsellable items show a one-line refusal in place of the item tooltip.
                    tips.add(ok ? st : List.of(
                            Component.literal("Данный предмет нельзя продать").withColor(0xFF383C)));
                }
                if (ok && !st.isEmpty()) {
                    // Clicking a sellable slot picks it and sets the count to its full stack.
                    int slot = i;
                    ui.area(sx, sy, 64, 64, () -> {
                        this.slot = slot;
                        count.text = String.valueOf(st.getCount());
                    });
                }
            }

            boolean picked = slot >= 0;
            float yb = by + 472 + 8;
            // n is the clamped count for this frame; the plus and minus actions below capture it.
            int n = Math.clamp(count.value(), 1, max());
            grad(ui, "continue", "Продолжить", 26, GradientButtons.Scheme.DEFAULT, bx, yb, 436, 90, picked,
                    () -> {
                        // The count is clamped again in case it was edited without a blur.
                        normalize();
                        modal = new SellModal(slot, Math.clamp(count.value(), 1, max()));
                    });
            // Minus is disabled at 1 and plus at the stack size, so the buttons cannot leave the
            // valid range.
            grad(ui, "minus", "-", 36, GradientButtons.Scheme.DEFAULT, bx + 440, yb, 80, 90, picked && n > 1,
                    () -> count.text = String.valueOf(n - 1));
            float fx = bx + 440 + 84;
            ui.fill(fx, yb, fx + 158, yb + 90, 0xFF000000);
            ui.fill(fx + 4, yb + 4, fx + 154, yb + 86, picked ? 0xFF403F54 : 0xFF242331);
            if (picked) ui.gradient(fx + 4, yb + 4, fx + 154, yb + 76, 0xFF7B82A6, 0xFFA3A9C7);
            else ui.fill(fx + 4, yb + 4, fx + 154, yb + 76, 0xFF505068);
            // Black when nothing is picked, lighter while focused, dark otherwise.
            ui.fill(fx + 8, yb + 8, fx + 150, yb + 72, !picked ? 0xFF000000 : focused == count ? 0xFF242331 : 0xFF15151F);
            if (picked) {
                centered(ui, count.text, false, fx + 79, yb + 27, 26, 140, 0xFFFFFFFF, 0, 0);
                cursor(ui, count, fx + 79 + w(ui, count.text, false, 26) / 2 + 2, yb + 30, 20, 0xFF5F657C);
                ui.area(fx, yb, 158, 90, () -> focused = count);
            }
            grad(ui, "plus", "+", 36, GradientButtons.Scheme.DEFAULT, bx + 686, yb, 80, 90, picked && n < max(),
                    () -> count.text = String.valueOf(n + 1));
        }
    }

    private class SellModal extends Modal {
        final int slot;
        final int count;
        /**
         * Copy of the chosen slot sized to the chosen count, used for display and for the price
         * lookup.
         */
        final ItemStack stack;
        final int unit, minPrice;
        int duration;
        final Field price = new Field(8, true, this::checkPrice);

        SellModal(int slot, int count) {
            this.slot = slot;
            this.count = count;
            stack = minecraft.player.getInventory().items.get(slot).copyWithCount(count);
            Integer u = unitPrice(stack);
            // An item with no price gets unit 0, which makes the minimum price 0.
            unit = u == null ? 0 : u;
            // Multiplies in long and caps at 99,999,999, the largest eight-digit value the price
            // field can hold, so the cast to int is exact. For example, unit 5 times count 64
            // gives 320.
            minPrice = (int) Math.min(unit * (long) count, 99_999_999L);
            price.text = String.valueOf(minPrice);
        }

        private void checkPrice() {
            // Runs when the price field loses focus and again before sending: a price below the
            // minimum is reset to it with an error toast.
            if (price.value() < minPrice) {
                toast("Указана цена ниже минимальной!", false);
                price.text = String.valueOf(minPrice);
            }
        }

        @Override
        void render(Ui ui, float x, float y, List<Object> tips) {
            frame(ui, x, y);
            centered(ui, stack.getHoverName().getString(), true, x + 1084 / 2f, y + 70, 26, 800, 0xFFFFFFFF, 0, 0);
            item(ui, stack, x + (1084 - 128) / 2f, y + 106, 128, true);
            if (ui.hover(x + (1084 - 128) / 2f, y + 106, 128, 128)) tips.add(stack);

            float bx = x + 155, by = y + 356;
            block(ui, bx, by, 774, 374);
            String title = "Длительность продажи и цена";
            float tw = w(ui, title, false, 26);
            txt(ui, title, false, bx + 28, by + 34, 26, 0xFFFFFFFF, 0xFF000000, 1.25f);
            // Puts the help button 132 after the title but no further right than 48 units from the
            // block's inner edge.
            float qx = Math.min(bx + 28 + tw + 132, bx + 746 - 48);
            // The null action makes this a hover-only button that shows the tax rule.
            FlatOut q = flat(ui, "help", qx, by + 20, 48, 56, Flat.GREEN, false, true, null);
            centered(ui, "?", true, q.x + q.w / 2, q.cy() - 10, 20, 40, 0xFFFFFFFF, 0xFF136A01, 1.5f);
            if (ui.hover(qx, by + 20, 48, 56)) {
                tips.add(List.of(
                        Component.literal("Система налогов").withColor(0x4CFFFF),
                        Component.literal("Если минимальная цена предмета меньше 100 монет,"),
                        Component.literal("4-ых часовой период не имеет налога")));
            }

            for (int i = 0; i < PERIODS.length; i++) {
                period(ui, i, bx + 31 + i * 178, by + 96);
            }
            float ty = by + 200;
            String label = "Плата за аренду лота: ";
            // Recomputed each frame from the selected period, so the fee follows the period tiles.
            String tax = money(tax(duration, unit));
            txt(ui, label, false, bx + 28, ty + 5, 26, 0xFFFFFFFF, 0xFF000000, 1.25f);
            float lx = bx + 28 + w(ui, label, false, 26);
            txt(ui, tax, false, lx, ty + 5, 26, 0xFF4394FF, 0xFF2C20B0, 1.25f);
            coin(ui, lx + w(ui, tax, false, 26) + 4, ty, 36);

            float px = bx + 32, py = by + 256;
            ui.fill(px, py, px + 710, py + 77, 0xFF3B3A4C);
            ui.gradient(px + 4, py + 4, px + 706, py + 73, 0xFFA3A9C7, 0xFF7B82A6);
            ui.fill(px + 8, py + 8, px + 702, py + 69, focused == price ? 0xFF363546 : 0xFF23232F);
            String text = price.text;
            if (text.isEmpty() && focused != price) {
                centered(ui, "Введите цену", false, px + 355, py + 26, 24, 680, 0xFF5C799F, 0, 0);
            } else {
                float vw = w(ui, text, false, 24);
                // Leaves room for the 4 gap and 36 coin after non-empty text, so text and coin
                // centre together.
                float vx = px + 355 - (vw + (text.isEmpty() ? 0 : 40)) / 2;
                txt(ui, text, false, vx, py + 26, 24, 0xFFFFFFFF, 0, 0);
                cursor(ui, price, vx + vw + 1, py + 28, 20, 0xFF4394FF);
                if (!text.isEmpty()) coin(ui, vx + vw + 4, py + 20, 36);
            }
            ui.area(px, py, 710, 77, () -> focused = price);

            grad(ui, "list", "Выставить лот", 26, GradientButtons.Scheme.DEFAULT, bx, by + 374 + 20, 774, 90,
                    !pending, () -> {
                        // The price is checked first so a below-minimum price is raised before
                        // sending; the packet carries slot, price, period index and count.
                        checkPrice();
                        send(new AuctionNet.Sell(slot, price.value(), duration, count));
                    });
        }

        private void period(Ui ui, int i, float x, float y) {
            float w = 178;
            // The selected tile draws pressed: 74 high, moved down 4, with no click area. Every
            // other tile is 80 high, turns white on hover and selects itself when clicked.
            if (i == duration) {
                float h = 74;
                y += 4;
                ui.fill(x, y, x + w, y + h, 0xFF252433);
                ui.fill(x + 4, y + 4, x + w - 4, y + h - 9, 0xFF5F657C);
                ui.fill(x + 8, y + 8, x + w - 8, y + h - 13, 0xFF3B3A4C);
                centered(ui, PERIODS[i], false, x + w / 2, y + (h - 5 - 20) / 2, 20, w - 16, 0xFFFFFFFF, 0xFF252433, 1.5f);
            } else {
                float h = 80;
                ui.fill(x, y, x + w, y + h, 0xFF3B3A4C);
                if (ui.hover(x, y, w, h)) ui.fill(x, y, x + w, y + h - 10, 0xFFFFFFFF);
                ui.gradient(x + 4, y + 4, x + w - 4, y + h - 14, 0xFF7B82A6, 0xFFA3A9C7);
                ui.gradient(x + 8, y + 8, x + w - 8, y + h - 18, 0xFF403E53, 0xFF5F657C);
                centered(ui, PERIODS[i], false, x + w / 2, y + (h - 10 - 20) / 2, 20, w - 16, 0xFFFFFFFF, 0xFF3B3A4C, 1.5f);
                ui.area(x, y, w, h, () -> duration = i);
            }
        }
    }
}
