// Stand-in for Minecraft's GuiEventListener: mouse, key and focus callbacks of a GUI element.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double x, double y, int button) { return false; }

    default boolean mouseReleased(double x, double y, int button) { return false; }

    default boolean mouseScrolled(double x, double y, double dx, double dy) { return false; }

    default boolean keyPressed(int key, int scan, int mods) { return false; }

    default boolean charTyped(char c, int mods) { return false; }

    default boolean isMouseOver(double x, double y) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
