/*
 * Client screen for a case shop. It draws a sliding window with the player's face and currency
 * counters, tabs for the server's case list and a basket of owned cases, a scrolling grid of case
 * cards, and at most one modal layered on top. Server packets arrive through onData, onBasket and
 * onResult, which update the balance and guarantee progress and move the modal along its chain:
 * BuyModal, then RouletteModal, then CongratsModal, which goes back to BuyModal or closes. Each
 * render rebuilds the clickable hit list and the scale s, and mouseClicked uses both from the last
 * frame.
 */
package dev.jalvatec.cases.client;

import com.mojang.blaze3d.platform.Window;

import dev.jalvatec.cases.DailyNet;
import dev.jalvatec.cases.Net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Case shop.
 *
 * <p>The UI is laid out in a fixed dp frame (a 1360x800 window) and scaled as a whole per render pass.
 *
 * <p>Rendered directly with GuiGraphics, not through addRenderableWidget.
 */
public class ShopScreen extends Screen {
    // === GEOMETRY (native dp) ============================================================================
    /** Window and background. */
    private static final float W = 1360, H = 800;
    /** Card grid viewport. */
    private static final float VIEW_W = 1215, VIEW_H = 656;
    /**
     * One shared generator fills the roulette strips and the stop jitter for every RouletteModal.
     */
    private static final Random RANDOM = new Random();

    /** Last synchronized case state. */
    private Net.CasesData data = CasesClient.data;
    /**
     * Zero until the first onData or onResult; both packets overwrite these values.
     */
    private int balance, deluxe;
    /** Guarantee progress by case: [red, gold]. */
    private final Map<String, List<Integer>> progress = new HashMap<>();
    /** Used for the open animation. */
    private final long openedAt = Util.getMillis();

    /** Vertical offset of the case grid viewport. */
    private float scroll;
    /**
     * Null means the window itself is interactive; transitions replace the whole object instead of
     * changing its state.
     */
    private Modal modal;
    /** Current tab. */
    private boolean basketTab;
    /**
     * basket and basketCounts are read with the same index i in renderWindow, so they must stay
     * the same length and order.
     */
    private List<Net.CaseView> basket = List.of();
    private List<Integer> basketCounts = List.of();
    /**
     * Only replaced by a non-empty packet error, by a basket result, by a tab change or by an open
     * click.
     */
    private String basketError = "";
    /** Case whose basket item is being opened. */
    private String basketPending;
    /** Hit areas for the current frame. Mouse events are processed in reverse order. */
    private List<Ui.Hit> hits = List.of();
    /** GUI scale for the current render pass. */
    private float s;

    public ShopScreen() {
        super(Component.literal("Кейсы"));
        // Uses the client's cached state so the screen has content before the fresh request below
        // is answered.
        if (data != null) onData(data);
        CasesClient.request();
    }

    /** Applies a server state update. */
    void onData(Net.CasesData packet) {
        data = packet;
        balance = packet.balance();
        deluxe = packet.deluxe();
        // Merges by case id, so entries for cases missing from this packet are kept.
        packet.cases().forEach(c -> progress.put(c.id(), c.progress()));
    }

    /** Opens the buy modal for the given case. */
    void openCase(String caseId) {
        // Ignored until the first state packet arrives.
        if (data == null) return;
        data.cases().stream().filter(c -> c.id().equals(caseId)).findFirst()
                .ifPresent(c -> modal = new BuyModal(c, 1));
    }

    void onBasket(DailyNet.BasketData packet) {
        basket = packet.cases();
        basketCounts = packet.counts();
        // An empty error leaves the previous message shown.
        if (!packet.error().isEmpty()) basketError = packet.error();
    }

    /** Handles the result of opening a case, either bought or from the basket. */
    void onResult(Net.CaseResult result) {
        balance = result.balance();
        deluxe = result.deluxe();
        // An empty progress list means the server sent none, so the stored progress is kept.
        if (!result.progress().isEmpty()) progress.put(result.id(), result.progress());

        // A pending basket open takes precedence over the buy modal. Its roulette gets amount 0,
        // so CongratsModal closes afterwards instead of reopening a BuyModal. If the case is no
        // longer in the basket list, or nothing dropped, no roulette is shown.
        if (result.id().equals(basketPending)) {
            basketPending = null;
            // Assigned even when empty, so a successful open clears an earlier message.
            basketError = result.error();
            basket.stream().filter(c -> c.id().equals(result.id())).findFirst()
                    .filter(view -> !result.drops().isEmpty())
                    .ifPresent(view -> modal = new RouletteModal(view, result.drops(), 0));
        } else if (modal instanceof BuyModal buy && buy.view.id().equals(result.id())) {
            // An error wins over drops. When neither branch matches, only the balance and progress
            // change.
            buy.pending = false;
            if (!result.error().isEmpty()) buy.error = result.error();
            else if (!result.drops().isEmpty())
                modal = new RouletteModal(buy.view, result.drops(), buy.amount);
        }
    }

