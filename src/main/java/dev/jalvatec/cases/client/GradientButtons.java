/*
 * Draws buttons with a gradient frame, a hover fade that lasts across frames and a pressed look.
 * text calls frame to draw the button, then draws the label and registers a click area through
 * area. Clicking the area stores the button id in pressed, so later frames draw it as pressed
 * while the cursor stays over it, until release clears it. Hover progress is kept per id, so each
 * button needs a stable, unique id.
 */
package dev.jalvatec.cases.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Кнопки с градиентной рамкой. */
public final class GradientButtons {

    /** Цвета кнопки; of() принимает RGB и добавляет полную непрозрачность. */
    public record State(int borderTop, int borderBottom, int bgStart, int bgEnd, int shadow, int textShadow, int text) {
        /**
         * Needs at least seven values, in record order.
         */
        static State of(int... rgb) {
            return new State(0xFF000000 | rgb[0], 0xFF000000 | rgb[1], 0xFF000000 | rgb[2], 0xFF000000 | rgb[3],
                    0xFF000000 | rgb[4], 0xFF000000 | rgb[5], 0xFF000000 | rgb[6]);
        }
    }

    /**
     * Each constant passes its states in the order active, disabled, hovered, pressed.
     */
    public enum Scheme {
        DEFAULT(
                State.of(8094374, 10725831, 4210259, 6251900, 4210516, 3881548, 16777215),
                State.of(5263464, 5263464, 3223614, 3223614, 2368305, 2368305, 8159642),
                State.of(9607874, 12699880, 5065572, 7634073, 4210516, 3881548, 16777215),
                State.of(6251900, 6251900, 3881548, 3881548, 2434099, 2434099, 16777215)),
        ACCENT(
                State.of(48127, 3932159, 14314, 48127, 18597, 18597, 16777215),
                State.of(48127, 48127, 1731556, 1731556, 18597, 18597, 3529471),
                State.of(5297407, 9568255, 1333247, 2477567, 18597, 18597, 16777215),
                State.of(48127, 48127, 1731556, 1731556, 18597, 18597, 16777215)),
        YELLOW(
                State.of(16765789, 16777161, 13326358, 16756775, 9515008, 9515008, 16777215),
                State.of(16756767, 16756767, 13326358, 13326358, 9515008, 9515008, 16765789),
                State.of(16765789, 16777161, 13326358, 16756775, 9515008, 9515008, 16777215),
                State.of(16756767, 16756767, 13326358, 13326358, 9515008, 9515008, 16777215)),
        RED(
                State.of(16738606, 16752189, 9961500, 14497579, 7995909, 7995909, 16777215),
                State.of(16738816, 16738816, 12194844, 12194844, 7995909, 7995909, 16752189),
                State.of(16738606, 16752189, 9961500, 14497579, 7995909, 7995909, 16777215),
                State.of(16738816, 16738816, 12194844, 12194844, 7995909, 7995909, 16777215));

        public final State active;
        final State disabled, hovered, pressed;

        Scheme(State active, State disabled, State hovered, State pressed) {
            this.active = active;
            this.disabled = disabled;
            this.hovered = hovered;
            this.pressed = pressed;
        }
    }

    /**
     * Returned so callers can place content by hover and pressed state and use the chosen colours.
     */
    public record Look(boolean over, boolean down, State state) {}

    /** Прогресс анимации наведения, по id кнопки. */
    private final Map<String, Float> hover = new HashMap<>();
    /**
     * Set by a click action and kept until release, even after the cursor leaves.
     */
    private String pressed;

    /** Рисует рамку кнопки и возвращает её текущее состояние. */
    public Look frame(Ui ui, String id, Scheme scheme, boolean active, float x, float y, float w, float h, float dt) {
        boolean over = ui.hover(x, y, w, h);
        boolean down = over && active && id.equals(pressed);
        // Priority is disabled, then pressed, then hovered, then active.
        State st = !active ? scheme.disabled : down ? scheme.pressed : over ? scheme.hovered : scheme.active;

        // A full fade takes 0.1 in dt's units, so dt 0.05 moves progress by 0.5 per frame, clamped
        // to 0..1.
        float value = Math.clamp(hover.getOrDefault(id, 0f) + (over && active ? dt : -dt) / 0.1f, 0f, 1f);
        hover.put(id, value);
        // Fading in uses 1 - cos and fading out uses sin, so at progress 0.5 the levels are about
        // 0.29 and 0.71.
        float eased = over ? 1f - (float) Math.cos(value * Math.PI / 2f) : (float) Math.sin(value * Math.PI / 2f);
        // Grey level of the outer edge, from black at 0 up to white at 255.
        int white = (int) (eased * 255);
        float b = 4f; // толщина рамки
        // Unpressed, the top layers end 10 units early so the shadow shows as a ledge below them.
        float shift = down ? 0f : 10f; // при нажатии нижняя часть рамки «проваливается»
        ui.fill(x, y, x + w, y + h, 0xFF000000 | white << 16 | white << 8 | white);
        ui.fill(x + b, y + b, x + w - b, y + h - b, st.shadow);
        ui.gradient(x + b, y + b, x + w - b, y + h - b - shift, st.borderTop, st.borderBottom);
        ui.gradient(x + 2 * b, y + 2 * b, x + w - 2 * b, y + h - 2 * b - shift, st.bgStart, st.bgEnd);
        return new Look(over, down, st);
    }

    /** Зарегистрировать область нажатия кнопки без отрисовки. */
    public void area(Ui ui, String id, float x, float y, float w, float h, Runnable action) {
        ui.area(x, y, w, h, () -> {
            pressed = id;
            action.run();
        });
    }

    /** Кнопка с текстом в заданном шрифте. */
    public void text(Ui ui, String id, String text, ResourceLocation font, float size,
                     Scheme scheme, float x, float y, float w, float h, float dt, Runnable action) {
        Look look = frame(ui, id, scheme, action != null, x, y, w, h, dt);
        Component c = Component.literal(text.toUpperCase()).withStyle(s -> s.withFont(font));
        // For h 80 and size 30 the label starts at y + 20, and 5 units lower when pressed.
        ui.text(c, x + (w - ui.width(c, size)) / 2f,
                y + 8f + (h - 26f - size) / 2f + (look.down() ? 5 : 0),
                size, look.state().text, look.state().shadow, 0f, 1.5f);
        // Without an action the button is drawn disabled and gets no click area.
        if (action != null) area(ui, id, x, y, w, h, action);
    }

    /** Отпустить удержанную кнопку. */
    public void release() {
        pressed = null;
    }
}
