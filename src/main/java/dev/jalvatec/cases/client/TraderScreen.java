/*
 * Client screen for a trader block: it draws a custom panel above the player's inventory, showing
 * either the configured offer with a count field and trade button, or, for a player allowed to
 * edit, a settings view with mode tabs, ghost item slots and amount/price fields. Each frame,
 * render works out the panel position, rebuilds the edit boxes only when their layout key changes,
 * and then draws through renderBg. The drawing helpers refill the hits and tips lists on every
 * frame, and mouseClicked and hasClickedOutside read hits back. Settings edit a local draft (mode,
 * items, amounts, price) copied from the block entity by openSettings and sent to the server only
 * by save.
 */
package dev.jalvatec.cases.client;

import dev.jalvatec.cases.JalvatecCases;
import dev.jalvatec.cases.TraderBlockEntity;
import dev.jalvatec.cases.TraderMenu;
import dev.jalvatec.cases.TraderNet;
import dev.jalvatec.core.client.NotificationToast;
import dev.jalvatec.core.notify.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Экран обменника: торговля по настроенному предложению, а для владельца — настройки
 * с ghost-слотами и полями -/поле/+ (Shift — шаг ×10); предмет подставляется кликом по своему.
 */
public final class TraderScreen extends AbstractContainerScreen<TraderMenu> {
    private static final ResourceLocation COG = JalvatecCases.id("textures/gui/trader/cog.png");
    private static final int W = 200;
    private static final int INV_H = 90;  // высота блока инвентаря игрока
    /**
     * 142 is the largest value panelHeight returns, so the tallest panel starts exactly at topPos.
     */
    private static final int PANEL_MAX = 142; // максимальная высота панели: её низ на линии с инвентарём

    private static final int BLUE = 0xFF4394FF, GOLD = 0xFFFFAA00, CYAN = 0xFF55FFFF;

    private final BlockPos pos;
    /**
     * Click areas registered while drawing the current frame; cleared in render before drawing, so
     * only controls visible this frame can be clicked.
     */
    private final List<Ui.Hit> hits = new ArrayList<>();
    /**
     * Tooltip contents gathered during drawing, either ItemStack or Component, and shown after
     * super.render so they sit on top of everything.
     */
    private final List<Object> tips = new ArrayList<>();
    private int left, top;
    private EditBox countBox;
    private EditBox priceBox;
    private final EditBox[] amountBoxes = new EditBox[2]; // поля количества; значения хранятся в amounts
    /**
     * Layout key of the widgets last built by syncWidgets; the empty string never matches a real
     * key and forces a rebuild.
     */
    private String built = "";
    private int count = 1;
    private boolean settings;
    private TraderBlockEntity.Mode mode = TraderBlockEntity.Mode.BUY;
    private final ItemStack[] items = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final int[] amounts = {1, 1};
    private String price = "";
    /**
     * Index of the ghost slot that the next inventory click fills, or -1 when none is waiting.
     */
    private int target;
    /**
     * Screen rectangles of the ghost slots, set by renderSettings and reset to null at the start
     * of every renderBg, so they are null outside the settings view.
     */
    private final Rect2i[] slotRects = new Rect2i[2];

    public Rect2i ghostRect(int i) {
        // Returns null unless settings are open and the player may still edit, so callers can
        // treat null as no drop target.
        return editing() ? slotRects[i] : null;
    }

    /** Ставит предмет в ghost-слот i (только в настройках). */
    public void setGhost(int i, ItemStack stack) {
        // Only a single item is stored; the draft amount comes from amounts, not the stack.
        // Filling a slot this way also ends any pending target.
        if (editing() && !stack.isEmpty() && slotRects[i] != null) {
            items[i] = stack.copyWithCount(1);
            target = -1;
        }
    }

    /** Номер ghost-слота под точкой или -1. */
    public int ghostSlotAt(double x, double y) {
        for (int i = 0; i < 2; i++) {
            var r = slotRects[i];
            // Coordinates are truncated to int before the hit test, matching the integer
            // rectangles.
            if (editing() && r != null && r.contains((int) x, (int) y)) return i;
        }
        return -1;
    }

