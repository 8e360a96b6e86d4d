// Stand-in for Minecraft's ClientPacketListener: commands run on the server as the bound player; the online list.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer player;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer player) { this.player = player; }

    public ServerPlayer serverPlayer() { return player; }

    /** Sent like a chat command packet: the server runs it at its next tick. */
    public void sendCommand(String command) {
        player.server.execute(() -> player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
    }

    public boolean sendUnsignedCommand(String command) {
        sendCommand(command);
        // Always true here; Minecraft's returns false, sending nothing, for commands with signable
        // arguments.
        return true;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        ServerPlayer p = player.server.getPlayerList().getPlayer(id);
        return p == null ? null : new PlayerInfo(p.getGameProfile());
    }
}
