package dev.jalvatec.cases;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Учёт времени на сервере — `POST /internal/players/playtime` батчем.
 *
 * Сервер считает сам: для каждого игрока хранится начало текущего отрезка,
 * при флуше или выходе прошедшие секунды отправляются одним вызовом.
 */
final class PlaytimeReporter {
    /** uuid → момент начала текущего отрезка, мс. */
    private static final Map<UUID, Long> SINCE = new ConcurrentHashMap<>();

    private PlaytimeReporter() {
    }

    static void join(ServerPlayer player) {
        // Joining again restarts the interval from now.
        SINCE.put(player.getUUID(), System.currentTimeMillis());
    }

    /** Выход: накопленные секунды отправляются сразу. */
    static void leave(ServerPlayer player) {
        // The entry is removed first, so a flush running concurrently cannot report this interval
        // twice.
        Long since = SINCE.remove(player.getUUID());
        if (since != null) {
            send(player.server, Map.of(player.getUUID(), seconds(since, System.currentTimeMillis())));
        }
    }

    /** Для всех онлайн-игроков: секунды, прошедшие с прошлого флуша. */
    static void flush(MinecraftServer server) {
        long now = System.currentTimeMillis();
        Map<UUID, Long> batch = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Resetting and reading the old start in one put counts each interval once. A player
            // with no entry starts counting now and is not reported.
            Long since = SINCE.put(player.getUUID(), now);
            if (since != null) {
                batch.put(player.getUUID(), seconds(since, now));
                // The leftover milliseconds carry over into the next interval.
                SINCE.replace(player.getUUID(), now, now - Math.floorMod(now - since, 1000L));
            }
        }
        send(server, batch);
    }

    private static long seconds(long since, long now) {
        // Whole seconds only: 59999 ms counts as 59 s, and flush carries the rest over. max guards
        // against the clock stepping back.
        return Math.max(0, (now - since) / 1000);
    }

    private static void send(MinecraftServer server, Map<UUID, Long> batch) {
        JsonObject players = new JsonObject();
        batch.forEach((uuid, seconds) -> {
            // Zero-second entries are dropped. If nothing is left, no call is made.
            if (seconds > 0) {
                players.addProperty(uuid.toString(), seconds);
            }
        });
        if (players.isEmpty()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.add("players", players);
        // Ответ передаётся в обработчик наград.
        Economy.call(server, "/internal/players/playtime", body,
                (code, json) -> DailyNet.onRewards(server, json));
    }
}
