package dev.jalvatec.cases.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.jalvatec.cases.JalvatecCases;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/** HUD баланса в углу экрана: таблички с неоновым свечением, анимированные счётчики,
 *  эхо изменения, искры у премиум-валюты и блик стекла. Прячется по F1 и при открытом
 *  экране отладки. */
public final class BalanceHud {

    /** Коины (<0 — не показывать) и премиум-валюта. */
    public static volatile long balance = -1;
    public static volatile long deluxe = 0;

    private static final ResourceLocation PLATE =
        JalvatecCases.id("textures/gui/hud/plate.png");        // 24 px табличка
    private static final ResourceLocation NEON =
        JalvatecCases.id("textures/gui/hud/plate_neon.png");   // неоновая линия по контуру таблички
    private static final ResourceLocation GLOW =
        JalvatecCases.id("textures/gui/hud/plate_glow.png");   // ореол, шире на GLOW_PAD с каждой стороны
    private static final ResourceLocation FILL =
        JalvatecCases.id("textures/gui/hud/plate_fill.png");   // та же форма, залитая белым — окрашивается цветом счётчика
    // метрики нарезки текстуры таблички 82×24
    private static final int FW = 82, FH = 24, CAP_L = 19, CAP_R = 18, MID_U = 20, MID_W = 16;
    private static final int GLOW_PAD = 4; // поля GLOW вокруг таблички
    private static final int PAD_L = 9, ICON_GAP = 3, PAD_R = 10;
    private static final int MARGIN = 6, SPACING = 4;

    private static final Counter COINS = new Counter(0xFFB020, false);  // золото
    private static final Counter DELUXE = new Counter(0xFF6FB4, true);  // розовый

    // момент появления панели (-1 — без анимации влёта)
    private static long shownAt = -1;

    private BalanceHud() {
    }

