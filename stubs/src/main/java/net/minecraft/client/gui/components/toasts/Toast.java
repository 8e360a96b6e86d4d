// Stand-in for Minecraft's Toast: a popup that says each frame whether it is still shown.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Object NO_TOKEN = new Object();

    Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceShown);

    default Object getToken() { return NO_TOKEN; }

    enum Visibility { SHOW, HIDE }
}