    // === LAYOUT =================================================================================================

    /**
     * Scale against a 1080p baseline. For aspects narrower than 16:9 the effective
     * window height is reduced, so the GUI still fits horizontally.
     */
    private void updateScale() {
        Window window = Minecraft.getInstance().getWindow();
        float w = window.getWidth(), h = window.getHeight();
        float aspect = w / h;
        // Narrow windows shrink the effective height by the aspect shortfall. Example: 1440x1080
        // has aspect 1.333, a shortfall of 0.444, so heff = 1080 / 1.444 ≈ 748. Windows at 16:9 or
        // wider keep their real height.
        float heff = aspect < (16f / 9f) ? h / (1.0f + ((16f / 9f) - aspect)) : h;
        // Converts to GUI units: 1920x1080 at GUI scale 2 gives s = 0.5.
        s = (float) (heff / 1080f / window.getGuiScale());
    }

    /** Scale that fits a w x h dp frame into the screen with a 60 dp margin. */
    private float fitScale(float base, float w, float h) {
        float sw = width / base, sh = height / base;
        // Can grow beyond base as well as shrink. Example: base 0.5 on a 960x540 GUI gives sw =
        // 1920 and sh = 1080, so min(1860/1360, 1020/800) = 1.275 and the result is 0.6375.
        return base * Math.min((sw - 60) / w, (sh - 60) / h);
    }

    /** Close button: a flat button with a shadowed X in the center. */
    private static void closeButton(Ui ui, GuiGraphics g,
                                    float x, float y, Runnable action) {
        ui.flat(null, x, y, 51, 50, false, action);
        float ix = x + (51 - 14) / 2f, iy = y + (50 - 14) / 2f;
        // Draws the black shadow 1 dp down-right first, then restores white, or every later draw
        // would stay tinted black.
        g.setColor(0, 0, 0, 1);
        ui.icon(Ui.CLOSE, ix + 1, iy + 1, 14, 14, 14, 14);
        g.setColor(1, 1, 1, 1);
        ui.icon(Ui.CLOSE, ix, iy, 14, 14, 14, 14);
    }

    private void closeButton(Ui ui, GuiGraphics g, float x, float y) {
        // Default action just dismisses the current modal.
        closeButton(ui, g, x, y, () -> modal = null);
    }

    /** Scissor in dp -> screen coordinates (scale = s). */
    private void scissor(GuiGraphics g, float x, float y, float w, float h) {
        // Assumes the pose holds only the scale s with no translation, so dp times s gives GUI
        // coordinates. Far edges round up to keep partly covered pixels.
        g.enableScissor((int) (x * s), (int) (y * s),
                (int) Math.ceil((x + w) * s), (int) Math.ceil((y + h) * s));
    }

    private static float outCubic(float t) {
        // t is clamped so values past 1 stay at 1.
        return 1 - (float) Math.pow(1 - Math.min(t, 1), 3);
    }

    private static float outExp(float t) {
        // Snaps to exactly 1 once done, since 1 - 2^(-10t) never reaches it. At t = 0.5 it gives
        // 0.96875.
        return t >= 1 ? 1 : 1 - (float) Math.pow(2, -10 * t);
    }

    // === RENDER =================================================================================================

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The blur is only drawn while a world is loaded.
        if (minecraft.level != null) this.renderBlurredBackground(partialTick);
        g.fillGradient(0, 0, width, height, 0xe6020543, 0xe6000117);
        g.fill(0, 0, width, height, 0x99000000);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        updateScale();
        // The unfitted scale is kept so the modal can be fitted on its own below.
        float base = s;
        float windowScale = fitScale(base, W, H);
        s = windowScale;
        float sw = width / s, sh = height / s;
        // Mouse position in dp, matching the scaled pose.
        double mx = mouseX / s, my = mouseY / s;