    public TraderScreen(TraderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.pos = menu.pos;
        // 222 is the 200-wide panel plus the cog button placed 2 px to its right and 20 px wide.
        this.imageWidth = 222;
        // 232 is PANEL_MAX 142 plus the 90-pixel inventory block below it.
        this.imageHeight = 232;
    }

    public static void onResult(TraderNet.Result result) {
        NotificationToast.show(
                result.ok() ? Notification.Kind.SUCCESS : Notification.Kind.ERROR,
                Component.literal(result.message()));
        // Any result produces a toast, but only a success seen while this screen is open plays the
        // sound and leaves settings.
        if (result.ok() && Minecraft.getInstance().screen instanceof TraderScreen screen) {
            Ui.play(Ui.SUCCESS, 2.0f);
            screen.settings = false; // после успеха возвращаемся к торговле
        }
    }

    private TraderBlockEntity be() {
        // Null when there is no level or the block at pos is no longer a trader; render closes the
        // screen in that case.
        return minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof TraderBlockEntity trader
                ? trader : null;
    }

    private boolean owner(TraderBlockEntity trader) {
        return trader.canEdit(minecraft.player);
    }

    private boolean editing() {
        TraderBlockEntity trader = be();
        // Edit permission is rechecked on every call, so losing it drops the player back to the
        // trade view even with the settings flag still set.
        return settings && trader != null && owner(trader);
    }

    private void openSettings(TraderBlockEntity trader) {
        settings = true;
        mode = trader.mode;
        for (int i = 0; i < 2; i++) {
            items[i] = trader.items[i].copy();
            amounts[i] = trader.amounts[i];
        }
        // The draft price is shown as at least 1, even when the stored price is 0 or negative.
        price = String.valueOf(Math.max(1, trader.price));
        // Points the target at the first slot that still needs an item: slot 0 if empty, otherwise
        // slot 1 for SWAP when it is empty, otherwise none.
        target = items[0].isEmpty() ? 0 : mode == TraderBlockEntity.Mode.SWAP && items[1].isEmpty() ? 1 : -1;
    }

    private void save() {
        // Same readiness rule that renderSettings uses to show the Done button, so Enter cannot
        // send an incomplete offer.
        if (items[0].isEmpty() || mode == TraderBlockEntity.Mode.SWAP && items[1].isEmpty()) return;
        raiseToMin();
        // An empty price field is sent as 0 after raiseToMin has had a chance to lift it.
        PacketDistributor.sendToServer(new TraderNet.Save(pos, mode.ordinal(), items[0], items[1],
                amounts[0], amounts[1], parse(price, 0)));
    }

    /** Не даёт цене опуститься ниже unitPrice × количество. */
    private void raiseToMin() {
        if (mode == TraderBlockEntity.Mode.SWAP || items[0].isEmpty()) return;
        Integer unit = AuctionScreen.unitPrice(items[0]);
        // Long multiplication keeps unit × amount from overflowing; for example a unit of 150 with
        // amount 10 gives a minimum of 1500, so a typed 1000 becomes 1500.
        long min = unit == null ? 0 : (long) unit * amounts[0];
        // Capped at the price box's own maximum so the raised value stays within what the box
        // accepts.
        if (min > 99_999_999L) min = 99_999_999L;
        if (parse(price, 0) < min) {
            price = String.valueOf(min);
            if (priceBox != null) priceBox.setValue(price);
        }
    }

    /**
     * Empty text yields the caller's default; text that does not parse, such as a digit string
     * past int range, yields Integer.MAX_VALUE, which callers then clamp down to their maximum.
     */
    private static int parse(String value, int empty) {
        try { return value.isEmpty() ? empty : Integer.parseInt(value); }
        catch (NumberFormatException ex) { return Integer.MAX_VALUE; }
    }

