/*
 * Draws this mod's screen widgets into a GuiGraphics for one frame and records their clickable
 * regions as it goes. A Ui is built per render with a fixed mouse position. Each widget method
 * draws at once through the pose stack and checks hover against that position. Anything clickable
 * gets a Hit appended to hits, so callers read hits after drawing. Setting blocked suppresses
 * hover states, hover sounds and hit registration for widgets under a modal, while shared static
 * constants supply colours, textures, fonts and sounds, and Scheme picks cell tints by rarity.
 */
package dev.jalvatec.cases.client;

import dev.jalvatec.cases.JalvatecCases;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Immediate-mode UI primitives layered over {@link GuiGraphics}. */
public final class Ui {
    public static final int BACKGROUND = 0xFF141414;
    public static final int HEADER = 0xFF212121;
    static final int SCROLL = 0xFF3B3B3B;
    static final int SCROLL_ACTIVE = 0xFF474747;

    public static final int HORIZONTAL_LINE = 0xFF595959;
    public static final int CURRENCY = 0xFFFFB020;
    public static final int GRAY = 0xFFAAAAAA;
    public static final int LIGHT_RED = 0xFFFF383C;
    public static final int GOLD = 0xFFFFAA00;
    static final int GUARANT_FIRST = 0x33EA3337;
    static final int GUARANT_FIRST_ACTIVE = 0xFFDF3D41;
    static final int GUARANT_SECOND = 0x33E28300;
    static final int GUARANT_SECOND_ACTIVE = 0xFFF1B637;

    public static final ResourceLocation COIN = JalvatecCases.id("textures/gui/coin.png");
    public static final ResourceLocation DELUXE = JalvatecCases.id("textures/gui/deluxe.png");
    public static final int DELUXE_COLOR = 0xFFFF6FB4;
    /**
     * Any currency other than exactly "deluxe", including null, gets the coin texture;
     * currencyColor below follows the same rule.
     */
    public static ResourceLocation currencyIcon(String currency) {
        return "deluxe".equals(currency) ? DELUXE : COIN;
    }
    public static int currencyColor(String currency) {
        return "deluxe".equals(currency) ? DELUXE_COLOR : CURRENCY;
    }
    public static final ResourceLocation CLOSE = JalvatecCases.id("textures/gui/close.png");
    static final ResourceLocation DIVIDER = JalvatecCases.id("textures/gui/divider.png");

    // Custom fonts
    public static final ResourceLocation SEVEN = JalvatecCases.id("seven");
    public static final ResourceLocation FIVE_BOLD = JalvatecCases.id("five_bold");
    static final ResourceLocation TEN = JalvatecCases.id("ten");
    public static final ResourceLocation FIVE = JalvatecCases.id("five");

    // Sounds
    public static final SoundEvent HOVER = SoundEvent.createVariableRangeEvent(JalvatecCases.id("hover"));
    public static final SoundEvent CLICK = SoundEvent.createVariableRangeEvent(JalvatecCases.id("click"));
    static final SoundEvent SUCCESS = SoundEvent.createVariableRangeEvent(JalvatecCases.id("success"));

    /**
     * A clickable rectangle recorded during drawing; contains uses a half-open test, so a point on
     * the right or bottom edge falls outside this box.
     */
    public record Hit(float x, float y, float w, float h, Runnable action) {
        public boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Filled in draw order by click and never cleared in this class.
     */
    public final List<Hit> hits = new ArrayList<>();

    /** Last hovered element captured by {@link #area}/{@link #flat}; used to play hover sound only on change. */
    public String hovered;
    /**
     * Static, unlike hovered, so it outlives each Ui instance; click compares the new hover key
     * against it.
     */
    public static String lastHover;

    public final GuiGraphics g;
    final Font font;
    public final double mx;
    public final double my;

    /** While a modal is open everything underneath stops reacting to the mouse. */
    public boolean blocked;

    public Ui(GuiGraphics g, double mx, double my) {
        this.font = Minecraft.getInstance().font;
        this.g = g;
        this.mx = mx;
        this.my = my;
    }

