// Stand-in for the client-server connection: payloads are encoded with their registered codec, queued and decoded on the other side.
package host;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loopback {
    // The server player the client is bound to (set by the launcher).
    public static volatile ServerPlayer clientPlayer;
    // The UUID of the player the client plays as; set before that player logs in, so login packets arrive.
    public static volatile java.util.UUID clientId;

    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {}

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Runs the task at once, inside flush and on whichever thread calls it, unlike
            // NeoForge, whose enqueueWork hands the task to the receiving side's main thread to
            // run later.
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(Loopback.class);
    private static final Map<ResourceLocation, Channel<?>> TO_SERVER = new HashMap<>(), TO_CLIENT = new HashMap<>();
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

    private Loopback() {}

    public static <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toClient ? TO_CLIENT : TO_SERVER).put(type.id(), new Channel<>(codec, handler));
    }

    public static boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return TO_CLIENT.containsKey(type.id()) || TO_SERVER.containsKey(type.id());
    }

    public static void toClient(ServerPlayer to, CustomPacketPayload payload) {
        Runnable r = packet(TO_CLIENT, payload, to.server.registryAccess(), () -> Minecraft.getInstance().player);
        // A payload addressed to any player other than the client's is encoded and then dropped
        // here, whereas a real server connection would deliver it to that player's own client.
        if (bound(to)) QUEUE.add(r);
    }

    public static void toServer(CustomPacketPayload payload) {
        ServerPlayer from = clientPlayer;
        if (from == null) return;
        QUEUE.add(packet(TO_SERVER, payload, from.server.registryAccess(), () -> from.hasDisconnected() ? null : from));
    }

    // Runs a client-side task in the same delivery order as payloads, if to is the client's player.
    public static void deliver(ServerPlayer to, Runnable clientTask) {
        if (bound(to)) QUEUE.add(clientTask);
    }

    // Delivers everything queued before this call; returns whether anything was delivered.
    public static boolean flush() {
        int n = QUEUE.size();
        for (int i = 0; i < n; i++) {
            try {
                QUEUE.remove().run();
            } catch (RuntimeException e) {
                LOG.error("Loop-back delivery failed", e);
            }
        }
        return n > 0;
    }

    private static boolean bound(ServerPlayer to) {
        return to.getUUID().equals(clientId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Runnable packet(Map<ResourceLocation, Channel<?>> side, T payload,
            RegistryAccess access, Supplier<? extends Player> receiver) {
        ResourceLocation id = payload.type().id();
        Channel<T> ch = (Channel<T>) side.get(id);
        if (ch == null) throw new IllegalStateException("Payload " + id + " is not registered to be sent "
                + (side == TO_CLIENT ? "to the client" : "to the server"));
        ByteBuf raw = Unpooled.buffer();
        ch.codec().encode(new RegistryFriendlyByteBuf(raw, access), payload);
        return () -> {
            Player player = receiver.get();
            if (player == null) return;
            T decoded = ch.codec().decode(new RegistryFriendlyByteBuf(raw, access));
            if (raw.isReadable()) throw new IllegalStateException("Payload " + id + " left " + raw.readableBytes() + " bytes unread");
            ch.handler().handle(decoded, new Context(player));
        };
    }
}
