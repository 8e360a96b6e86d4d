/*
 * Draws the pause menu as a grid of registered tiles plus a leave tile, scaled to a
 * 1080-pixel-high design space. Tiles live in a static insertion-ordered map that other code can
 * extend through register before the screen is shown. Each render pass lays the tiles out, lets
 * GradientButtons draw them and collect click areas, and stores the resulting hit list and scale.
 * mouseClicked then reuses that list and scale from the last frame, so clicks only work after at
 * least one render.
 */
package dev.jalvatec.cases.client;

import com.mojang.blaze3d.platform.Window;

import dev.jalvatec.cases.JalvatecCases;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public class PauseMenu extends Screen {
    private static final float TILE_W = 235;
    private static final float TILE_H = 271;
    private static final float GAP = 6;

    public record Button(String icon, String name, String tooltip,
                         GradientButtons.Scheme scheme, boolean close, Runnable action) {}

    /**
     * Insertion order decides tile order in the layout, since a LinkedHashMap keeps the order of
     * first insertion even when an id is replaced.
     */
    private static final Map<String, Button> BUTTONS = new LinkedHashMap<>();

    /** Регистрирует плитку меню паузы; повторная регистрация с тем же id заменяет её. */
    public static void register(String id, Button button) {
        BUTTONS.put(id, button);
    }

    static {
        register("home", new Button("home", "Домой", "Телепортироваться домой",
                GradientButtons.Scheme.DEFAULT, true, () -> command("home")));
        register("quests", new Button("quests", "Квесты", "Открыть меню квестов",
                GradientButtons.Scheme.ACCENT, false, () -> command("ftbquests open_book")));
        register("shop", new Button("shop", "Кейсы", "Открыть меню кейсов",
                GradientButtons.Scheme.YELLOW, false, () -> Minecraft.getInstance().setScreen(new ShopScreen())));
        register("rtp", new Button("rtp", "Рандом ТП", "Телепортироваться в случайное место",
                GradientButtons.Scheme.DEFAULT, true, () -> command("rtp")));
        register("mining", new Button("rtp", "Копательный", "Ресурсный мир, вайпается каждый рестарт",
                GradientButtons.Scheme.DEFAULT, true, () -> command("mining")));
        register("auction", new Button("auction", "Аукцион", "Открыть меню торговли",
                GradientButtons.Scheme.DEFAULT, false, () -> command("auc")));
        register("daily", new Button("daily", "Ежедневки", "Награды за время в игре каждый день",
                GradientButtons.Scheme.DEFAULT, false, () -> Minecraft.getInstance().setScreen(new DailyScreen())));
        register("ratings", new Button("leaderboard", "Рейтинги", "Топ игроков по монетам и времени в игре",
                GradientButtons.Scheme.DEFAULT, false, () -> Minecraft.getInstance().setScreen(new RatingsScreen())));
        register("settings", new Button("settings", "Настройки", "Открыть настройки игры",
                GradientButtons.Scheme.DEFAULT, false, () -> Minecraft.getInstance().setScreen(
                        new OptionsScreen(Minecraft.getInstance().screen, Minecraft.getInstance().options))));
    }

    private final GradientButtons buttons = new GradientButtons();
    private List<Ui.Hit> hits = List.of();
    private long lastFrame = Util.getMillis();
    private float s;

    public PauseMenu() { super(Component.literal("Меню паузы")); }

    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (minecraft.level != null) renderBlurredBackground(partialTick);
        g.fillGradient(0, 0, width, height, 0xE6020543, 0xE6000117);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);

        // масштаб под высоту 1080 с поправкой на экраны уже 16:9
        com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
        float ww = window.getWidth(), wh = window.getHeight();
        float aspect = ww / wh;
        // On screens narrower than 16:9 the effective height shrinks so the grid still fits. For
        // 1440x1080, aspect is about 1.333, so heff = 1080 / 1.444, about 748, and s is about 0.69
        // divided by the GUI scale.
        float heff = aspect < 16f / 9f ? wh / (1f + (16f / 9f - aspect)) : wh;
        s = (float) (heff / 1080f / window.getGuiScale());
        // sw and sh are the screen size in design units, so all positions below are in 1080-scale
        // coordinates.
        float sw = width / s, sh = height / s;

        long now = Util.getMillis();
        // Frame time is capped at 0.1 s so a long stall, such as two seconds, does not make
        // animations jump.
        float dt = Math.min((now - lastFrame) / 1000f, 0.1f);
        lastFrame = now;

        g.pose().pushPose();
        g.pose().scale(s, s, 1f);
        Ui ui = new Ui(g, mouseX / s, mouseY / s);

        // раскладка: плитки поочерёдно распределяются по двум рядам
        List<String> ids = new ArrayList<>(BUTTONS.keySet());
        // Even indices go to the first row and odd ones to the second. With 9 tiles row1 is 5 and
        // row2 is 4, so tile 4 is the third tile of row one.
        int row1 = (ids.size() + 1) / 2, row2 = ids.size() / 2;
        // 548 is two tile heights plus one gap (2 × 271 + 6).
        float gridH = 548;
        float gridY = (sh - gridH) / 2;
        Button tip = null;
        for (int i = 0; i < ids.size(); i++) {
            int n = i % 2 == 0 ? row1 : row2;
            int k = i / 2;
            // For a row of 5 the width is 5 × 235 + 4 × 6 = 1199, and the row is centred by
            // subtracting it from sw.
            float rowW = n * TILE_W + (n - 1) * GAP;
            float x = (sw - rowW) / 2 + k * (TILE_W + GAP);
            float y = gridY + (i % 2) * (TILE_H + GAP);
            String id = ids.get(i);
            Button b = BUTTONS.get(id);
            if (tile(ui, id, b, x, y, TILE_W, TILE_H, dt)) tip = b;
        }
        // заголовок
        Component title = Component.literal("МЕНЮ ПАУЗЫ").withStyle(st -> st.withFont(Ui.FIVE_BOLD));
        ui.text(title, (sw - ui.width(title, 30)) / 2, gridY - 48 - 30, 30, -1, 0, 0, 0);
        // выход из мира
        Button leave = new Button(null, "Покинуть игру", "", GradientButtons.Scheme.DEFAULT, false, this::disconnect);
        tile(ui, "leave", leave, (sw - 420) / 2, gridY + gridH + 12, 420, 73, dt);

        // Only the tile hovered this frame shows a tooltip, and an empty tooltip string suppresses
        // it.
        if (tip != null && !tip.tooltip().isEmpty()) tooltip(ui, tip.tooltip(), (float) ui.mx, (float) ui.my, sw, sh);

        g.pose().popPose();
        // Click areas and the scale are kept for mouseClicked, which works in the same design
        // coordinates.
        hits = ui.hits;
        Ui.lastHover = ui.hovered;
    }

    private boolean tile(Ui ui, String id, Button b, float x, float y, float w, float h, float dt) {
        // A tile whose action is null is drawn as disabled with an extra label and gets no click
        // area.
        boolean enabled = b.action() != null;
        GradientButtons.Look look = buttons.frame(ui, id, b.scheme(), enabled, x, y, w, h, dt);
        boolean over = look.over(), down = look.down();
        GradientButtons.State st = look.state();
        if (b.icon() != null) {
            ResourceLocation icon = JalvatecCases.id("textures/gui/pause/" + b.icon() + ".png");
            ui.icon(icon, x + (w - 110) / 2, y + 58, 110, 110, 16, 16);
            Component name = Component.literal(b.name().toUpperCase()).withStyle(s -> s.withFont(Ui.FIVE));
            ui.text(name, x + (w - ui.width(name, 23)) / 2, y + 198, 23, -1,
                    b.scheme().active.textShadow(), 0, 1.5f);
            if (!enabled) {
                Component soon = Component.literal("СКОРО").withStyle(s -> s.withFont(Ui.FIVE));
                ui.text(soon, x + (w - ui.width(soon, 16)) / 2, y + 228, 16,
                        0xFF9AA0BC, 0xFF242331, 0, 1.5f);
            }
        } else {
            // плитка без иконки (выход): только текст по центру
            Component text = Component.literal(b.name().toUpperCase()).withStyle(s -> s.withFont(Ui.FIVE));
            // The text moves down 5 units while the button is held, following the pressed state
            // reported by GradientButtons.
            ui.text(text, x + (w - ui.width(text, 20)) / 2, y + 21.5f + (down ? 5 : 0), 20,
                    st.text(), st.shadow(), 0, 1.5f);
        }
        if (enabled) buttons.area(ui, id, x, y, w, h, () -> {
            b.action().run();
            // The screen closes only if the action did not already switch to another screen, so
            // actions that open their own screen are not overridden.
            if (b.close() && minecraft.screen == this) minecraft.setScreen(null);
        });
        // Returns whether the cursor is over the tile, which render uses to pick the tooltip.
        return over;
    }

    /** Подсказка у курсора; переносится на другую сторону, если не помещается на экране. */
    private static void tooltip(Ui ui, String text, float mx, float my, float sw, float sh) {
        Component c = Component.literal(text.toUpperCase()).withStyle(st -> st.withFont(Ui.FIVE));
        float w = ui.width(c, 18) + 40, h = 58;
        // Each axis flips on its own: with sw 1920, mx 1800 and w 300, the box would end at 2110,
        // so it is placed at 1490 instead.
        float x = mx + 10 + w <= sw ? mx + 10 : mx - w - 10;
        float y = my + 10 + h <= sh ? my + 10 : my - h - 10;
        ui.g.pose().pushPose();
        // Raising the depth draws the tooltip above the tiles rendered earlier in the frame.
        ui.g.pose().translate(0, 0, 400);
        ui.fill(x, y, x + w, y + h, 0xDC15151F);
        ui.fill(x + 4, y + 4, x + w - 4, y + h - 4, 0xFF5F657D);
        ui.fill(x + 6, y + 6, x + w - 6, y + h - 6, 0xDC15151F);
        ui.text(c, x + 20, y + 20, 18, -1, 0xFF000000, 0, 1.5f);
        ui.g.pose().popPose();
    }

    private static void command(String command) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a connection, for example outside a world, the command is silently dropped.
        if (connection != null) connection.sendUnsignedCommand(command);
    }

    /** Выход из мира: из локального — на титульный экран, с сервера — в список серверов. */
    private void disconnect() {
        Minecraft mc = minecraft;
        // Whether the world is local is read before anything is torn down, because the disconnect
        // calls below change that state.
        boolean local = mc.isLocalServer();
        if (mc.level != null) mc.level.disconnect();
        if (local) {
            mc.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
            mc.setScreen(new TitleScreen());
        } else {
            mc.disconnect();
            mc.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
        }
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        // Mouse coordinates are converted with the scale from the last render so they match the
        // stored hit rectangles.
        double mx = mouseX / s, my = mouseY / s;
        // The list is searched from the end, so among overlapping areas the one added last wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).contains(mx, my)) {
                hits.get(i).action().run();
                return true;
            }
        }
        return false;
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The button helper is told about every release before default handling, regardless of
        // which button was released.
        buttons.release();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Returning true asks the game to pause while this menu is open.
     */
    @Override public boolean isPauseScreen() { return true; }
}