    /**
     * Half-open like Hit.contains, and false whenever blocked is set.
     */
    public boolean hover(float x, float y, float w, float h) {
        return !blocked && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * GuiGraphics.fill takes integer corners, so a unit square is drawn and stretched by the pose
     * to keep fractional bounds; fill(10.5, 2, 20.5, 4) translates to (10.5, 2) and scales by 10
     * by 2.
     */
    public void fill(float x0, float y0, float x1, float y1, int color) {
        g.pose().pushPose();
        g.pose().translate(x0, y0, 0);
        g.pose().scale(x1 - x0, y1 - y0, 1);
        g.fill(0, 0, 1, 1, color);
        g.pose().popPose();
    }

    /**
     * Same unit-square trick as fill, with the top colour at y0 fading to the bottom colour at y1.
     */
    public void gradient(float x0, float y0, float x1, float y1, int top, int bottom) {
        g.pose().pushPose();
        g.pose().translate(x0, y0, 0);
        g.pose().scale(x1 - x0, y1 - y0, 1);
        g.fillGradient(0, 0, 1, 1, top, bottom);
        g.pose().popPose();
    }

    /** Draws text scaled so that {@code size} is the line height in screen pixels; the shadow
     *  offset is in unscaled font units. Text without an explicit font uses the seven font. */
    public void text(Component text, float x, float y, float size, int color, int shadow, float shadowX, float shadowY) {
        text = styled(text);
        // The font line height is 9 units, so size 18 gives k = 2 and a 0.75 shadow offset lands
        // 1.5 screen pixels away.
        float k = size / 9;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(k, k, 1);
        // A shadow colour of 0 skips the shadow pass; the shadow is drawn first so the main text
        // covers it.
        if (shadow != 0) {
            g.pose().pushPose();
            g.pose().translate(shadowX, shadowY, 0);
            g.drawString(font, text, 0, 0, shadow, false);
            g.pose().popPose();
        }
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /** Text in the ten font with a drop shadow. */
    void ten(String text, float x, float y, float size, int color) {
        text(tenText(text), x, y, size, color, 0xFF000000, 0.75f, 0.75f);
    }

    static Component tenText(String text) {
        return Component.literal(text).withStyle(style -> style.withFont(TEN));
    }

    /** Text with a drop shadow. */
    public void seven(Component text, float x, float y, float size, int color) {
        text(text, x, y, size, color, 0xFF000000, 0.75f, 0.75f);
    }

    /** Upper-case title in the bold five font with a shadow offset downwards. */
    public void title(String text, float x, float y, float size, int color) {
        text(titleText(text), x, y, size, color, 0xFF000000, 0, 1.5f);
    }

    private static Component titleText(String text) {
        return Component.literal(text.toUpperCase()).withStyle(style -> style.withFont(FIVE_BOLD));
    }

    /** Text using the default font is switched to the seven font. */
    static Component styled(Component text) {
        // Only the default font is replaced; the copy leaves the caller's component unchanged, and
        // any other explicit font passes through.
        return text.getStyle().getFont().equals(Style.DEFAULT_FONT)
                ? text.copy().withStyle(s -> s.withFont(SEVEN)) : text;
    }

    public float width(Component text, float size) {
        // Measures after styling, so the width matches what text draws, then scales from the
        // 9-unit line height.
        return font.width(styled(text)) * size / 9;
    }

    /** Font size that keeps the text inside {@code maxWidth}. */
    public float fit(Component text, float size, float maxWidth) {
        float w = width(text, size);
        // Shrinks proportionally only when too wide: width 200 at size 18 with maxWidth 100 gives
        // 18 * 100 / 200 = 9.
        return w > maxWidth ? size * maxWidth / w : size;
    }

    public float titleWidth(String text, float size) {
        return width(titleText(text), size);
    }

    public void icon(ResourceLocation texture, float x, float y, float w, float h, int texW, int texH) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Blits the whole texW by texH texture at native size, then the scale stretches it to w by
        // h; a 16x16 texture drawn as 64x64 scales by 4.
        g.pose().scale(w / texW, h / texH, 1);
        g.blit(texture, 0, 0, 0, 0, texW, texH, texW, texH);
        g.pose().popPose();
    }

    public static void play(net.minecraft.sounds.SoundEvent sound, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch));
    }