    private EditBox numberBox(int x, int y, int width, int maxLength, int max,
                              String value, Consumer<String> onChange) {
        // The box is inset 4 px into the 18-pixel frame drawn separately by field, and has no
        // border of its own.
        EditBox box = new EditBox(font, x + 4, y + 4, width - 6, 10, Component.empty());
        box.setBordered(false);
        box.setMaxLength(maxLength);
        box.setTextColor(CYAN);
        // Only digits are accepted, so parse never sees signs or letters, though it can still see
        // an empty string.
        box.setFilter(text -> text.chars().allMatch(Character::isDigit));
        box.setValue(value);
        box.setResponder(text -> {
            if (!text.isEmpty() && parse(text, 0) > max) {
                box.setValue(String.valueOf(max)); // значение выше max обрезается до max
                return;
            }
            onChange.accept(text);
        });
        addRenderableWidget(box);
        return box;
    }

    /** Пересоздаёт поля только при смене режима или положения панели, чтобы не сбивать ввод. */
    private void syncWidgets(TraderBlockEntity trader) {
        // The draft mode is used while editing and the block's mode otherwise; configured is part
        // of the key so the count box appears once the offer becomes configured while the screen
        // is open.
        boolean edit = settings && owner(trader);
        // left and top are in the key because top moves with the panel height, for example when a
        // settings tab changes mode.
        String key = edit + "/" + (edit ? mode : trader.mode) + "/" + trader.configured() + "/" + left + "/" + top;
        if (key.equals(built)) return;
        built = key;
        clearWidgets();
        amountBoxes[0] = amountBoxes[1] = null;
        priceBox = countBox = null;
        int x = left, y = top;
        if (edit) {
            if (mode == TraderBlockEntity.Mode.SWAP) {
                for (int i = 0; i < 2; i++) {
                    int cx = x + (i == 0 ? 58 : 142);
                    // Copy of the loop index so each amount box's lambda writes its own entry of
                    // amounts.
                    int k = i;
                    amountBoxes[i] = numberBox(cx - 17, y + 94, 34, 2, 64,
                            String.valueOf(amounts[i]), text -> amounts[k] = Math.max(1, parse(text, 1)));
                }
            } else {
                priceBox = numberBox(x + 8, y + 52, 100, 8, 99_999_999,
                        price, text -> price = text);
                amountBoxes[0] = numberBox(x + 26, y + 84, 46, 2, 64,
                        String.valueOf(amounts[0]), text -> amounts[0] = Math.max(1, parse(text, 1)));
            }
        } else if (trader.configured()) {
            int ry = y + (trader.mode == TraderBlockEntity.Mode.SWAP ? 90 : 78);
            countBox = numberBox(x + 28, ry, 40, 2, 64, String.valueOf(count),
                    text -> count = Math.max(1, parse(text, 1)));
        }
    }

    /** Значение бокса синхронизируется только когда он не в фокусе — иначе съедаем ввод. */
    private static void normalize(EditBox box, int min, int value) {
        if (box == null || box.isFocused()) return;
        // Example: after a field is left empty, count stays 1, and once it loses focus its text is
        // set back to "1".
        if (!box.getValue().equals(String.valueOf(value))) box.setValue(String.valueOf(Math.max(min, value)));
    }

    private void step(EditBox box, int delta, int max) {
        // Holding Shift multiplies the step by ten; for example 60 plus 10 is clamped to 64, and
        // empty text counts as 1.
        int change = Screen.hasShiftDown() ? delta * 10 : delta;
        // Setting the text goes through the box's responder, which updates the backing count or
        // amount.
        box.setValue(String.valueOf(Math.clamp((long) parse(box.getValue(), 1) + change, 1, max)));
    }

