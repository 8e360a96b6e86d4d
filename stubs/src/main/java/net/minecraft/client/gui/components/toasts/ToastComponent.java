// Stand-in for Minecraft's ToastComponent: queued toasts, printed as "[toast] ..." on their first shown frame ("[toast hidden] ..." if hidden before it).
package net.minecraft.client.gui.components.toasts;

import host.Host;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private final List<Toast> toasts = new ArrayList<>();
    private final Map<Toast, Long> shownAt = new IdentityHashMap<>();

    public void addToast(Toast toast) { toasts.add(toast); }

    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast t : toasts) if (type.isInstance(t) && token.equals(t.getToken())) return (T) t;
        return null;
    }

    /**
     * Every queued toast is handled in the same frame with no slot limit, and nothing is drawn;
     * Minecraft shows only as many as fit.
     */
    public void render(GuiGraphics g) {
        long now = Util.getMillis();
        toasts.removeIf(t -> {
            boolean first = !shownAt.containsKey(t);
            long start = shownAt.computeIfAbsent(t, k -> now);
            if (t.render(g, this, now - start) == Toast.Visibility.HIDE) {
                shownAt.remove(t);
                if (first && t instanceof SystemToast s) Host.out("[toast hidden] " + s.text());
                return true;
            }
            if (first && t instanceof SystemToast s) Host.out("[toast] " + s.text());
            return false;
        });
    }
}
