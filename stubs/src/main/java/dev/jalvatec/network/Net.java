// Stand-in for jalvatec_network's Net: topic messages published in-process (by the site replacement) reach listeners on the server thread.
package dev.jalvatec.network;

import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Net {
    private static final Map<String, List<Consumer<JsonObject>>> HANDLERS = new ConcurrentHashMap<>();

    private Net() {}

    public static void on(String topic, Consumer<JsonObject> handler) {
        HANDLERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    // Publishes a message on a topic; listeners run on the server thread. Dropped while no server runs.
    public static void publish(String topic, JsonObject msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<Consumer<JsonObject>> handlers = HANDLERS.get(topic);
        if (server == null || handlers == null) return;
        JsonObject copy = msg.deepCopy();
        server.execute(() -> handlers.forEach(h -> h.accept(copy)));
    }

    // Names of the players on the network: only this server is on it.
    public static Collection<String> allNames(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().getName()).toList();
    }

    // Delivers a message to the player if online here; otherwise printed as sent on to the network.
    public static void sendTo(UUID to, UUID from, Component message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(to);
        if (player != null) player.sendSystemMessage(message);
        else host.Host.out("[network " + to + "] " + message.getString());
    }
}