    private void click(float x, float y, float w, float h, Runnable action) {
        // While blocked no hover sound plays and no hit is recorded, so clicks cannot reach
        // widgets under a modal.
        if (blocked) return;
        if (hover(x, y, w, h)) {
            // The hovered element is keyed by its top-left corner, so two widgets drawn at the
            // same corner count as one for the hover sound.
            hovered = x + ":" + y;
            if (!hovered.equals(lastHover)) play(HOVER, 2f);
        }
        // The stored action plays the click sound before running the caller's action.
        hits.add(new Hit(x, y, w, h, () -> {
            play(CLICK, 0.85f);
            action.run();
        }));
    }

    /** Invisible clickable area over an already-rendered element. */
    public void area(float x, float y, float w, float h, Runnable action) {
        click(x, y, w, h, action);
    }

    /** Frame of thickness {@code t} drawn around the outside of a box. */
    public void outline(float x, float y, float w, float h, float t, int color) {
        // Top and bottom strips extend by t past both sides to cover the corners; the side strips
        // only span the box height.
        fill(x - t, y - t, x + w + t, y, color);
        fill(x - t, y + h, x + w + t, y + h + t, color);
        fill(x - t, y, x, y + h, color);
        fill(x + w, y, x + w + t, y + h, color);
    }

    /** Raised button: black shadow offset by 3px, a white 3px border on hover and a bevelled face. */
    public void accent(String label, float x, float y, float w, float h, Runnable action) {
        boolean hover = hover(x, y, w, h);
        float d2 = 2, d3 = 3;
        // Layers go shadow, hover border, light outer face, dark lower-right bevel, then the inner
        // face inset 2 horizontally and 4 vertically, each covering part of the one before.
        fill(x + d3, y + d3, x + w + d3, y + h + d3, 0xFF000000);
        if (hover) fill(x - d3, y - d3, x + w + d3, y + h + d3, 0xFFFFFFFF);
        fill(x, y, x + w, y + h, 0xFF47DDFF);
        fill(x + d2, y + 2 * d2, x + w, y + h, 0xFF161DA3);
        fill(x + d2, y + 2 * d2, x + w - d2, y + h - 2 * d2, 0xFF1D77DF);
        Component text = Component.literal(label);
        // Centres the label at size 18, nudged down 2 pixels, with a 0.75-unit shadow.
        text(text, x + (w - width(text, 18)) / 2, y + (h - 18) / 2 + 2, 18, 0xFFFFFFFF, 0xFF070D76, 0.75f, 0.75f);
        click(x, y, w, h, action);
    }

    /** Flat button with a drop shadow, highlighted when selected or hovered. */
    public void flat(Component label, float x, float y, float w, float h, boolean selected, Runnable action) {
        flat(label, x, y, w, h, selected, action, 18);
    }

    public void flat(Component label, float x, float y, float w, float h, boolean selected, Runnable action, float size) {
        fill(x + 3, y + 3, x + w + 3, y + h + 3, 0xFF000000);
        // Selection takes priority over hover for the face colour.
        fill(x, y, x + w, y + h, selected ? SCROLL_ACTIVE : hover(x, y, w, h) ? 0xFF3A3A3A : 0xFF313131);
        if (label != null) {
            // Leaves 6 pixels of padding on each side before the label is shrunk to fit.
            float fs = fit(label, size, w - 12);
            seven(label, x + (w - width(label, fs)) / 2, y + (h - fs) / 2 + 2, fs, 0xFFFFFFFF);
        }
        click(x, y, w, h, action);

    }