    /** Высота панели: настройки 142/132, не настроен 50, торговля 116/104. */
    private int panelHeight(TraderBlockEntity trader) {
        if (settings && owner(trader))
            return mode == TraderBlockEntity.Mode.SWAP ? 142 : 132;
        if (!trader.configured()) return 50;
        return trader.mode == TraderBlockEntity.Mode.SWAP ? 116 : 104;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        TraderBlockEntity trader = be();
        if (trader == null) {
            // The trader block is gone, so the screen closes instead of drawing.
            onClose();
            return;
        }
        int ph = panelHeight(trader);
        left = leftPos;
        top = topPos + PANEL_MAX - ph; // низ ячейки всегда на PANEL_MAX — на линии с инвентарём игрока
        // Layout must be computed before syncWidgets, since the widget positions and layout key
        // depend on left and top.
        syncWidgets(trader);
        normalize(countBox, 1, count);
        normalize(amountBoxes[0], 1, amounts[0]);
        normalize(amountBoxes[1], 1, amounts[1]);
        // пустую цену заменяем на "0" только вне фокуса, чтобы не мешать набору
        if (priceBox != null && !priceBox.isFocused() && price.isEmpty()) priceBox.setValue("0");
        // Only while unfocused, so the price is not overwritten mid-typing.
        if (priceBox != null && !priceBox.isFocused()) raiseToMin(); // поднимаем до минимальной цены
        // Cleared before super.render, whose renderBg call draws the panel and repopulates both
        // lists for this frame.
        hits.clear();
        tips.clear();
        super.render(g, mouseX, mouseY, partialTick);
        // Tooltips are suppressed while an item is held on the cursor.
        if (menu.getCarried().isEmpty()) {
            for (Object tip : tips) {
                if (tip instanceof ItemStack stack) g.renderTooltip(font, stack, mouseX, mouseY);
                else if (tip instanceof Component text) g.renderTooltip(font, text, mouseX, mouseY);
            }
            renderTooltip(g, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        TraderBlockEntity trader = be();
        if (trader == null) return;
        // прямоугольники ghost-слотов заново заполняет отрисовка настроек
        slotRects[0] = slotRects[1] = null;
        int x = left, y = top, ph = panelHeight(trader);
        g.fill(x, y, x + W, y + ph, 0xFF555555);
        g.fill(x + 1, y + 1, x + W - 1, y + ph - 1, 0xFF1B1B1B);
        if (settings && owner(trader)) {
            renderSettings(g, x, y, mouseX, mouseY);
        } else {
            renderTrade(g, trader, x, y, mouseX, mouseY);
        }
        // The inventory always starts at PANEL_MAX, whatever height the panel above it has.
        renderInventory(g, leftPos, topPos + PANEL_MAX);
    }

    @Override
    protected void init() {
        super.init();
        built = ""; // init после ресайза/возврата — пересоздать боксы
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }

    private void renderTrade(GuiGraphics g, TraderBlockEntity trader, int x, int y, int mx, int my) {
        g.drawCenteredString(font, trader.mode.title, x + 100, y + 8, 0xFFFFFFFF);
        // Opening settings reloads the draft from the block each time, discarding any earlier
        // unsaved edits.
        if (owner(trader)) cog(g, x, y, mx, my, () -> openSettings(trader));
        if (!trader.configured()) {
            g.drawCenteredString(font, owner(trader) ? "Настройте обменник" : "Обменник ещё не настроен",
                    x + 100, y + 28, 0xFFAAAAAA);
            return;
        }
        // The chosen count scales every shown amount and the total price; for example a price of
        // 250 with count 3 shows 750.
        int n = count;
        int ry;
        if (trader.mode == TraderBlockEntity.Mode.SWAP) {
            // These slots get no action, so in the trade view they show tooltips but register no
            // click area.
            slot(g, trader.items[0].copyWithCount(trader.amounts[0] * n), x + 40, y + 22, false, mx, my, null);
            arrow(g, x + 100, y + 40);
            slot(g, trader.items[1].copyWithCount(trader.amounts[1] * n), x + 124, y + 22, false, mx, my, null);
            metric(g, "Сделок: ", String.valueOf(trader.trades), GOLD,
                    x + 100 - font.width("Сделок: " + trader.trades) / 2, y + 64);
            g.drawString(font, "Количество:", x + 8, y + 78, 0xFFFFFFFF);
            ry = y + 90;
        } else {
            metric(g, "Стоимость: ", money((long) trader.price * n), BLUE, x + 8, y + 28);
            metric(g, "Сделок: ", String.valueOf(trader.trades), GOLD, x + 8, y + 44);
            slot(g, trader.items[0].copyWithCount(trader.amounts[0] * n), x + W - 8 - 36, y + 22, false, mx, my, null);
            g.drawString(font, "Количество:", x + 8, y + 66, 0xFFFFFFFF);
            ry = y + 78;
        }
        button(g, "-", x + 8, ry, 18, 18, mx, my, () -> step(countBox, -1, 64));
        field(g, x + 28, ry, 40, 18);
        button(g, "+", x + 70, ry, 18, 18, mx, my, () -> step(countBox, 1, 64));
        button(g, trader.mode.button, x + 92, ry, 100, 18, mx, my, () ->
                PacketDistributor.sendToServer(new TraderNet.Trade(pos, count)));
    }

    private void renderSettings(GuiGraphics g, int x, int y, int mx, int my) {
        TraderBlockEntity.Mode[] modes = TraderBlockEntity.Mode.values();
        // Exactly three tabs are drawn from the mode constants, 57 px apart and 54 px wide.
        for (int i = 0; i < 3; i++) {
            TraderBlockEntity.Mode tab = modes[i];
            tab(g, tab.tab, x + 6 + i * 57, y + 5, 54, 16, mode == tab, mx, my, () -> {
                mode = tab;
                // Switching to SWAP with no second item makes slot 1 the next one filled from the
                // inventory.
                if (tab == TraderBlockEntity.Mode.SWAP && items[1].isEmpty()) target = 1;
            });
        }
        // Leaving settings here sends nothing; the draft stays local until save.
        cog(g, x, y, mx, my, () -> settings = false);
        g.drawCenteredString(font, mode.title, x + 100, y + 28, 0xFFFFFFFF);
        int by;
        if (mode == TraderBlockEntity.Mode.SWAP) {
            slot(g, items[0].copyWithCount(amounts[0]), x + 40, y + 42, target == 0, mx, my, () -> pick(0));
            // Rectangles are registered here so ghostRect and ghostSlotAt match what is drawn this
            // frame.
            slotRects[0] = new Rect2i(x + 40, y + 42, 36, 36);
            arrow(g, x + 100, y + 60);
            slot(g, items[1].copyWithCount(amounts[1]), x + 124, y + 42, target == 1, mx, my, () -> pick(1));
            slotRects[1] = new Rect2i(x + 124, y + 42, 36, 36);
            for (int i = 0; i < 2; i++) {
                int cx = x + (i == 0 ? 58 : 142);
                EditBox box = amountBoxes[i];
                g.drawCenteredString(font, "Количество:", cx, y + 83, 0xFFFFFFFF);
                button(g, "-", cx - 35, y + 93, 16, 18, mx, my, () -> step(box, -1, 64));
                field(g, cx - 17, y + 93, 34, 18);
                button(g, "+", cx + 19, y + 93, 16, 18, mx, my, () -> step(box, 1, 64));
            }
            by = y + 117;
        } else {
            g.drawString(font, "Стоимость: ", x + 8, y + 42, 0xFFFFFFFF);
            field(g, x + 8, y + 51, 100, 18);
            g.drawString(font, "Количество:", x + 8, y + 74, 0xFFFFFFFF);
            button(g, "-", x + 8, y + 83, 16, 18, mx, my, () -> step(amountBoxes[0], -1, 64));
            field(g, x + 26, y + 83, 46, 18);
            button(g, "+", x + 74, y + 83, 16, 18, mx, my, () -> step(amountBoxes[0], 1, 64));
            slot(g, items[0].copyWithCount(amounts[0]), x + W - 8 - 36, y + 44, target == 0, mx, my, () -> pick(0));
            slotRects[0] = new Rect2i(x + W - 8 - 36, y + 44, 36, 36);
            // подсказка минимальной цены
            var minPrice = items[0].isEmpty() ? null : AuctionScreen.unitPrice(items[0]);
            if (minPrice != null) {
                String hint = "Мин.: " + money((long) minPrice * amounts[0]);
                g.drawString(font, hint, x + W - 8 - font.width(hint), y + 88, 0xFFAAAAAA);
            }
            by = y + 107;
        }
        boolean ready = !items[0].isEmpty() && (mode != TraderBlockEntity.Mode.SWAP || !items[1].isEmpty());
        if (ready) {
            button(g, "Готово", x + 8, by, W - 16, 18, mx, my, this::save);
        } else {
            g.drawCenteredString(font, "Выберите предмет в инвентаре", x + 100, by + 5, 0xFFAAAAAA);
        }
    }

    private void pick(int i) {
        // Clicking the slot that is already targeted clears its item; clicking another slot only
        // selects it.
        if (target == i) items[i] = ItemStack.EMPTY;
        target = i;
    }

    /** Подпись белым, значение заданным цветом. */
    private void metric(GuiGraphics g, String label, String value, int color, int x, int y) {
        g.drawString(font, label, x, y, 0xFFFFFFFF);
        g.drawString(font, value, x + font.width(label), y, color);
    }

    private void arrow(GuiGraphics g, int cx, int cy) {
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        // Scaled ×2, so a y of -4 puts the arrow glyph roughly centered on cy.
        g.pose().scale(2, 2, 1);
        g.drawCenteredString(font, "→", 0, -4, 0xFF8B8B8B);
        g.pose().popPose();
    }

    /** Ячейка 36×36 с предметом в двойном масштабе; с action — кликабельна. */
    private void slot(GuiGraphics g, ItemStack stack, int x, int y, boolean selected,
                      int mx, int my, Runnable action) {
        // A white border marks the slot that the next inventory click will fill.
        g.fill(x, y, x + 36, y + 36, selected ? 0xFFFFFFFF : 0xFF3A3A3A);
        g.fill(x + 1, y + 1, x + 35, y + 35, 0xFF0E0E0E);
        boolean over = mx >= x && mx < x + 36 && my >= y && my < y + 36;
        if (!stack.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(x + 2, y + 2, 0);
            // The 16-pixel item is drawn at double size, filling 32 of the 36 pixels inside a
            // 2-pixel margin.
            g.pose().scale(2, 2, 1);
            g.renderItem(stack, 0, 0);
            g.renderItemDecorations(font, stack, 0, 0);
            g.pose().popPose();
            if (over) tips.add(stack);
        } else if (action != null)
            g.drawCenteredString(font, "+", x + 18, y + 14, 0xFF5F5F5F);
        // Only clickable slots get a hover highlight and a click area.
        if (action != null) {
            if (over) g.fill(x + 1, y + 1, x + 35, y + 35, 0x30FFFFFF);
            hits.add(new Ui.Hit(x, y, 36, 36, action));
        }
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, int h, int mx, int my, Runnable action) {
        boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
        // Three fills make a bevel: the dark base shows on the bottom-right edge, the light fill
        // on the top-left edge, and the face covers the rest.
        g.fill(x, y, x + w, y + h, 0xFF16418A);
        g.fill(x, y, x + w - 1, y + h - 1, over ? 0xFF8CC0FF : 0xFF5A9BFF);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, over ? 0xFF3C82EA : 0xFF2A6FD6);
        g.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        hits.add(new Ui.Hit(x, y, w, h, action));
    }

    private void tab(GuiGraphics g, String label, int x, int y, int w, int h, boolean selected,
                     int mx, int my, Runnable action) {
        boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, selected ? 0xFF8B8B8B : 0xFF3A3A3A);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                selected ? 0xFF404040 : over ? 0xFF333333 : 0xFF262626);
        g.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2,
                selected ? 0xFFFFFFFF : 0xFFBBBBBB);
        hits.add(new Ui.Hit(x, y, w, h, action));
    }

    private static void field(GuiGraphics g, int x, int y, int w, int h) {
        // Only the frame is drawn; the EditBox widget renders the text on top of it.
        g.fill(x, y, x + w, y + h, 0xFF3A3A3A);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF0B0B0B);
    }

    private void cog(GuiGraphics g, int x, int y, int mx, int my, Runnable action) {
        // The cog sits just past the panel's right edge, inside the 222-pixel image width.
        int bx = x + W + 2, by = y;
        button(g, "", bx, by, 20, 20, mx, my, action);
        g.blit(COG, bx + 2, by + 2, 0, 0, 16, 16, 16, 16);
        if (mx >= bx && mx < bx + 20 && my >= by && my < by + 20)
            tips.add(Component.literal("Настройки"));
    }

    private void renderInventory(GuiGraphics g, int x, int y) {
        // тёмно-серая рамка, светлый фон, слоты с белым бликом
        g.fill(x, y, x + W, y + INV_H, 0xFF555555);
        g.fill(x + 1, y, x + W - 1, y + INV_H - 1, 0xFFC6C6C6);
        for (Slot slot : menu.slots) {
            // Slot coordinates are relative to the screen origin; the 18-pixel square drawn one
            // pixel up and left leaves a white highlight on the right and bottom edges.
            int sx = leftPos + slot.x - 1, sy = topPos + slot.y - 1;
            g.fill(sx, sy, sx + 18, sy + 18, 0xFFFFFFFF);
            g.fill(sx, sy, sx + 17, sy + 17, 0xFF373737);
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF8B8B8B);
        }
    }

    private static String money(long n) {
        // Root-locale grouping separators are replaced with spaces, for example 1234567 becomes "1
        // 234 567".
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ');
    }

    /** В настройках клик по предмету инвентаря ставит его в выбранный ghost-слот. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!(getChildAt(mouseX, mouseY).orElse(null) instanceof EditBox))
            setFocused(null); // клик мимо поля снимает с него фокус
        // The click fills the targeted ghost slot only when the hovered slot has an item and the
        // cursor is empty; it is consumed, so the item is not picked up.
        if (editing() && target >= 0 && hoveredSlot != null && hoveredSlot.hasItem()
                && menu.getCarried().isEmpty()) {
            Ui.play(Ui.CLICK, 0.85f);
            items[target] = hoveredSlot.getItem().copyWithCount(1);
            // In SWAP, after filling slot 0 the target moves to an empty slot 1, so two clicks in
            // a row set both sides.
            target = mode == TraderBlockEntity.Mode.SWAP && target == 0 && items[1].isEmpty() ? 1 : -1;
            return true;
        }
        if (button == 0) {
            // Scanned from last to first, so a control drawn later, on top, wins over one beneath
            // it.
            for (int i = hits.size() - 1; i >= 0; i--) {
                if (hits.get(i).contains(mouseX, mouseY)) {
                    Ui.play(Ui.CLICK, 0.85f);
                    hits.get(i).action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int top, int button) {
        // клик по любой своей кнопке или ячейке не считается кликом мимо окна
        return super.hasClickedOutside(mx, my, left, top, button)
                && hits.stream().noneMatch(hit -> hit.contains(mx, my));
    }

    /**
     * Пока поле в фокусе: Esc снимает фокус (экран не закрывается), Enter снимает фокус
     * и сохраняет настройки, остальные клавиши идут в поле.
     */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (getFocused() instanceof EditBox box && box.isFocused()) {
            // GLFW key codes: 256 is Escape, 257 and 335 are Enter and keypad Enter.
            if (key == 256) setFocused(null);
            else if (key == 257 || key == 335) {
                setFocused(null);
                if (editing()) save();
            } else box.keyPressed(key, scan, mods);
            // Returning true keeps keys such as the inventory key from reaching the container
            // screen, which would otherwise handle them while typing.
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /** При смене фокуса старое поле явно теряет фокус. */
    @Override
    public void setFocused(GuiEventListener listener) {
        // The old box is unfocused explicitly, so normalize and the price checks in render see it
        // as inactive.
        if (getFocused() instanceof EditBox old && old != listener) old.setFocused(false);
        super.setFocused(listener);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }
}
