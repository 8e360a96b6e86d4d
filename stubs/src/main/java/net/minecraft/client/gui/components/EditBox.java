// Stand-in for Minecraft's EditBox: a one-line text field with filter, length limit, responder and cursor.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class EditBox implements GuiEventListener, Renderable {
    private final Font font;
    private final int x, y, width, height;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private int textColor = 0xE0E0E0;
    private boolean bordered = true;
    private boolean focused;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    /**
     * Unlike Minecraft's EditBox, which also cuts a longer current value down to the new limit,
     * this stub only stores the limit.
     */
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    private void insert(String text) {
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        // Text that would pass the limit is dropped whole here, while Minecraft's EditBox inserts
        // as much of it as fits.
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursor += text.length();
        if (responder != null) responder.accept(value);
    }

    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        if (responder != null) responder.accept(value);
    }

    @Override public boolean charTyped(char c, int mods) {
        if (!focused || c < ' ' || c == 127) return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        if (!focused) return false;
        switch (key) {
            case 259 -> delete(cursor - 1, cursor);
            case 261 -> delete(cursor, cursor + 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            // Only Ctrl+V is handled here; the Ctrl+A, Ctrl+C and Ctrl+X keys that Minecraft's
            // EditBox supports reach default and return false.
            case 86 -> { if ((mods & 2) != 0) insert(Minecraft.getInstance().keyboardHandler.getClipboard()); else return false; }
            default -> { return false; }
        }
        return true;
    }

    @Override public boolean mouseClicked(double mx, double my, int button) { return button == 0 && isMouseOver(mx, my); }

    @Override public boolean isMouseOver(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }

    @Override public void setFocused(boolean focused) { this.focused = focused; }

    @Override public boolean isFocused() { return focused; }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.drawString(font, value, bordered ? x + 4 : x, bordered ? y + (height - 8) / 2 : y, textColor);
    }
}
