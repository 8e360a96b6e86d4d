/*
 * Carries daily-reward progress, the case basket and the coin and playtime ratings between client
 * and server as custom payloads. Server-bound requests run on the main thread, call the backend
 * through Economy.call, and turn the JSON answer into a payload sent back to the same player.
 * Client-bound payloads go straight to the screen and client classes. Case ids from the backend
 * are resolved against CaseService.cases(), so ids the server does not know are skipped or shown
 * with an empty name. onRewards is the entry point for reward pushes: it notifies online players,
 * then re-requests their progress.
 */
package dev.jalvatec.cases;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.jalvatec.cases.client.CasesClient;
import dev.jalvatec.cases.client.DailyScreen;
import dev.jalvatec.cases.client.RatingsScreen;
import dev.jalvatec.core.notify.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Ежедневные награды и корзина кейсов (F4). */
public final class DailyNet {
    private DailyNet() {}

    /**
     * Registers three server-bound and three client-bound payloads. Each handler goes through
     * enqueueWork so it runs on the game thread, not the network thread. The ServerPlayer casts
     * hold only because those payloads are registered as playToServer.
     */
    static void register(PayloadRegistrar r) {
        r.playToServer(RequestDaily.TYPE, RequestDaily.CODEC, (p, ctx) -> ctx.enqueueWork(() -> request((ServerPlayer) ctx.player())));
        r.playToServer(OpenBasketCase.TYPE, OpenBasketCase.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> openBasket((ServerPlayer) ctx.player(), p.id())));
        r.playToClient(DailyData.TYPE, DailyData.CODEC, (p, ctx) -> ctx.enqueueWork(() -> DailyScreen.onData(p)));
        r.playToClient(BasketData.TYPE, BasketData.CODEC, (p, ctx) -> ctx.enqueueWork(() -> CasesClient.onBasket(p)));
        r.playToServer(RequestRatings.TYPE, RequestRatings.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ratings((ServerPlayer) ctx.player())));
        r.playToClient(RatingsData.TYPE, RatingsData.CODEC, (p, ctx) -> ctx.enqueueWork(() -> RatingsScreen.onData(p)));
    }

    // --- прогресс ежедневных наград ---

    public record Stage(int stage, int minutes, int coins, String caseName, boolean obtained, int secondsLeft) {
        /**
         * The order of the composite fields is the wire order, so encoder and decoder must list
         * them identically; secondsLeft is sent as a VAR_INT like the other counters.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Stage> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Stage::stage,
                ByteBufCodecs.VAR_INT, Stage::minutes,
                ByteBufCodecs.VAR_INT, Stage::coins,
                ByteBufCodecs.STRING_UTF8, Stage::caseName,
                ByteBufCodecs.BOOL, Stage::obtained,
                ByteBufCodecs.VAR_INT, Stage::secondsLeft,
                Stage::new);
    }

    public record RequestDaily() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestDaily> TYPE = new CustomPacketPayload.Type<>(JalvatecCases.id("request_daily"));
        /**
         * A unit codec writes no bytes, and decoding always yields this same empty instance, so
         * the packet is only a signal.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, RequestDaily> CODEC = StreamCodec.unit(new RequestDaily());

        @Override
        public CustomPacketPayload.Type<RequestDaily> type() {
            return TYPE;
        }
    }

    /**
     * message is empty on success and holds a user-facing error text otherwise; stages may still
     * be filled from whatever the backend returned.
     */
    public record DailyData(List<Stage> stages, String message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DailyData> TYPE = new CustomPacketPayload.Type<>(JalvatecCases.id("daily"));
        static final StreamCodec<RegistryFriendlyByteBuf, DailyData> CODEC = StreamCodec.composite(
                Stage.CODEC.apply(ByteBufCodecs.list()), DailyData::stages,
                ByteBufCodecs.STRING_UTF8, DailyData::message,
                DailyData::new);

        @Override
        public CustomPacketPayload.Type<DailyData> type() {
            return TYPE;
        }
    }

    /**
     * The callback always answers the client. On a non-200 code it still parses any stages present
     * in the JSON, and error(code) picks the text.
     */
    private static void request(ServerPlayer player) {
        Economy.call(player.server, "/internal/daily/" + player.getUUID(), null,
                (code, json) -> send(player, json, code == 200 ? "" : error(code)));
    }

    /** Запрашивает корзину игрока и отправляет её клиенту. */
    static void requestBasket(ServerPlayer player) {
        // Any non-200 answer gets the generic unavailable text, and the basket list is still built
        // from the JSON, which may leave it empty.
        Economy.call(player.server, "/internal/basket/" + player.getUUID(), null,
                (code, json) -> sendBasket(player, json, code == 200 ? ""
                        : "Корзина сейчас недоступна, попробуйте позже"));
    }

    private static void openBasket(ServerPlayer player, String caseId) {
        // The case is looked up locally before the backend is touched, so a case that is no longer
        // defined never removes anything from the basket.
        CaseDef def = CaseService.cases().get(caseId);
        if (def == null) {
            player.connection.send(new Net.CaseResult(caseId, List.of(), List.of(), Net.balanceOf(player),
                    Net.deluxeOf(player), "Этот кейс больше не существует"));
            return;
        }
        // сначала списываем из корзины, потом открываем
        JsonObject body = new JsonObject();
        body.addProperty("case_id", caseId);
        // Order matters: the backend removes one copy from the basket first, and
        // CaseService.openFree runs only after a 200, so a failed take never grants loot.
        Economy.call(player.server, "/internal/basket/" + player.getUUID() + "/take", body, (code, json) -> {
            // A 200 means the copy is already gone; if the player has left, nothing is opened and
            // the event is only logged, and no basket refresh follows.
            if (code == 200 && player.hasDisconnected()) {
                JalvatecCases.LOGGER.warn("Basket: {} left while opening {}, case taken but not opened",
                        player.getGameProfile().getName(), caseId);
                return;
            }
            if (code == 200) {
                // The client receives positions in def.items() rather than the items themselves.
                // For example, with items [A, B, C], a drop of B becomes 1; indexOf gives the
                // first match, or -1 for an item not in the list.
                var drops = CaseService.openFree(player, def).stream()
                        .map(d -> def.items().indexOf(d.item())).toList();
                player.connection.send(new Net.CaseResult(def.id(), drops, Net.progressOf(player, def),
                        Net.balanceOf(player), Net.deluxeOf(player), ""));
            } else if (!player.hasDisconnected()) {
                // 409 is the backend's answer when the case is not in the basket; every other
                // failure shows the generic message.
                player.connection.send(new Net.CaseResult(def.id(), List.of(), Net.progressOf(player, def),
                        Net.balanceOf(player), Net.deluxeOf(player), code == 409
                        ? "Этого кейса нет в корзине" : "Корзина сейчас недоступна, попробуйте позже"));
            }
            // The basket is refreshed after every outcome that reaches this line. 409 counts as a
            // normal state, so its refresh carries no error text.
            sendBasket(player, json, (code == 200 || code == 409) ? "" : "Корзина сейчас недоступна, попробуйте позже");
        });
    }

    /**
     * views and counts are appended together only for case ids known locally, so index i of counts
     * always belongs to views[i]. Unknown ids are dropped from both lists.
     */
    private static void sendBasket(ServerPlayer player, JsonObject json, String error) {
        if (player.hasDisconnected()) return;
        List<Net.CaseView> views = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        if (json.has("cases") && json.get("cases").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("cases").entrySet()) {
                CaseDef def = CaseService.cases().get(e.getKey());
                if (def == null) continue;
                views.add(Net.view(player, def));
                // Each basket value must be a JSON number; getAsInt throws on anything else.
                counts.add(e.getValue().getAsInt());
            }
        }
        player.connection.send(new BasketData(views, counts, error));
    }

    /**
     * cases and counts are parallel lists of equal length; error is empty when the basket loaded
     * normally.
     */
    public record BasketData(List<Net.CaseView> cases, List<Integer> counts, String error)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BasketData> TYPE = new CustomPacketPayload.Type<>(JalvatecCases.id("basket"));
        static final StreamCodec<RegistryFriendlyByteBuf, BasketData> CODEC = StreamCodec.composite(
                Net.CaseView.CODEC.apply(ByteBufCodecs.list()), BasketData::cases,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), BasketData::counts,
                ByteBufCodecs.STRING_UTF8, BasketData::error,
                BasketData::new);

        @Override
        public CustomPacketPayload.Type<BasketData> type() {
            return TYPE;
        }
    }

    public record OpenBasketCase(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenBasketCase> TYPE = new CustomPacketPayload.Type<>(JalvatecCases.id("open_basket_case"));
        static final StreamCodec<RegistryFriendlyByteBuf, OpenBasketCase> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, OpenBasketCase::id, OpenBasketCase::new);

        @Override
        public CustomPacketPayload.Type<OpenBasketCase> type() {
            return TYPE;
        }
    }

    /**
     * Уведомляет игроков онлайн о выданных ежедневных наградах
     * и отправляет им обновлённые данные.
     */
    static void onRewards(MinecraftServer server, JsonObject json) {
        if (!json.has("rewards") || !json.get("rewards").isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("rewards").entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(e.getKey()));
            if (player == null) continue;
            JsonObject r = e.getValue().getAsJsonObject();
            // Each reward entry must carry "balance"; it is stored through Economy.remember before
            // any notification is built.
            Economy.remember(server, player.getUUID(), player.getGameProfile().getName(), r.get("balance").getAsLong());
            for (JsonElement g : r.getAsJsonArray("granted")) {
                JsonObject s = g.getAsJsonObject();
                int coins = s.get("coins").getAsInt();
                // A null case_id means a coins-only stage; an id unknown to this server is treated
                // the same way, so no case text is shown.
                CaseDef def = s.get("case_id").isJsonNull() ? null
                        : CaseService.cases().get(s.get("case_id").getAsString());
                MutableComponent text = Component.literal("Ежедневная награда " + s.get("stage").getAsInt() + ":")
                        .withStyle(ChatFormatting.WHITE);
                if (coins > 0) text.append(Component.literal(" +" + coins + " монет").withStyle(ChatFormatting.GOLD));
                // The comma appears only when coins were also given. For example, 50 coins plus a
                // case produce "+50 монет, кейс «…» в корзине (F4)", while a case alone produces "
                // кейс «…» …".
                if (def != null) text.append(Component.literal((coins > 0 ? "," : "") + " кейс «" + def.name() + "»"
                        + " в корзине (F4)").withStyle(ChatFormatting.GREEN));
                Notification.send(player, Notification.Kind.SUCCESS, text);
            }
            // Runs once per player after all their notifications, which adds one more backend call
            // per rewarded player.
            request(player); // отправляем обновлённые данные ежедневных наград
        }
    }

    private static void send(ServerPlayer player, JsonObject json, String message) {
        List<Stage> stages = new ArrayList<>();
        if (json.has("stages")) {
            for (JsonElement e : json.getAsJsonArray("stages")) {
                JsonObject s = e.getAsJsonObject();
                // A null case_id becomes "" and is still looked up, so a stage without a case, or
                // with an unknown case, reaches the client with an empty caseName.
                String caseId = s.get("case_id").isJsonNull() ? "" : s.get("case_id").getAsString();
                CaseDef def = CaseService.cases().get(caseId);
                // stage, minutes, coins, obtained and seconds_left are required in each stage
                // object; a missing field makes get() return null and the call throws.
                stages.add(new Stage(s.get("stage").getAsInt(), s.get("minutes").getAsInt(),
                        s.get("coins").getAsInt(), def != null ? def.name() : "", s.get("obtained").getAsBoolean(),
                        s.get("seconds_left").getAsInt()));
            }
        }
        // Checked last because the backend answers asynchronously and the player may have left
        // while the JSON was parsed.
        if (!player.hasDisconnected()) {
            player.connection.send(new DailyData(stages, message));
        }
    }

    // --- рейтинги: топ по монетам и по времени в игре ---

    public record Rating(String name, long value) {
        /**
         * value is a VAR_LONG, so large coin totals and playtimes pass without truncation.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Rating> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Rating::name,
                ByteBufCodecs.VAR_LONG, Rating::value,
                Rating::new);
    }

    public record RequestRatings() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestRatings> TYPE = new CustomPacketPayload.Type<>(JalvatecCases.id("request_ratings"));
        static final StreamCodec<RegistryFriendlyByteBuf, RequestRatings> CODEC = StreamCodec.unit(new RequestRatings());

        @Override
        public CustomPacketPayload.Type<RequestRatings> type() {
            return TYPE;
        }
    }

    public record RatingsData(List<Rating> coins, List<Rating> playtime, String message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RatingsData> TYPE = new CustomPacketPayload.Type<>(JalvatecCases.id("ratings"));
        static final StreamCodec<RegistryFriendlyByteBuf, RatingsData> CODEC = StreamCodec.composite(
                Rating.CODEC.apply(ByteBufCodecs.list()), RatingsData::coins,
                Rating.CODEC.apply(ByteBufCodecs.list()), RatingsData::playtime,
                ByteBufCodecs.STRING_UTF8, RatingsData::message,
                RatingsData::new);

        @Override
        public CustomPacketPayload.Type<RatingsData> type() {
            return TYPE;
        }
    }

    private static void ratings(ServerPlayer player) {
        // One backend call fills both leaderboards. On failure the lists are still parsed from the
        // JSON, which normally leaves them empty next to the message.
        Economy.call(player.server, "/internal/ratings", null, (code, json) -> {
            if (player.hasDisconnected()) return;
            player.connection.send(new RatingsData(ratings(json, "coins"), ratings(json, "playtime"),
                    code == 200 ? "" : "Рейтинги сейчас недоступны, попробуйте позже"));
        });
    }

    /**
     * A missing key or a non-array value yields an empty list. Each element must be an object with
     * "name" and "value", or parsing throws.
     */
    private static List<Rating> ratings(JsonObject json, String key) {
        List<Rating> list = new ArrayList<>();
        if (json.has(key) && json.get(key).isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray(key)) {
                JsonObject r = e.getAsJsonObject();
                list.add(new Rating(r.get("name").getAsString(), r.get("value").getAsLong()));
            }
        }
        return list;
    }

    /**
     * Called only for non-200 codes; 404 means the account is missing, and every other code gets
     * the generic unavailable message.
     */
    private static String error(int code) {
        return code == 404
                ? "Ваш аккаунт не найден на сайте"
                : "Награды сейчас недоступны, попробуйте позже";
    }
}
