// Stand-in for Minecraft's Screen: size, widgets, focus and the input callbacks the host drives.
package net.minecraft.client.gui.screens;

import host.ClientDriver;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing in this stub; Minecraft's Screen dims or blurs what is behind.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    protected void renderBlurredBackground(float partialTick) {}

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Other keys only go to the focused child here; Minecraft's Screen also moves focus on Tab
        // and arrow keys.
        return focused != null && focused.keyPressed(key, scan, mods);
    }

    public boolean charTyped(char c, int mods) { return focused != null && focused.charTyped(c, mods); }

    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener l : List.copyOf(children)) {
            if (l.mouseClicked(x, y, button)) {
                setFocused(l);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double x, double y, int button) {
        return getChildAt(x, y).filter(l -> l.mouseReleased(x, y, button)).isPresent();
    }

    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        return getChildAt(x, y).filter(l -> l.mouseScrolled(x, y, dx, dy)).isPresent();
    }

    public Optional<GuiEventListener> getChildAt(double x, double y) {
        for (GuiEventListener l : children) if (l.isMouseOver(x, y)) return Optional.of(l);
        return Optional.empty();
    }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public static boolean hasShiftDown() { return (ClientDriver.mods & 1) != 0; }

    public static boolean hasControlDown() { return (ClientDriver.mods & 2) != 0; }
}
