/*
 * Shows one reward card per daily stage, using data the server sends back after the constructor
 * requests it. onData fills the stages, the status message and the receipt time, but only while
 * this screen is open. render rebuilds the scale from the window size on every frame, draws the
 * cards in that scaled space and collects their click areas into hits. It then draws the tooltip
 * in unscaled GUI space. mouseClicked divides the mouse position by the same scale to test those
 * hits, and countdowns subtract the time elapsed since receipt.
 */
package dev.jalvatec.cases.client;

import com.mojang.blaze3d.platform.Window;

import dev.jalvatec.cases.DailyNet;
import dev.jalvatec.cases.JalvatecCases;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/** Экран ежедневных наград: карточка на каждую стадию. Весь экран рисуется масштабом,
 *  вычисленным из размера окна. */
public class DailyScreen extends Screen {

    /**
     * Card sizes and gaps are in design units at 1080 pixels of effective window height; render
     * multiplies everything by scale.
     */
    private static final float CARD_W = 422f;
    private static final float CARD_H = 471f;
    private static final float GAP = 24f;
    private static final ResourceLocation CHECKMARK = JalvatecCases.id("textures/gui/daily/checkmark.png");

    /** Цвета рамок карточек по стадии (1..4). */
    private static final int[][] FRAMES = {
            {-6051385, -10525316, -12566701, -14343119, -15395553},
            {-6029594, -16136467, -16685636, -16768149, -15854800},
            {-31215, -2279637, -7861736, -11861243, -14218987},
            {-54, -11427, -4230343, -11985664, -13890036}
    };
    /**
     * Countdown text colour for each stage, indexed with idx - 1 like FRAMES.
     */
    private static final int[] TEXT = {-10525315, -16136467, -2279637, -1795004};
    private static final int OBTAINED = -5179580;

    /**
     * Stays empty until onData runs, so no cards are drawn while loading.
     */
    private List<DailyNet.Stage> stages = List.of();
    private long receivedAt;
    private String message = "Загружаю…";
    private List<Ui.Hit> hits = List.of();
    /**
     * Written on each render and read by mouseClicked, so clicks map to the same space the hits
     * were recorded in.
     */
    private float scale;

    public DailyScreen() {
        super(Component.literal("Ежедневные награды"));
        // Запросить у сервера состояние наград.
        PacketDistributor.sendToServer(new DailyNet.RequestDaily());
    }

    /** Ответ сервера; оставшееся время отсчитывается от момента приёма. */
    public static void onData(DailyNet.DailyData p) {
        // Data arriving after the screen was closed or replaced is dropped.
        if (Minecraft.getInstance().screen instanceof DailyScreen s) {
            s.stages = p.stages();
            s.receivedAt = Util.getMillis();
            s.message = p.message();
        }
    }

    private int secondsLeft(DailyNet.Stage s) {
        // Whole seconds are subtracted, for example 125 s received with 3500 ms elapsed gives 125
        // - 3 = 122, and the result never drops below 0.
        return (int) Math.max(0, s.secondsLeft() - (Util.getMillis() - receivedAt) / 1000);
    }

    /** Cекунды до выдачи в виде подписи на карточке. */
    static String time(int seconds) {
        // 3725 s gives "1Ч 02М", 150 s gives "2М" and 59 s gives "59С". Zero still shows "1С"
        // because of Math.max.
        int h = seconds / 3600, m = seconds % 3600 / 60;
        return h > 0 ? h + "Ч " + String.format("%02d", m) + "М" :
                m > 0 ? m + "М" : Math.max(seconds, 1) + "С";
    }

