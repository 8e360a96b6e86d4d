// Stand-in for Minecraft's ClientLevel: the client's copy of the world, holding the block entities synced from the server.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final MinecraftServer server;

    public ClientLevel(MinecraftServer server) {
        super(true, server.registryAccess());
        this.server = server;
    }

    /** The time the server sends with each tick. */
    @Override public long getGameTime() { return server.overworld().getGameTime(); }

    /** Closing the connection happens in Minecraft.disconnect; nothing is left to close here. */
    public void disconnect() {}
}