        List<Object> tooltips = new ArrayList<>();

        // The window is 1360 dp wide and 800 dp high, centered and slid in from the top.
        g.pose().pushPose();
        g.pose().scale(s, s, 1);
        Ui ui = new Ui(g, mx, my);
        ui.blocked = modal != null; // the window beneath an open modal is inactive
        float x = (sw - W) / 2f, y0 = (sh - H) / 2f;
        // Slides in over 250 ms: at t = 0 y is -H, fully above the screen, and from t = 1 it rests
        // at the centred y0.
        float y = -H + (y0 + H) * outExp((Util.getMillis() - openedAt) / 250f);
        renderWindow(ui, g, x, y, tooltips);
        g.pose().popPose();

        // The modal is another layer: blur over the window, then draw the modal on top.
        if (modal != null) {
            // Flushes the window geometry so the second blur covers it.
            g.flush();
            renderBlurredBackground(partialTick);
            g.fillGradient(0, 0, width, height, 0xb236385c, 0xb20b0c24);
            // A modal is never drawn larger than the window; the 1402x889 buy modal is shrunk to
            // fit.
            s = Math.min(windowScale, fitScale(base, modal.w, modal.h));
            sw = width / s; sh = height / s;
            mx = mouseX / s; my = mouseY / s;
            g.pose().pushPose();
            g.pose().scale(s, s, 1);
            ui = new Ui(g, mx, my);
            modal.render(ui, g, (sw - modal.w) / 2f, (sh - modal.h) / 2f, tooltips);
            g.pose().popPose();
        }