    /**
     * An empty case name marks a coin-only stage, so the coin label replaces it.
     */
    private static String reward(DailyNet.Stage s) {
        return s.caseName().isEmpty() ? CasesClient.coins(s.coins()) : s.caseName();
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Blur is only applied when a world is loaded; the translucent gradient is always drawn
        // over it.
        if (minecraft.level != null) renderBlurredBackground(partialTick);
        gfx.fillGradient(0, 0, width, height, 0xE6020543, 0xE6000117);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        renderBackground(gfx, mouseX, mouseY, partialTick);
        Window window = minecraft.getWindow();
        float ww = window.getWidth(), wh = window.getHeight();
        float aspect = ww / wh;
        // Windows narrower than 16:9 use a smaller effective height, for example 1440x1080 has
        // aspect 1.333, giving 1080 / 1.444 ≈ 748.
        float heff = aspect < 16f / 9f ? wh / (1f + (16f / 9f - aspect)) : wh;
        // Divided by the GUI scale because width and height are already in GUI units.
        float base = (float) (heff / 1080f / window.getGuiScale());
        // With 4 stages the row is 4 * 446 - 24 = 1760 units; Math.max keeps one card's width when
        // the list is empty.
        float rowW = Math.max(1, stages.size()) * (CARD_W + GAP) - GAP;
        // The second bound makes the whole row plus a 30-unit margin on each side fit the screen
        // width.
        scale = Math.min(base, width / (rowW + 60f));
        float sw = width / scale, sh = height / scale;

        gfx.pose().pushPose();
        gfx.pose().scale(scale, scale, 1f);
        Ui ui = new Ui(gfx, mouseX / scale, mouseY / scale);

        // Centres the cards vertically, then shifts them down 40 to leave room for the title 120
        // units above.
        float y = (sh - CARD_H) / 2f + 40f;
        float x0 = (sw - rowW) / 2f;
        String title = "Ежедневные награды";
        ui.title(title, (sw - ui.titleWidth(title, 48)) / 2f, y - 120f, 48f, 0xFFFFFFFF);

        DailyNet.Stage hovered = null;
        for (int i = 0; i < stages.size(); i++) {
            float x = x0 + i * (CARD_W + GAP);
            renderCard(ui, i, x, y);
            // If hover areas overlap, the last matching card wins.
            if (ui.hover(x, y, CARD_W, CARD_H)) hovered = stages.get(i);
        }

        if (message != null && !message.isEmpty()) {
            Component t = Component.literal(message);
            // Grey when there are no stages, such as while loading, and light red next to cards.
            ui.seven(t, (sw - ui.width(t, 24)) / 2f, y + CARD_H + 40f, 24f,
                    stages.isEmpty() ? Ui.GRAY : Ui.LIGHT_RED);
        }

        gfx.pose().popPose();
        // Copied after popPose so mouseClicked and other screens see this frame's areas and hover.
        this.hits = ui.hits;
        Ui.lastHover = ui.hovered;

        // Drawn after popPose, so the tooltip uses raw mouse coordinates at normal GUI size.
        if (hovered != null) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("Награда " + hovered.stage()));
            if (!hovered.caseName().isEmpty())
                lines.add(Component.literal("Кейс «" + hovered.caseName() + "»").withColor(0xFFFFFF));
            if (hovered.coins() > 0)
                lines.add(Component.literal(CasesClient.coins(hovered.coins())).withColor(0xFFB020));
            lines.add(Component.literal("За " + hovered.minutes() + " мин в игре за сегодня").withColor(0xAAAAAA));
            if (hovered.obtained()) {
                lines.add(Component.literal("Награда получена").withColor(0xB0F744));
                if (!hovered.caseName().isEmpty())
                    lines.add(Component.literal("Кейс ждёт в «Корзине» меню кейсов (F4)").withColor(0xAAAAAA));
            } else if (secondsLeft(hovered) > 0) {
                lines.add(Component.literal("Осталось: " + time(secondsLeft(hovered)).toLowerCase()).withColor(0xAAAAAA));
                lines.add(Component.literal("Награда придёт сама").withColor(0xAAAAAA));
            } else {
                lines.add(Component.literal("Награда придёт в течение минуты").withColor(0xB0F744));
            }
            gfx.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    // --- рендер ---

    private static void frame(Ui ui, float x, float y, float w, float h, int[] c) {
        // o is the outer black edge, b the width of the coloured bands and g the inset of the
        // inner gradient.
        float o = 4f, b = 12f, g = 10f;
        ui.fill(x, y, x + w, y + h, 0xFF000000);
        // Top band c[0], side bands c[1], bottom band c[2]; black then covers the middle, and a
        // c[3] to c[4] gradient is drawn inside it.
        ui.fill(x + o, y + o, x + w - o, y + o + b, c[0]);
        ui.fill(x + o, y + o + b, x + w - o, y + h - o - b, c[1]);
        ui.fill(x + o, y + h - o - b, x + w - o, y + h - o, c[2]);
        ui.fill(x + o + b, y + o + b, x + w - o - b, y + h - o - b, 0xFF000000);
        ui.gradient(x + o + b + g, y + o + b + g, x + w - o - b - g, y + h - o - b - g, c[3], c[4]);
    }

