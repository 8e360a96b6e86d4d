// Stand-in for Minecraft's SystemToast: a titled system message toast with an id token.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    private final Component message;
    private boolean forceHide;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        toasts.addToast(new SystemToast(id, title, message));
    }

    @Override public Visibility render(GuiGraphics g, ToastComponent toasts, long time) {
        // Nothing is drawn here, and the display time is not scaled by the notification time
        // multiplier Minecraft applies.
        return forceHide || time >= id.displayTime ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override public SystemToastId getToken() { return id; }

    public void forceHide() { forceHide = true; }

    String text() { return title.getString() + (message == null ? "" : ": " + message.getString()); }

    public static class SystemToastId {
        public static final SystemToastId UNSECURE_SERVER_WARNING = new SystemToastId(10000L);
        final long displayTime;

        public SystemToastId(long displayTime) { this.displayTime = displayTime; }
    }
}