    static void init() {
        // Logging out hides the panel. The next show then replays the slide-in and starts the
        // counters at the new values instead of rolling from the old ones.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> set(-1, 0));
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> render(e.getGuiGraphics()));
    }

    public static void set(long coins, long diamonds) {
        long now = Util.getMillis();
        // The branch reads the old balance, so balance and deluxe must be assigned after it. A
        // first show jumps straight to the values, and later calls roll towards them.
        if (coins < 0) {
            shownAt = -1; // скрытие — следующий показ снова запустит влёт
        } else if (balance < 0) {
            shownAt = now; // первый показ: панель влетает в угол
            COINS.reset(coins, now);
            DELUXE.reset(diamonds, now);
        } else {
            COINS.change(coins, now);
            DELUXE.change(diamonds, now);
        }
        balance = coins;
        deluxe = diamonds;
    }

    private static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (balance < 0 || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) {
            return;
        }
        long now = Util.getMillis();
        // The slide-in lasts 500 ms with ease-out. The value 1 means the panel is in place, which
        // is also the case when no slide-in was started.
        float slide = shownAt < 0 ? 1f : ease(Math.min(1f, (now - shownAt) / 500f));
        // Widths are measured before drawing because the second plate sits after the first plate's
        // current width, which changes while the coin number rolls.
        int coinsW = COINS.width(mc, now);
        int deluxeW = DELUXE.width(mc, now);
        // коины слева, премиум-валюта сразу за ними; при появлении каждая плашка влетает
        // из-за левого края экрана со смещения, равного своей ширине
        COINS.draw(g, mc, Ui.COIN, MARGIN, MARGIN, -coinsW, slide, now);
        DELUXE.draw(g, mc, Ui.DELUXE, MARGIN + coinsW + SPACING, MARGIN, -deluxeW, slide, now);
    }

    /** Один счётчик: спрайт + число, со своей логикой анимации. */
    private static final class Counter {
        /**
         * gem marks the premium counter. It gets sparks and pops on any increase, while coins get
         * the icon flip and pop only from +1000.
         */
        private final int rgb;
        private final boolean gem;
        private final Random random = new Random();
        // искры: {начало, dx, dy, длительность}
        private final List<long[]> sparks = new ArrayList<>();
        private double from, to;
        private long changedAt = -1, delta, glintAt, sparkAt;

        Counter(int rgb, boolean gem) {
            this.rgb = rgb;
            this.gem = gem;
        }

        void reset(long value, long now) {
            from = to = value;
            changedAt = -1;
            glintAt = now + 2500 + random.nextInt(2500);
            sparkAt = now + 1200;
            sparks.clear();
        }

        void change(long value, long now) {
            // Comparing with the target rather than the shown value ignores repeats of the same
            // amount mid-roll.
            if (value == (long) to) {
                return;
            }
            // Starting from the value now on screen lets a new change continue from where an
            // unfinished roll stands. delta is measured from the old target.
            from = value(now);
            delta = value - (long) to;
            to = value;
            changedAt = now;
            if (gem && delta > 0) {
                for (int i = 0; i < 14; i++) { // россыпь искр радиально от центра иконки
                    double angle = random.nextDouble() * Math.PI * 2;
                    // Each burst spark starts within 150 ms, sits on an 11×9 ellipse around the
                    // icon centre (6, 6) and lives 600 ms.
                    sparks.add(new long[]{now + random.nextInt(150),
                        6 + Math.round(Math.cos(angle) * 11),
                        6 + Math.round(Math.sin(angle) * 9), 600});
                }
            }
        }

        /** Число, плавно катящееся к целевому (ease-out). */
        double value(long now) {
            if (changedAt < 0) {
                return to;
            }
            // A roll takes 800 ms.
            float p = Math.min(1f, (now - changedAt) / 800f);
            return from + (to - from) * ease(p);
        }

        int width(Minecraft mc, long now) {
            // The 40 px minimum keeps the plate wider than its two caps (19 + 18 = 37), which
            // slice requires. For example, 30 px of text gives 9 + 12 + 3 + 30 + 10 = 64.
            return Math.max(40, PAD_L + 12 + ICON_GAP
                + mc.font.width(format(Math.round(value(now)))) + PAD_R);
        }

        void draw(GuiGraphics g, Minecraft mc, ResourceLocation icon, int finalX, int baseY, int startX,
                  float slide, long now) {
            // slide (0→1): 0 = в точке startX (за краем экрана), 1 = на своём месте.
            // всё ниже рисуется относительно x, поэтому движется вместе с плашкой.
            String text = format(Math.round(value(now)));
            int width = width(mc, now);
            // A counter that never changed gets an infinite age, so every change effect stays off.
            float age = changedAt < 0 ? Float.MAX_VALUE : (now - changedAt) / 1000f;

            // With startX -64, finalX 6 and slide 0.5, x is -29.
            int x = Math.round(startX + (finalX - startX) * slide);
            // короткий подпрыг плашки при заметном пополнении
            boolean big = delta > 0 && (gem || delta >= 1000);
            // The plate rises up to 4 px and comes back within 0.35 s.
            int pop = big && age < 0.35f ? Math.round(Mth.sin(Mth.PI * age / 0.35f) * 4) : 0;
            int y = baseY - pop;

            float cr = ((rgb >> 16) & 255) / 255f;
            float cg = ((rgb >> 8) & 255) / 255f;
            float cb = (rgb & 255) / 255f;

            // яркость неона: мерцание при появлении, дыхание, вспышка при изменении
            float neon = neon(now, age);

            // 1) подложка и цветная заливка
            g.setColor(1, 1, 1, slide);
            slice(g, PLATE, x, y, width, FH, FW, FH, 0);
            g.setColor(cr, cg, cb, Mth.clamp(0.42f * Math.min(neon, 1.6f), 0f, 0.75f) * slide);
            slice(g, FILL, x, y, width, FH, FW, FH, 0);

            // 2) неоновый ореол — увеличенный спрайт GLOW с полями GLOW_PAD
            float glow = Math.min(1f, neon * 0.7f);
            g.setColor(cr, cg, cb, glow * slide);
            slice(g, GLOW, x - GLOW_PAD, y - GLOW_PAD, width + 2 * GLOW_PAD, FH + 2 * GLOW_PAD,
                FW + 2 * GLOW_PAD, FH + 2 * GLOW_PAD, GLOW_PAD);

            // 3) неоновая линия: цвет счётчика, при яркости выше 1 уходит в белый
            float over = Mth.clamp((neon - 1f) * 0.6f, 0f, 1f);
            float bright = Math.min(1f, neon);
            g.setColor(Mth.lerp(over, cr, 1f) * bright, Mth.lerp(over, cg, 1f) * bright,
                Mth.lerp(over, cb, 1f) * bright, slide);
            slice(g, NEON, x, y, width, FH, FW, FH, 0);
            g.setColor(1, 1, 1, 1);

            // 4) блик стекла по фактуре плашки
            glint(g, x, y, width, now);

            // 5) иконка: у коинов при изменении переворачивается по оси Y за 0.5 с
            float spin = !gem && age < 0.5f ? Mth.cos(Mth.TWO_PI * age / 0.5f) : 1f;
            g.pose().pushPose();
            // Scaling around the icon's centre makes it shrink in place.
            g.pose().translate(x + PAD_L + 6, 0, 0);
            // The 0.08 floor stops the icon collapsing to zero width at the turning points.
            g.pose().scale(Math.max(0.08f, Math.abs(spin)), 1f, 1f);
            g.pose().translate(-(x + PAD_L + 6), 0, 0);
            if (spin < 0) { // обратная сторона — затемнённая
                g.setColor(0.75f, 0.75f, 0.75f, slide);
            } else {
                g.setColor(1, 1, 1, slide);
            }
            blend();
            g.blit(icon, x + PAD_L, y + 6, 0, 0, 12, 12, 12, 12);
            g.setColor(1, 1, 1, 1);
            g.pose().popPose();

            if (gem) {
                sparks(g, x, y, now);
            }

            int alpha = Math.round(slide * 255f);
            // Alpha below 5 is skipped because the font draws colours with near-zero alpha as
            // fully opaque.
            if (alpha >= 5) {
                g.drawString(mc.font, text, x + PAD_L + 12 + ICON_GAP, y + 8,
                    (alpha << 24) | rgb, true);
            }

            // эхо изменения: уезжает вниз под плашкой и тает
            if (age < 1.2f && delta != 0) {
                float p = age / 1.2f;
                // The echo stays opaque for the first 0.6 s, then fades linearly to zero at 1.2 s
                // while sliding 10 px down.
                int a = Math.round(255f * (p < 0.5f ? 1f : 1f - (p - 0.5f) / 0.5f));
                if (a >= 5) {
                    String echo = (delta > 0 ? "+" : "-") + format(Math.abs(delta));
                    g.drawString(mc.font, echo, x + PAD_L + 12 + ICON_GAP, y + FH + 2 + Math.round(p * 10),
                        (a << 24) | (delta > 0 ? 0x55FF55 : 0xFF5555), true);
                }
            }
        }

        /** Яркость неона: при появлении — ступенчатое мерцание, затем медленное дыхание;
         *  после изменения значения — кратковременная вспышка. */
        private float neon(long now, float age) {
            // shownAt is shared by both counters, so they flicker in step. During the first 1.2 s
            // the change flash is not applied.
            if (shownAt >= 0) {
                final long t = now - shownAt;
                if (t < 1200) { // {момент, яркость %} фаз
                    // Before 500 ms brightness stays 0; after that, the last step reached wins.
                    long[][] b = {{500, 0}, {560, 110}, {620, 10}, {740, 0}, {800, 100}, {860, 30}, {950, 120}};
                    float k = 0;
                    for (long[] s : b) {
                        if (t >= s[0]) {
                            k = s[1] / 100f; // яркость меняется ступенями
                        }
                    }
                    return k;
                }
            }
            // медленное дыхание 0.85 ± 0.15 с периодом 3 с
            float k = 0.85f + 0.15f * Mth.sin((float) (6.2831853071795862 * (now % 3000) / 3000.0));
            // The flash starts at 2 and decays to 1 by 0.5 s, never dropping below the breathing
            // level.
            return age < 0.5f ? Math.max(k, 2f - 2f * age) : k; // после изменения — вспышка, гаснущая за 0.5 с
        }

        /** Блик стекла — проезжает по плашке раз в ~8–12 с. */
        private void glint(GuiGraphics g, int x, int y, int width, long now) {
            // Once a sweep has run its 600 ms, the next one is scheduled 8–12 s later. The first
            // comes 2.5–5 s after reset.
            if (now > glintAt + 600) {
                glintAt = now + 8000 + random.nextInt(4000);
            }
            if (now < glintAt) {
                return;
            }
            float p = (now - glintAt) / 600f;
            // The band travels from 12 px before the plate to 12 px past it, so it enters and
            // leaves outside the glass. The scissor keeps it within a 3 px inset.
            int band = Math.round(-12 + p * (width + 24));
            g.enableScissor(x + 3, y + 3, x + width - 3, y + FH - 3);
            for (int row = 0; row < FH; row++) { // наклонная полоса: сдвиг зависит от строки
                // Shifting by row/2 slants the band by 12 px over 24 rows.
                int sx = x + band - row / 2;
                g.fill(sx, y + row, sx + 3, y + row + 1, 0x40FFFFFF);
            }
            g.disableScissor();
        }

        /** Искры вокруг иконки: одиночные раз в 0.5–1 с плюс россыпь при пополнении. */
        private void sparks(GuiGraphics g, int x, int y, long now) {
            if (now > sparkAt) {
                // Ambient sparks land -3 to 14 px from the icon corner and last 450 ms.
                sparks.add(new long[]{now, random.nextInt(18) - 3, random.nextInt(18) - 3, 450});
                sparkAt = now + 500 + random.nextInt(500);
            }
            // Expired sparks are removed. Burst sparks whose start is still ahead are kept but not
            // drawn.
            sparks.removeIf(s -> now > s[0] + s[3]);
            for (long[] s : sparks) {
                if (now < s[0]) {
                    continue;
                }
                float p = (float) (now - s[0]) / s[3];
                // At p = 0.5 the alpha is 191.
                int a = Math.round(255f * (1f - p * p)); // мягко тает
                int sx = x + PAD_L + (int) s[1];
                int sy = y + 6 + (int) s[2];
                int arm = p < 0.2f || p > 0.75f ? 1 : 2; // распускается и складывается обратно
                for (int i = -arm; i <= arm; i++) {
                    if (i == 0) {
                        g.fill(sx + i, sy, sx + i + 1, sy + 1, (a << 24) | 0xFFFFFF);
                        g.fill(sx, sy + i, sx + 1, sy + i + 1, (a << 24) | 0xFFFFFF);
                    } else {
                        g.fill(sx + i, sy, sx + i + 1, sy + 1, (a << 24) | 0xFFB4DC);
                        g.fill(sx, sy + i, sx + 1, sy + i + 1, (a << 24) | 0xFFB4DC);
                    }
                }
            }
        }
    }

    /** Нарезка в три куска: левая кромка, растянутая середина, правая кромка — кромки остаются 1:1,
     *  растягивается только середина. pad — поля вокруг (для ореола). */
    private static void slice(GuiGraphics g, ResourceLocation tex, int x, int y, int width, int height,
                              int texW, int texH, int pad) {
        // Requires width ≥ left + right, otherwise the right cap overlaps the left. For example,
        // width 64 gives caps of 19 and 18 with a middle of 27 = 16 + 11.
        blend();
        // pad widens both caps and shifts the middle source, so GLOW (90×32) uses caps of 23 and
        // 22 px from the same layout.
        int left = CAP_L + pad;
        int right = CAP_R + pad;
        // левая кромка — ровно left пикселей исходника
        g.blit(tex, x, y, 0, 0, left, height, texW, texH);
        // середина тайлами по MID_W, последний тайл обрезается
        for (int x2 = x + left; x2 < x + width - right; x2 += MID_W) {
            // The last tile is trimmed to the space left before the right cap.
            g.blit(tex, x2, y, MID_U + pad, 0, Math.min(MID_W, x + width - right - x2), height, texW, texH);
        }
        // правая кромка — последние right пикселей исходника
        g.blit(tex, x + width - right, y, texW - right, 0, right, height, texW, texH);
    }

    private static void blend() {
        // Blending must be on, or the alpha set by setColor and the textures' transparency are
        // drawn opaque.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static float ease(float p) {
        // This is a cubic ease-out: p = 0.5 gives 0.875.
        return 1f - (1f - p) * (1f - p) * (1f - p);
    }

    /** 100000 → «100 000» */
    static String format(long n) {
        // Locale.ROOT fixes the separator as a comma before it is swapped, so 1234567 becomes "1
        // 234 567".
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ');
    }
}