        // Takes the hits of the last Ui only, so while a modal is open the window beneath has no
        // clickable areas.
        hits = ui.hits;
        Ui.lastHover = ui.hovered;
        // Tooltips are rendered in screen coordinates
        for (Object tip : tooltips) {
            // Tooltips gathered while scaled are drawn after the poses are popped, at raw mouse
            // coordinates. Empty components are skipped.
            if (tip instanceof ItemStack is) g.renderTooltip(font, is, mouseX, mouseY);
            else if (tip instanceof Component c && !c.getString().isEmpty())
                g.renderTooltip(font, c, mouseX, mouseY);
        }
    }

    // === WINDOW =================================================================================================

    /** x, y - left corner of the window in dp. */
    private void renderWindow(Ui ui, GuiGraphics g, float x, float y, List<Object> tooltips) {
        // Main panel and header bar.
        ui.fill(x, y, x + W, y + H, Ui.BACKGROUND);
        ui.fill(x, y, x + W, y + 100, Ui.HEADER);

        // === INFO PANEL ====================================================================================
        float ax = x + 104, ay = y + 26; // top-left corner of the avatar frame
        // A 3 dp black frame around the 48 dp face. The strips below add a light bevel on the top
        // and sides and a dark strip on the bottom.
        ui.fill(ax - 3, ay - 3, ax + 51, ay + 51, 0xff000000);
        g.pose().pushPose();
        // PlayerFaceRenderer.draw takes integer coordinates, so the fractional dp position is
        // applied through the pose.
        g.pose().translate(ax, ay, 0);
        PlayerFaceRenderer.draw(g, minecraft.getSkinManager().getInsecureSkin(minecraft.getGameProfile()),
                0, 0, 48);
        g.pose().popPose();
        ui.fill(ax - 3, ay - 3, ax + 51, ay, 0x4dffffff);
        ui.fill(ax - 3, ay, ax, ay + 45, 0x4dffffff);
        ui.fill(ax + 48, ay, ax + 51, ay + 45, 0x4dffffff);
        ui.fill(ax - 3, ay + 48, ax + 51, ay + 51, 0x63000000);

        float cx = ax + 48 + 15;
        ui.seven(Component.literal(minecraft.getUser().getName()), cx, y + 25, 18, 0xffffffff);

        Component coins = Component.literal(String.valueOf(balance));
        ui.icon(Ui.COIN, cx, y + 53, 20, 20, 16, 16);
        ui.text(coins, cx + 23, y + 55, 16, Ui.CURRENCY, 0xff000000, 0.75f, 0.75f);
        // The deluxe counter starts after the coin text's measured width plus a 14 dp gap.
        float dx = cx + 23 + ui.width(coins, 16) + 14;
        ui.icon(Ui.DELUXE, dx, y + 53, 20, 20, 16, 16);
        ui.text(Component.literal(String.valueOf(deluxe)), dx + 23, y + 55, 16, Ui.DELUXE_COLOR, 0xff000000,
                0.75f, 0.75f);

        // === TABS + CLOSE ===================================================================================
        ui.flat(Component.literal("Кейсы"), x + 865, y + 26.5f, 93, 47, !basketTab, () -> switchTab(false));
        // Total number of cases in the basket, shown in the tab label.
        int inBasket = basketCounts.stream().mapToInt(Integer::intValue).sum();
        ui.flat(Component.literal(inBasket > 0 ? "Корзина (" + inBasket + ")" : "Корзина"),
                x + 865 + 93 + 8, y + 26.5f, 150, 47, basketTab, () -> switchTab(true));
        closeButton(ui, g, x + W - 31 - 51, y + 25, this::onClose);

        // === CASE GRID ======================================================================================
        float gx = x + 46, gy = y + 121;
        List<Net.CaseView> cases = basketTab ? basket
                : data == null ? List.of() : data.cases();
        float contentH = cases.isEmpty() ? 0
                : ((cases.size() + 3) / 4) * 410 - 25;
        // Clamped during render because wheel input changes scroll without limits. Example: 795 dp
        // of content in a 656 dp view allows up to 139 dp.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - VIEW_H)));

        // Marks where the grid's hits begin, so only those are filtered below.
        int before = ui.hits.size();
        scissor(g, gx, gy, VIEW_W, VIEW_H);
        for (int i = 0; i < cases.size(); i++) {
            // A count of -1 marks a shop card; otherwise it is the basket count at the same index.
            renderCard(ui, cases.get(i), basketTab ? basketCounts.get(i) : -1,
                    gx + (i % 4) * 310, gy + (i / 4) * 410 - scroll);
        }
        g.disableScissor();
        // Clip hits from the scrolling area to the visible viewport
        ui.hits.subList(before, ui.hits.size()).removeIf(h ->
                h.y() + h.h() / 2f < gy || h.y() + h.h() / 2f > gy + VIEW_H);

        // Page scrolling
        ui.scrollBar(gx + VIEW_W + 43, gy, 10, VIEW_H, VIEW_H, contentH, scroll);

        // The empty message waits for the first state packet, even on the basket tab.
        if (cases.isEmpty() && data != null) {
            Component empty = Component.literal(basketTab
                    ? "Корзина пуста — сюда попадают кейсы из ежедневных наград"
                    : "Список кейсов пуст");
            ui.seven(empty, gx + (VIEW_W - ui.width(empty, 18)) / 2f,
                    gy + VIEW_H / 2f - 9, 18, 0xff595959);
        }
        if (basketTab && !basketError.isEmpty()) {
            Component err = Component.literal(basketError);
            ui.seven(err, x + (W - ui.width(err, 18)) / 2f, y + H - 22, 18, Ui.LIGHT_RED);
        }
    }

    private void switchTab(boolean basket) {
        // Scroll and error reset only on a real tab change.
        if (basketTab != basket) {
            basketTab = basket;
            scroll = 0;
            basketError = "";
        }
    }

    private void renderCard(Ui ui, Net.CaseView view, int count, float x, float y) {
        Ui.Scheme scheme = Ui.Scheme.byName(view.color());
        // Background from gradient + text-panel down to the underline.
        ui.gradient(x, y, x + 285, y + 288, 0, scheme.gradient);
        ui.fill(x, y + 288, x + 285, y + 378, scheme.gradient);
        ui.fill(x, y + 378, x + 285, y + 385, scheme.underline);

        // Card icons are skipped while any modal is open.
        if (modal == null) caseIcon(ui, view, x + 40, y + 25, 205, 120);

        float ty = y + 241;
        ui.title(view.name(), x + (285 - ui.titleWidth(view.name(), 22)) / 2f, ty, 22, 0xffffffff);

        // Basket card: it shows a count and opens the case directly instead of showing a price.
        if (count >= 0) {
            Component pcs = Component.literal(count + " шт.");
            ui.seven(pcs, x + (285 - ui.width(pcs, 18)) / 2f, ty + 22 + 12 + 2, 18, 0xffffb020);
            ui.accent(basketPending != null && basketPending.equals(view.id()) ? "..." : "Открыть",
                    x + 60, y + 308, 165, 47, () -> {
                        // Only one basket open may be in flight; clicks on any card are ignored
                        // until onResult clears basketPending for that id.
                        if (basketPending == null) {
                            basketPending = view.id();
                            basketError = "";
                            CasesClient.openBasket(view.id());
                        }
                    });
        } else {
            // Price next to the currency icon, centered together.
            Component price = Component.literal(String.valueOf(view.price()));
            // Total width of price, 4 dp gap and 18 dp icon, so the pair is centred as one.
            float pw = ui.width(price, 18) + 4 + 18;
            float px = x + (285 - pw) / 2f;
            ui.seven(price, px, ty + 22 + 12 + 2, 18, Ui.currencyColor(view.currency()));
            ui.icon(Ui.currencyIcon(view.currency()), px + ui.width(price, 18) + 4, ty + 22 + 12, 18, 18,
                    16, 16);
            ui.accent("Подробнее", x + 60, y + 308, 165, 47, () -> modal = new BuyModal(view, 1));
        }
    }

    /**
     * Case icon: an uploaded image, a case model, or an item icon
     * (a chest if the item is unknown).
     */
    private static void caseIcon(Ui ui, Net.CaseView view, float x, float y,
                                 float size, float modelSize) {
        // Order of choice: an uploaded image, then a known case model, then an item id.
        if ("upload".equals(view.image())) {
            CaseImages.draw(ui, view.id(), view.imageHash(), x, y, size);
            return;
        }
        if (CaseModel.exists(view.image())) {
            CaseModel.render(ui.g, view.image(), x, y, size, modelSize);
            return;
        }
        var id = ResourceLocation.tryParse(view.image());
        ItemStack stack = id == null ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.get(id));
        // An id that does not parse gives an empty stack, and so does an unknown id, because the
        // item registry falls back to air; both cases show a chest.
        if (stack.isEmpty()) stack = new ItemStack(Items.CHEST);
        // The 16 px item is scaled to 60% of the box and offset by 20% to centre it. Example: size
        // 205 gives k ≈ 7.69, a 123 dp item drawn 41 dp in.
        float k = size * 0.6f / 16f;
        ui.g.pose().pushPose();
        ui.g.pose().translate(x + size * 0.2f, y + size * 0.2f, 0);
        ui.g.pose().scale(k, k, 1);
        ui.g.renderItem(stack, 0, 0);
        ui.g.pose().popPose();
    }

    // === INPUT ======================================================================================================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons are passed on.
        if (button != 0) return false;
        // Uses s from the last render, which matches the layer that produced hits.
        double mx = mouseX / s, my = mouseY / s;
        // Walks hits in reverse so the last drawn, topmost area wins, and only one action runs.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).contains(mx, my)) {
                hits.get(i).action().run();
                return true;
            }
        }
        // Click outside the modal -> close
        if (modal != null) {
            float sw = width / s, sh = height / s;
            float x = (sw - modal.w) / 2f, y = (sh - modal.h) / 2f;
            // Clicks inside the modal but not on a button are consumed without closing it.
            if (mx < x || mx >= x + modal.w || my < y || my >= y + modal.h) modal = null;
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // 60 dp per wheel notch. The value is clamped later by whichever view renders it.
        if (modal != null) modal.scroll -= (float) dy * 60;
        else scroll -= (float) dy * 60;
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Esc closes the modal first.
        if (key == 256 && modal != null) {
            modal = null;
            return true;
        }
        // Otherwise the default handling applies, which closes the screen on Escape.
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // Opening the shop does not pause a single-player game.
        return false;
    }

    // === MODALS =====================================================================================================

    /** Modal window with a fixed size. */
    private abstract static class Modal {
        /**
         * scroll is only used by BuyModal's item grid.
         */
        float w, h, scroll;

        Modal(float w, float h) {
            this.w = w;
            this.h = h;
        }

        void frame(Ui ui, float x, float y, String title) {
            // A 4 dp border, then the panel background inside it.
            ui.fill(x, y, x + w, y + h, 0xff3b3b3b);
            ui.fill(x + 4, y + 4, x + w - 4, y + h - 4, Ui.BACKGROUND);
            ui.title(title, x + (w - ui.titleWidth(title, 25)) / 2f, y + 29, 25, 0xffffffff);
        }

        abstract void render(Ui ui, GuiGraphics g, float x, float y, List<Object> tooltips);
    }

    /** "Details" modal with quantity selection and an item grid of 8 columns. */
    private class BuyModal extends Modal {
        final Net.CaseView view;
        int amount;
        boolean pending;
        String error = "";

        BuyModal(Net.CaseView view, int amount) {
            // Larger than the main window, so render scales it below the window's scale.
            super(1402, 889);
            this.view = view;
            this.amount = amount;
        }

        @Override
        void render(Ui ui, GuiGraphics g, float x, float y, List<Object> tooltips) {
            frame(ui, x, y, "Покупка кейса");
            closeButton(ui, g, x + w - 31 - 51, y + 18);

            // Case icon
            ui.fill(x + 74, y + 77, x + 330, y + 333, Ui.HEADER);
            // Clips the icon to its 256 dp box.
            scissor(g, x + 74, y + 77, 256, 256);
            caseIcon(ui, view, x + 74, y + 77, 256, 150);
            g.disableScissor();

            float ix = x + 340, iy = y + 77;
            ui.fill(ix, iy, ix + 990, iy + 130, Ui.HEADER);
            ui.title(view.name(), ix + 26, iy + 20, 24, 0xffffffff);
            ui.seven(Component.literal("Количество:"), ix + 26, iy + 52, 18, 0xffffffff);

            int[] amounts = {1, 3, 5};
            for (int i = 0; i < amounts.length; i++) {
                int a = amounts[i];
                // Each button captures its own value a for the lambda.
                ui.flat(Component.literal("x" + a), ix + 26 + i * 56, iy + 80, 48, 34, amount == a,
                        () -> amount = a);
            }
            int old = view.price() * amount;
            int now = view.priceFor(amount);
            // Discount compares priceFor with the plain unit price. Example: price 100, amount 3,
            // priceFor 270 gives old 300 and round(100 * 30 / 300) = 10%. The check for 0 avoids
            // dividing by zero on free cases.
            int discount = old == 0 ? 0 : Math.round(100f * (old - now) / old);
            if (discount > 0) {
                MutableComponent d = Component.literal("Скидка: ")
                        .append(Component.literal(discount + "%").withColor(0xffb020));
                ui.seven(d, ix + 26 + 48 * 3 + 16 + 10, iy + 80 + 6, 22, 0xffffffff);
            }

            MutableComponent total = Component.literal("Итого: ");
            if (now < old) {
                total.append(Component.literal(String.valueOf(old))
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.STRIKETHROUGH))
                        .append(Component.literal(" " + now).withColor(Ui.currencyColor(view.currency()) & 0xffffff));
            } else {
                total.append(Component.literal(String.valueOf(old)).withColor(Ui.currencyColor(view.currency()) & 0xffffff));
            }
            float tw = ui.width(total, 20);
            // Right-aligned so the text ends 4 dp before the currency icon.
            ui.seven(total, ix + 970 - 24 - 4 - tw, iy + 30 + 3, 20, 0xffffffff);
            ui.icon(Ui.currencyIcon(view.currency()), ix + 970 - 24, iy + 30, 24, 24, 16, 16);

            ui.accent(pending ? "..." : "Купить", ix + 799, iy + 65, 165, 47, () -> {
                // Blocks repeated sends until onResult clears pending.
                if (!pending) {
                    pending = true;
                    error = "";
                    CasesClient.open(view.id(), amount);
                }
            });

            // Guarantee progress
            if (!view.limits().isEmpty()) renderGuarantees(ui, ix, y + 140 + 77);

            // Item field
            float cx = x + 73, cy = y + 140 + 77 + 146;
            float viewH = 495;
            List<Net.ItemView> items = view.items();
            // Eight columns at a 155 dp pitch with a 150 dp cell. Example: 20 items give 3 rows,
            // so 460 dp, which is less than viewH, so scroll clamps to 0.
            float contentH = ((items.size() + 7) / 8) * 155 - 5;
            scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - viewH)));
            scissor(g, cx, cy, 1236, viewH);
            for (int i = 0; i < items.size(); i++) {
                Net.ItemView it = items.get(i);
                float ex = cx + (i % 8) * 155, ey = cy + (i / 8) * 155 - scroll;
                // Cells entirely outside the viewport are skipped.
                if (ey + 150 < cy || ey > cy + viewH) continue; // outside the viewport
                List<Object> tips = new ArrayList<>();
                ui.cell(ex, ey, it.stack(), it.name(), it.rarity(), tips);
                // Tooltips are kept only while the mouse is vertically inside the viewport, so
                // cells hidden by the clip don't show tips.
                if (ui.my >= cy && ui.my < cy + viewH) tooltips.addAll(tips);
            }
            g.disableScissor();
            ui.scrollBar(cx + 1236 + 10, cy, 10, viewH, viewH, contentH, scroll);

            if (!error.isEmpty()) {
                Component err = Component.literal(error);
                ui.seven(err, x + (w - ui.width(err, 18)) / 2f, y + h - 26, 18, Ui.LIGHT_RED);
            }
        }

        private void renderGuarantees(Ui ui, float bx, float by) {
            ui.fill(bx, by, bx + 990, by + 116, Ui.HEADER);
            ui.title("Прогресс гаранта", bx + 26, by + 24, 20, 0xffffffff);
            List<Integer> limits = view.limits();
            // Progress values with index 0 for red and 1 for gold. A case with no stored progress
            // shows empty bars.
            List<Integer> done = progress.getOrDefault(view.id(), List.of());

            MutableComponent desc = Component.literal("За каждые ")
                    .append(Component.literal(limits.get(0) + " прокрутов").withColor(0xff383c))
                    .append(" вы получаете предмет красной категории.");
            if (limits.size() > 1) {
                desc.append(" За каждые ")
                        .append(Component.literal(limits.get(1) + " прокрутов").withColor(0xffaa00))
                        .append(" - золотой категории.");
            }
            ui.seven(desc, bx + 26, by + 48, ui.fit(desc, 16, 938), Ui.GRAY);

            // At most two bars, red then gold, one per limit.
            for (int k = 0; k < Math.min(2, limits.size()); k++) {
                // max is at least 1 so the segment width never divides by zero.
                int value = k < done.size() ? done.get(k) : 0, max = Math.max(1, limits.get(k));
                int on = k == 0 ? Ui.GUARANT_FIRST_ACTIVE : Ui.GUARANT_SECOND_ACTIVE;
                int off = k == 0 ? Ui.GUARANT_FIRST : Ui.GUARANT_SECOND;
                float barY = by + 72 + k * 16;
                // 878 dp split into max segments with 2 dp gaps. Example: max 10 gives (878 - 18)
                // / 10 = 86 dp each.
                float seg = (878 - (max - 1) * 2f) / max;
                for (int i = 0; i < max; i++) {
                    float sx = bx + 26 + i * (seg + 2);
                    ui.fill(sx, barY, sx + seg, barY + 10, i < value ? on : off);
                }
                // The label caps the shown progress at the limit.
                ui.seven(Component.literal(Math.min(value, max) + "/" + max),
                        bx + 26 + 878 + 22, barY - 2, 14, on);
            }
        }
    }

    /** Spin strips, one for every dropped item. */
    private class RouletteModal extends Modal {
        /**
         * Each strip has 30 cells; the real drop always sits at index 27.
         */
        static final int CELLS = 30, REWARD = 27;
        /**
         * Spin length in milliseconds.
         */
        static final float DURATION = 5800;
        final Net.CaseView view;
        final List<Integer> drops;
        final int amount;
        final List<int[]> tapes = new ArrayList<>();
        final float[] endX;
        final long start = Util.getMillis();
        boolean skipped;
        /**
         * The offset drawn in the previous frame, used by tick to detect marker crossings.
         */
        float lastOffset;

        RouletteModal(Net.CaseView view, List<Integer> drops, int amount) {
            // 382 dp for one strip plus 172 dp per additional drop.
            super(754, 382 + Math.max(drops.size() - 1, 0) * 172);
            this.view = view;
            this.drops = drops;
            this.amount = amount;
            endX = new float[drops.size()];

            for (int r = 0; r < drops.size(); r++) {
                int reward = drops.get(r);
                // Fillers come from items with the same guarant as the reward, or from all items
                // when it is 0. The pool always contains the reward itself, so it is never empty.
                int guarant = view.items().get(reward).guarant();
                List<Integer> pool = new ArrayList<>();
                for (int i = 0; i < view.items().size(); i++)
                    if (guarant == 0 || view.items().get(i).guarant() == guarant) pool.add(i);
                int[] tape = new int[CELLS];
                for (int i = 0; i < CELLS; i++)
                    tape[i] = i == REWARD ? reward : pool.get(RANDOM.nextInt(pool.size()));
                tapes.add(tape);
                // Centres the reward cell under the marker, with a random jitter
                endX[r] = (315 - 75 - REWARD * (150 + 12)) + (RANDOM.nextFloat() * 90 - 45);
            }
        }

        float t() {
            // Skipping jumps straight to the end state.
            return skipped ? 1 : (Util.getMillis() - start) / DURATION;
        }

        @Override
        void render(Ui ui, GuiGraphics g, float x, float y, List<Object> tooltips) {
            frame(ui, x, y, "Открытие кейса");
            float e = outCubic(t());

            for (int r = 0; r < tapes.size(); r++) {
                float rx = x + 62, ry = y + 87 + r * 172;
                // Moves from 0 to endX along the eased curve.
                float offset = endX[r] * e;
                scissor(g, rx, ry, 630, 160);
                int[] tape = tapes.get(r);
                for (int i = 0; i < CELLS; i++) {
                    float cx = rx + offset + i * (150 + 12);
                    // Cells outside the 630 dp window are not drawn.
                    if (cx + 150 < rx || cx > rx + 630) continue;
                    var it = view.items().get(tape[i]);
                    // Tooltips from spinning cells are discarded.
                    ui.cell(cx, ry + 5, it.stack(), it.name(), it.rarity(), new ArrayList<>());
                }
                g.disableScissor();
                ui.icon(Ui.DIVIDER, rx + (315 - 10.5f), ry, 21, 160, 21, 170); // marker at the center
                // Only the first strip plays clicks, so several strips don't multiply the sound.
                if (r == 0) tick(offset);
            }

            if (t() >= 1) {
                // Switches to the summary during render and returns, so no skip button is drawn
                // for a replaced modal.
                modal = new CongratsModal(view, drops, amount);
                return;
            }
            // Setting skipped makes t() return 1, so the next frame jumps to the summary.
            ui.accent("Ускорить", x + (w - 234) / 2f, y + h - 43 - 47, 234, 47,
                    () -> skipped = true);
        }

        /** Click sound each time a cell edge crosses the center marker. */
        private void tick(float offset) {
            if (skipped) return;
            float centre = 630 / 2f; // in the rx coordinate system
            // The offset moves toward negative values, so a cell edge crosses when the centre lies
            // between its new position and its previous one. The loop plays at most one click per
            // frame.
            for (int i = 0; i < CELLS; i++) {
                float before = lastOffset + i * (150 + 12);
                float now = offset + i * (150 + 12);
                if (centre >= now && centre < before) {
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 2f));
                    break;
                }
            }
            lastOffset = offset;
        }
    }

    /** Rewards summary with a continue button. */
    private class CongratsModal extends Modal {
        final Net.CaseView view;
        final List<Integer> drops;
        final int amount;

        CongratsModal(Net.CaseView view, List<Integer> drops, int amount) {
            // Fits all reward cells plus 40 dp on each side, with at least 754 dp. Example: 5
            // drops give 5 × 155 - 5 + 80 = 850.
            super(Math.max(754, drops.size() * 155 - 5 + 80), 382);
            this.view = view;
            this.drops = drops;
            this.amount = amount;
            // The success sound plays once, when the summary is created.
            Ui.play(Ui.SUCCESS, 2f);
        }

        @Override
        void render(Ui ui, GuiGraphics g, float x, float y, List<Object> tooltips) {
            frame(ui, x, y, "Поздравляем!");
            Component desc = Component.literal("Вы получили следующие награды");
            ui.seven(desc, x + (w - ui.width(desc, 18)) / 2f, y + 66, 18, 0xffffffff);

            float rowW = drops.size() * 155 - 5;
            float rx = x + (w - rowW) / 2f;
            for (int i = 0; i < drops.size(); i++) {
                var it = view.items().get(drops.get(i));
                ui.cell(rx + i * 155, y + 94, it.stack(), it.name(), it.rarity(), tooltips);
            }

            ui.accent("Продолжить", x + (w - 234) / 2f, y + 285, 234, 47, () -> {
                // Amount 0 marks a basket opening, which just closes.
                if (amount == 0) {
                    modal = null;
                    return;
                }
                // Reopen the buy modal with the latest case data.
                var fresh = data == null ? view : data.cases().stream()
                        .filter(c -> c.id().equals(view.id())).findFirst().orElse(view);
                modal = new BuyModal(fresh, amount);
            });
        }
    }
}
