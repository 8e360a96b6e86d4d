/*
 * Shows two server leaderboards side by side. The constructor sends a RequestRatings packet, and
 * onData fills coins, playtime and message when the reply lands while this screen is still open.
 * render scales a layout designed for a 1080-pixel-high window down to the real window. It then
 * draws each list through column, which formats values as coins or as time depending on its flag.
 * Until data arrives, the message field shows its loading text in gray above two empty panels.
 */
package dev.jalvatec.cases.client;

import com.mojang.blaze3d.platform.Window;

import dev.jalvatec.cases.DailyNet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Экран рейтингов: две колонки — топ игроков по монетам и по времени в игре. Рисуется масштабом,
 *  как {@link DailyScreen}. */
public class RatingsScreen extends Screen {

    private static final float COL_W = 520f;
    private static final float ROW_H = 44f;
    private static final float GAP = 40f;

    private List<DailyNet.Rating> coins = List.of();
    private List<DailyNet.Rating> playtime = List.of();
    private String message = "Загружаю…";

    public RatingsScreen() {
        super(Component.literal("Рейтинги"));
        // Запросить у сервера топы игроков.
        PacketDistributor.sendToServer(new DailyNet.RequestRatings());
    }

    /** Ответ сервера; приходит, только пока этот экран открыт. */
    public static void onData(DailyNet.RatingsData p) {
        // A reply that arrives after the screen was closed or replaced is dropped, since only the
        // open screen holds the lists.
        if (Minecraft.getInstance().screen instanceof RatingsScreen s) {
            s.coins = p.coins();
            s.playtime = p.playtime();
            s.message = p.message();
        }
    }

    /** Секунды в игре в виде «12Ч 05М». */
    static String hours(long seconds) {
        // Zero gets its own "0С" text. Larger values are capped at Integer.MAX_VALUE before the
        // int cast, so a huge total cannot wrap to a negative number.
        return seconds == 0 ? "0С" : DailyScreen.time((int) Math.min(Integer.MAX_VALUE, seconds));
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (minecraft.level != null) renderBlurredBackground(partialTick);
        gfx.fillGradient(0, 0, width, height, 0xE6020543, 0xE6000117);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        renderBackground(gfx, mouseX, mouseY, partialTick);
        Window window = minecraft.getWindow();
        // Как в DailyScreen: единицы раскладки — пиксели при высоте окна 1080.
        float base = (float) (window.getHeight() / 1080f / window.getGuiScale());
        float rowW = 2 * COL_W + GAP;
        // The layout is rowW = 2 * 520 + 40 = 1080 units plus a 60-unit margin, so a narrow screen
        // drops scale below base to fit both columns. Example: at width 960, 960 / 1140 ≈ 0.84, so
        // scale stays 0.5, sw becomes 1920 and x0 = (1920 − 1080) / 2 = 420.
        float scale = Math.min(base, width / (rowW + 60f));
        float sw = width / scale, sh = height / scale;

        gfx.pose().pushPose();
        gfx.pose().scale(scale, scale, 1f);
        // The mouse position is divided by scale so that Ui hit tests use the same layout units as
        // the drawing calls.
        Ui ui = new Ui(gfx, mouseX / scale, mouseY / scale);
        float y = 200f, x0 = (sw - rowW) / 2f;
        String title = "Рейтинги";
        ui.title(title, (sw - ui.titleWidth(title, 48)) / 2f, y - 120f, 48f, 0xFFFFFFFF);
        column(ui, "Монеты", coins, x0, y, true);
        column(ui, "Время в игре", playtime, x0 + COL_W + GAP, y, false);
        if (message != null && !message.isEmpty()) {
            Component t = Component.literal(message);
            // The text is gray when both lists are empty (still loading, or nothing to show) and
            // light red when it accompanies data.
            ui.seven(t, (sw - ui.width(t, 24)) / 2f, sh - 120f, 24f,
                    coins.isEmpty() && playtime.isEmpty() ? Ui.GRAY : Ui.LIGHT_RED);
        }
        gfx.pose().popPose();
        Ui.lastHover = ui.hovered;
    }

    private static void column(Ui ui, String head, List<DailyNet.Rating> rows, float x, float y, boolean money) {
        // Max(1, size) keeps one row of height under the header, so an empty list still draws a
        // panel.
        float h = 60f + Math.max(1, rows.size()) * ROW_H;
        ui.fill(x, y, x + COL_W, y + h, Ui.BACKGROUND);
        ui.fill(x, y, x + COL_W, y + 50f, Ui.HEADER);
        ui.seven(Component.literal(head), x + 16f, y + 14f, 24f, 0xFFFFFFFF);
        for (int i = 0; i < rows.size(); i++) {
            DailyNet.Rating r = rows.get(i);
            float ry = y + 60f + i * ROW_H;
            ui.seven(Component.literal((i + 1) + ". " + r.name()), x + 16f, ry, 22f, 0xFFFFFFFF);
            Component value = Component.literal(money ? CasesClient.coins(r.value()) : hours(r.value()));
            // The value is right-aligned 16 units from the column's right edge by subtracting its
            // measured width at the same 22-unit size.
            ui.seven(value, x + COL_W - 16f - ui.width(value, 22f), ry, 22f, money ? Ui.CURRENCY : Ui.GRAY);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the ratings are open.
        return false;
    }
}