    /** Перенос по словам по ширине текста в заголовочном шрифте. */
    private static List<String> wrap(Ui ui, String text, float fontSize, float maxW) {
        List<String> out = new ArrayList<>();
        String line = "";
        // Splits on single spaces, so repeated spaces produce empty words.
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // A line's first word is always accepted, so one word wider than maxW overflows
            // instead of looping.
            if (!line.isEmpty() && ui.width(title(next), fontSize) > maxW) {
                out.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        // The last line is always added, so empty text still yields one empty line.
        out.add(line);
        return out;
    }

    private static Component title(String text) {
        return Component.literal(text).withStyle(s -> s.withFont(Ui.FIVE_BOLD));
    }

    private void renderCard(Ui ui, int i, float x, float y) {
        DailyNet.Stage s = stages.get(i);
        // Stage numbers above 4 reuse the stage 4 colours and textures; the stage must be at least
        // 1 for FRAMES[idx - 1].
        int idx = Math.min(s.stage(), 4);
        // Not yet obtained but with the countdown finished, so the card shows the issuing state.
        boolean ready = !s.obtained() && secondsLeft(s) == 0;
        frame(ui, x, y, CARD_W, CARD_H, FRAMES[idx - 1]);
        if (ui.hover(x, y, CARD_W, CARD_H))
            ui.fill(x + 26, y + 26, x + CARD_W - 26, y + CARD_H - 26, 0x18FFFFFF);

        // шрифт уменьшается (до 20), пока название не уложится в две строки
        String say = (s.caseName().isEmpty() ? CasesClient.coins(s.coins())
                : s.caseName() + (s.coins() > 0 ? " + " + CasesClient.coins(s.coins()) : "")).toUpperCase();
        float fs = 36f;
        List<String> lines = wrap(ui, say, fs, CARD_W - 110f);
        // Tries sizes 36, 32, 28, 24 and 20, then stops even if more than two lines remain.
        while (lines.size() > 2 && fs > 20f) {
            fs -= 4f;
            lines = wrap(ui, say, fs, CARD_W - 110f);
        }
        float step = fs * 1.25f;
        // A single line is pushed down half a step to sit centred in two-line space, for example
        // fs 36 gives step 45 and an offset of 22.5.
        float ty = y + 52f + (2 - Math.min(lines.size(), 2)) * step / 2f;
        for (String line : lines) {
            Component t = title(line);
            ui.text(t, x + (CARD_W - ui.width(t, fs)) / 2f, ty, fs, 0xFFFFFFFF, 0xFF000000, 0f, 1.5f);
            ty += step;
        }

        float art = 150f;
        if (s.caseName().isEmpty())
            ui.icon(Ui.COIN, x + (CARD_W - art) / 2f, y + 160f, art, art, 32, 32);
        else
            ui.icon(JalvatecCases.id("textures/gui/daily/online_reward_" + idx + ".png"),
                    x + (CARD_W - art) / 2f, y + 160f, art, art, 16, 16);

        String status; ResourceLocation icon; int color;
        if (s.obtained()) {
            status = "ПОЛУЧЕНО"; icon = CHECKMARK; color = OBTAINED;
        } else if (ready) {
            status = "ВЫДАЁТСЯ"; icon = null; color = OBTAINED;
        } else {
            status = time(secondsLeft(s)); icon = JalvatecCases.id("textures/gui/daily/time_left_" + idx + ".png");
            color = TEXT[idx - 1];
        }
        Component st = Ui.tenText(status);
        // 38 reserves the 28-unit icon plus a 10-unit gap so that icon and text are centred
        // together.
        float ss = 30f, iconW = icon != null ? 38 : 0;
        float tw = ui.width(st, ss) + iconW;
        float bx = x + (CARD_W - tw) / 2f, by = y + 352f;
        if (icon != null) {
            boolean check = icon == CHECKMARK;
            // The checkmark is drawn 28x22 from a 10x8 texture, lowered by 5; the timer is drawn
            // 28x32 from 16x18, raised by 2.
            ui.icon(icon, bx, by + (check ? 5 : -2), 28f, check ? 22f : 32f, check ? 10 : 16, check ? 8 : 18);
            bx += 38f;
        }
        ui.text(st, bx, by, ss, color, 0xFF000000, 0.75f, 0.75f);
    }

    // --- ввод ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; any left click is consumed even when it hits nothing.
        if (button != 0) return false;
        double mx = mouseX / scale, my = mouseY / scale;
        // Searches from the end, so areas registered later take priority over earlier ones.
        for (int i = hits.size() - 1; i >= 0; i--)
            if (hits.get(i).contains(mx, my)) {
                hits.get(i).action().run();
                return true;
            }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
