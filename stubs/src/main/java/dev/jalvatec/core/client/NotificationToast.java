// Stand-in for jalvatec_core's NotificationToast: prints the notification instead of drawing a toast.
package dev.jalvatec.core.client;

import dev.jalvatec.core.notify.Notification;
import host.Host;
import java.util.Locale;
import net.minecraft.network.chat.Component;

public final class NotificationToast {
    private NotificationToast() {}

    public static void show(Notification.Kind kind, Component text) {
        Host.out("[notify " + kind.name().toLowerCase(Locale.ROOT) + "] " + text.getString());
    }
}
