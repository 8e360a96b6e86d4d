// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, backed by the host loop-back.
package net.minecraft.server.network;

import host.*;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public void send(CustomPacketPayload payload) { Loopback.toClient(player, payload); }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return Loopback.hasChannel(type); }

    /**
     * Logs the reason and removes the player from the player list at once, where Minecraft sends a
     * disconnect packet and closes the connection.
     */
    public void disconnect(Component reason) {
        Host.out("[disconnect " + player.getGameProfile().getName() + "] " + reason.getString());
        player.server.getPlayerList().leave(player);
    }
}
