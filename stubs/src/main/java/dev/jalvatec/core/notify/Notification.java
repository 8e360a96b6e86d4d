// Stand-in for jalvatec_core's Notification: sends a notification to a player's client.
package dev.jalvatec.core.notify;

import dev.jalvatec.core.client.NotificationToast;
import host.Loopback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class Notification {
    public enum Kind { SUCCESS, ERROR }

    private Notification() {}

    public static void send(ServerPlayer player, Kind kind, Component text) {
        Component copy = Component.literal(text.getString());
        Loopback.deliver(player, () -> NotificationToast.show(kind, copy));
    }
}
