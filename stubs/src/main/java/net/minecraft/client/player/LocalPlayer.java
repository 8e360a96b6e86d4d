// Stand-in for Minecraft's LocalPlayer: the client's player, bound to one server player (same id, name, permission level and inventory).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final Minecraft minecraft;
    private final ServerPlayer server;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer server) {
        super(level, BlockPos.ZERO, 0, server.getGameProfile());
        this.minecraft = minecraft;
        this.server = server;
        this.inventory = server.getInventory();
    }

    @Override public boolean hasPermissions(int level) { return server.hasPermissions(level); }

    /** The server closed the menu: the screen goes too. */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }

    /** Closes the open menu here and, as the close packet does, on the server at its next tick. */
    @Override public void closeContainer() {
        server.server.execute(server::doCloseContainer);
        // Minecraft's closeContainer also clears the screen; this one leaves the screen open.
        containerMenu = inventoryMenu;
    }
}