    /** Rarity-tinted 150x150 item cell. */
    public void cell(float x, float y, ItemStack stack, String name, int rarity, List<Object> tooltips) {
        Scheme s = Scheme.byRarity(rarity);
        // The top colour is the scheme gradient with alpha forced to 0x01, so the tint fades in
        // towards the underline; for 0x3F004CD7 the top is 0x01004CD7.
        gradient(x, y, x + 150, y + 146, (s.gradient & 0xFFFFFF) | 0x1000000, s.gradient);
        fill(x, y + 146, x + 150, y + 150, s.underline);
        float ix = x + 27, iy = y + 23;
        if (!stack.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(ix, iy, 0);
            // A 16-pixel item scaled by 6 fills 96 pixels, which the count position below measures
            // from.
            g.pose().scale(6, 6, 1);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
            if (stack.getCount() > 1) {
                String count = String.valueOf(stack.getCount());
                g.pose().pushPose();
                g.pose().translate(0, 0, 200); // above the item just rendered
                // Count text sits at the item's bottom-right; two or more digits shift 45 pixels
                // left instead of 30 so the wider number stays inside.
                text(Component.literal(count).withStyle(style -> style.withFont(FIVE)),
                        ix + 96 - (stack.getCount() >= 10 ? 45 : 30), iy + 96 - 30, 36, 0xFFFFFFFF, 0xFF000000, 0, 1);
                g.pose().popPose();
            }
        } else {
            // With no stack the cell shows the coin icon, 64 pixels square, instead.
            icon(COIN, ix + 16, iy + 8, 64, 64, 16, 16);
        }
        // The tooltip list takes mixed types: the ItemStack itself when no name is given and a
        // stack exists, otherwise the name as text, which may be empty.
        if (hover(x, y, 150, 150)) tooltips.add(name.isEmpty() && !stack.isEmpty() ? stack : Component.literal(name));
    }

    /** Minimal scrollbar. */
    public void scrollBar(float x, float y, float w, float h, float viewH, float contentH, float scroll) {
        fill(x, y, x + w, y + h, HEADER);
        // Content that fits needs no thumb, and returning here also keeps the division below off a
        // zero or negative range.
        if (contentH <= viewH) return;
        // The thumb is at least 20 tall and scroll runs from 0 to contentH - viewH; with h 100,
        // viewH 50 and contentH 200 the thumb is 25 tall, and scroll 75 places it at y + 75 * 75 /
        // 150 = y + 37.5.
        float thumbH = Math.max(20, h * viewH / contentH);
        float thumbY = y + (h - thumbH) * scroll / (contentH - viewH);
        fill(x, thumbY, x + w, thumbY + thumbH, hover(x, thumbY, w, thumbH) ? SCROLL_ACTIVE : SCROLL);
    }

    /**
     * Visual "scheme": background gradient + underline color.
     * Rarity values 0-4 map to Common / Uncommon / Rare / Epic / Legendary.
     */
    enum Scheme {
        DEFAULT(0xFF72829E, 0x3F767698),
        COMMON(0xFF1B4CA8, 0x3F004CD7),
        UNCOMMON(0xFF901BA8, 0x3F7400DA),
        RARE(0xFFCD2991, 0x3FDA00D6),
        EPIC(0xFFAF171A, 0x3FDA0004),
        LEGENDARY(0xFFAE7C11, 0x3FD76400);

        final int underline;
        final int gradient;

        Scheme(int underline, int gradient) {
            this.underline = underline;
            this.gradient = gradient;
        }

        /**
         * Case-insensitive name lookup; unknown names and null fall back to DEFAULT.
         */
        static Scheme byName(String name) {
            for (Scheme s : values()) if (s.name().equalsIgnoreCase(name)) return s;
            return DEFAULT;
        }

        static Scheme byRarity(int rarity) {
            // Skips DEFAULT at index 0 and clamps, so -1 gives COMMON and 7 gives LEGENDARY; this
            // method never returns DEFAULT.
            return values()[1 + Mth.clamp(rarity, 0, 4)];
        }
    }
}
