// Stand-in for NeoForge's ServerStartedEvent: the integrated server has started.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ServerStartedEvent extends Event {
    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
        // Records the current server, which NeoForge's event constructor does not.
        ServerLifecycleHooks.setCurrentServer(server);
    }

    public MinecraftServer getServer() { return server; }
}
