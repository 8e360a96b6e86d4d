/*
 * Defines the mod's network protocol for cases and registers it together with the AuctionNet,
 * DailyNet and TraderNet payloads. Clients ask for the case list and open cases, and operators can
 * save or delete case JSON. The server answers with CasesData, CaseResult, EditorData and
 * CaseImage, built from CaseService, Economy and CaseProgress. Every handler defers its work with
 * enqueueWork, so server-side reads and client UI updates run on the main thread instead of the
 * network thread. Each payload record pairs a type id with a stream codec whose field order is the
 * wire format. CaseView and ItemView travel inside CasesData rather than on their own.
 */
package dev.jalvatec.cases;

import dev.jalvatec.cases.client.BalanceHud;
import dev.jalvatec.cases.client.CaseImages;
import dev.jalvatec.cases.client.CasesClient;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Протокол кейсов; здесь же регистрируются пакеты {@link AuctionNet}, {@link DailyNet}, {@link TraderNet}. */
public final class Net {

    private Net() {
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered here and by the three delegates shares protocol version "1",
        // and both sides must register the same payloads with matching codecs.
        PayloadRegistrar r = event.registrar("1");
        AuctionNet.register(r);
        DailyNet.register(r);
        TraderNet.register(r);

        r.playToServer(RequestCases.TYPE, RequestCases.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> {
                    // The case list is sent first, then DailyNet.requestBasket is called for the
                    // same player, so one RequestCases leads to both calls.
                    sendCases((ServerPlayer) ctx.player());
                    DailyNet.requestBasket((ServerPlayer) ctx.player());
                }));

        r.playToServer(OpenCase.TYPE, OpenCase.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> open(packet, ctx)));

        // Balance carries full longs, unlike the int-capped balance fields of CasesData and
        // CaseResult.
        r.playToClient(Balance.TYPE, Balance.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() ->
                        BalanceHud.set(packet.balance(), packet.deluxe())));
        r.playToClient(CasesData.TYPE, CasesData.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> CasesClient.onCases(packet)));
        r.playToClient(CaseResult.TYPE, CaseResult.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> CasesClient.onResult(packet)));
        r.playToClient(OpenShop.TYPE, OpenShop.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> CasesClient.onOpenShop(packet)));

        r.playToServer(SaveCase.TYPE, SaveCase.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> save(packet, (ServerPlayer) ctx.player())));
        r.playToServer(RequestImage.TYPE, RequestImage.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> {
                    // Картинка отправляется, только если она есть.
                    var png = CaseService.imageBytes(packet.caseId());
                    if (png != null) {
                        ((ServerPlayer) ctx.player()).connection.send(new CaseImage(packet.caseId(),
                                CaseService.imageHash(packet.caseId()), png));
                    }
                }));
        r.playToClient(CaseImage.TYPE, CaseImage.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() ->
                        CaseImages.onImage(packet)));
        r.playToClient(EditorData.TYPE, EditorData.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> CasesClient.onEditor(packet)));
    }

    /** Редактор: все кейсы и сообщение. */
    static void sendEditor(ServerPlayer player, String message) {
        // CaseService.sources() fills the id to JSON map, and each call sends every case, so the
        // editor gets its whole list again after each save or delete.
        player.connection.send(new EditorData(CaseService.sources(), message));
    }

    /**
     * Only players with permission level 2 or higher get any effect or reply, and everyone else is
     * ignored silently. Any exception from delete, saveImage or save becomes the reply message
     * instead of reaching the network handler, and the editor data is sent either way.
     */
    private static void save(SaveCase packet, ServerPlayer player) {
        if (!player.hasPermissions(2)) {
            return;
        }
        String message;
        try {
            // An empty JSON string is the delete signal, so a delete never looks at the image
            // field.
            if (packet.json().isEmpty()) {
                CaseService.delete(player.server, packet.id());
                message = "Кейс " + packet.id() + " удалён";
            } else {
                // Пустая картинка = «как было».
                if (packet.image().length > 0) {
                    CaseService.saveImage(packet.id(), packet.image());
                }
                CaseService.save(player.server, packet.id(), packet.json());
                message = "Кейс " + packet.id() + " сохранён";
            }
            // Logged only on success, because a failure jumps to the catch before this line.
            JalvatecCases.LOGGER.info("{}: {}", player.getGameProfile().getName(), message);
        } catch (Exception e) {
            message = "Ошибка: " + e.getMessage();
        }
        sendEditor(player, message);
    }

    /**
     * Economy returns a long, and it is capped at Integer.MAX_VALUE to fit the VAR_INT balance
     * fields: a balance of 3,000,000,000 is sent as 2,147,483,647.
     */
    static int balanceOf(ServerPlayer player) {
        return (int) Math.min(Integer.MAX_VALUE, Economy.balance(player));
    }

    static int deluxeOf(ServerPlayer player) {
        return (int) Math.min(Integer.MAX_VALUE, Economy.deluxe(player));
    }

    /** Прогресс по всем лимитам кейса, по порядку. */
    static List<Integer> progressOf(ServerPlayer player, CaseDef def) {
        CaseProgress progress = CaseProgress.get(player.server);
        List<Integer> list = new ArrayList<>();
        // CaseProgress numbers limits from 1, so entry i of the result is limit i + 1. A case with
        // three guarantees yields counts for limits 1, 2 and 3, in the order of def.guarantees().
        for (int g = 1; g <= def.guarantees().size(); g++) {
            list.add(progress.get(player.getUUID(), def.id(), g));
        }
        return list;
    }

    static void sendCases(ServerPlayer player) {
        // Disabled cases are left out, and the order follows the iteration order of
        // CaseService.cases().
        List<CaseView> views = CaseService.cases().values().stream()
                .filter(CaseDef::enabled)
                .map(def -> view(player, def))
                .toList();
        player.connection.send(new CasesData(views, balanceOf(player), deluxeOf(player),
                CaseService.MAX_AT_ONCE));
    }

    static CaseView view(ServerPlayer player, CaseDef def) {
        // Null names become empty strings because STRING_UTF8 cannot encode null. chance is the
        // item's share of the total weight in percent: weight 5 out of a total of 200 gives 100 *
        // 5 / 200 = 2.5.
        List<ItemView> items = def.items().stream()
                .map(it -> new ItemView(it.toStack(player.registryAccess()),
                        it.name() == null ? "" : it.name(),
                        it.rarity().ordinal(),
                        100f * it.weight() / def.totalWeight(),
                        it.guarant()))
                .toList();
        // A null image likewise becomes an empty string. discountCounts and discountPercents both
        // come from bulkDiscounts in the same order, so priceFor pairs index i of one with index i
        // of the other.
        return new CaseView(def.id(), def.name(),
                def.image() == null ? "" : def.image(), CaseService.imageHash(def.id()),
                def.color(),
                def.price(), def.currency(),
                def.guarantees().stream().map(CaseDef.Guarantee::limit).toList(),
                progressOf(player, def),
                def.bulkDiscounts().stream().map(CaseDef.BulkDiscount::count).toList(),
                def.bulkDiscounts().stream().map(CaseDef.BulkDiscount::percent).toList(),
                items);
    }

    private static void open(OpenCase packet, IPayloadContext ctx) {
        ServerPlayer player = (ServerPlayer) ctx.player();
        CaseDef def = CaseService.cases().get(packet.id());
        // For an unknown id the reply carries the error with empty drops and empty progress, so
        // the client has no counts to update.
        if (def == null) {
            player.connection.send(new CaseResult(packet.id(), List.of(), List.of(),
                    balanceOf(player), deluxeOf(player), "Нет такого кейса"));
            return;
        }
        try {
            // Each dropped item is mapped back to the index of its first equal entry in
            // def.items(), so the client can look it up in the CaseView.items it already holds.
            // Balances and progress are read after CaseService.open, so they show any change that
            // call made.
            List<Integer> drops = CaseService.open(player, def, packet.count()).stream()
                    .map(d -> def.items().indexOf(d.item()))
                    .toList();
            player.connection.send(new CaseResult(def.id(), drops,
                    progressOf(player, def), balanceOf(player), deluxeOf(player), ""));
        } catch (IllegalStateException e) {
            player.connection.send(new CaseResult(def.id(), List.of(), progressOf(player, def),
                    balanceOf(player), deluxeOf(player), e.getMessage()));
        }
    }

    // ── Пакеты ───────────────────────────────────────────────────────────

    /** Предмет кейса для меню; chance — шанс выпадения в процентах. */
    public record ItemView(ItemStack stack, String name, int rarity, float chance, int guarant) {
        /**
         * Field order here is the wire order. OPTIONAL_STREAM_CODEC also accepts an empty stack.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, ItemView> CODEC = StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC, ItemView::stack,
                ByteBufCodecs.STRING_UTF8, ItemView::name,
                ByteBufCodecs.VAR_INT, ItemView::rarity,
                ByteBufCodecs.FLOAT, ItemView::chance,
                ByteBufCodecs.VAR_INT, ItemView::guarant,
                ItemView::new);
    }

    /** Кейс для меню. progress[i] — счётчик для limits[i]. */
    public record CaseView(
            String id, String name, String image, String imageHash, String color,
            int price, String currency, List<Integer> limits, List<Integer> progress,
            List<Integer> discountCounts, List<Integer> discountPercents,
            List<ItemView> items) {

        /**
         * Codec for a list of VAR_INT values, reused for the four int lists of CaseView.
         */
        private static final StreamCodec<ByteBuf, List<Integer>> INTS =
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list());

        /**
         * Written by hand, so decode must read the fields in exactly the order encode writes them.
         * Java evaluates constructor arguments left to right, so the decode calls below run in the
         * listed order, which matches encode.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, CaseView> CODEC = StreamCodec.of(
                (buf, c) -> {
                    ByteBufCodecs.STRING_UTF8.encode(buf, c.id);
                    ByteBufCodecs.STRING_UTF8.encode(buf, c.name);
                    ByteBufCodecs.STRING_UTF8.encode(buf, c.image);
                    ByteBufCodecs.STRING_UTF8.encode(buf, c.imageHash);
                    ByteBufCodecs.STRING_UTF8.encode(buf, c.color);
                    ByteBufCodecs.VAR_INT.encode(buf, c.price);
                    ByteBufCodecs.STRING_UTF8.encode(buf, c.currency);
                    INTS.encode(buf, c.limits);
                    INTS.encode(buf, c.progress);
                    INTS.encode(buf, c.discountCounts);
                    INTS.encode(buf, c.discountPercents);
                    ItemView.CODEC.apply(ByteBufCodecs.list()).encode(buf, c.items);
                },
                buf -> new CaseView(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        INTS.decode(buf),
                        INTS.decode(buf),
                        INTS.decode(buf),
                        INTS.decode(buf),
                        ItemView.CODEC.apply(ByteBufCodecs.list()).decode(buf)));

        /** Итоговая цена открытия count кейсов с наибольшей подходящей оптовой скидкой. */
        public int priceFor(int count) {
            // The largest percent among all tiers whose count is reached applies, not the tier
            // with the highest count. With counts [5, 10] and percents [10, 20], a count of 7
            // gives 10 and a count of 12 gives 20.
            int percent = 0;
            for (int i = 0; i < discountCounts.size(); i++) {
                if (count >= discountCounts.get(i)) {
                    percent = Math.max(percent, discountPercents.get(i));
                }
            }
            // The product is computed in long so it cannot overflow int before the division, and
            // the result is rounded up: price 15, count 3 and 10% off give 45 * 90 / 100.0 = 40.5,
            // returned as 41.
            return (int) Math.ceil((long) price * count * (100 - percent) / 100.0);
        }
    }

    /**
     * Server to client: both currencies as longs, passed straight to BalanceHud.set.
     */
    public record Balance(long balance, long deluxe) implements CustomPacketPayload {
        public static final Type<Balance> TYPE = new Type<>(JalvatecCases.id("balance"));
        static final StreamCodec<RegistryFriendlyByteBuf, Balance> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Balance::balance,
                ByteBufCodecs.VAR_LONG, Balance::deluxe,
                Balance::new);

        @Override
        public Type<Balance> type() {
            return TYPE;
        }
    }

    /** Клиент просит список кейсов. */
    public record RequestCases() implements CustomPacketPayload {
        public static final Type<RequestCases> TYPE = new Type<>(JalvatecCases.id("request_cases"));
        /**
         * The record has no fields, so the unit codec writes nothing and always decodes to the
         * same instance.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, RequestCases> CODEC =
                StreamCodec.unit(new RequestCases());

        @Override
        public Type<RequestCases> type() {
            return TYPE;
        }
    }

    /** Список кейсов + баланс для меню. maxAtOnce — серверный лимит открытий за раз. */
    public record CasesData(List<CaseView> cases, int balance, int deluxe, int maxAtOnce)
            implements CustomPacketPayload {
        public static final Type<CasesData> TYPE = new Type<>(JalvatecCases.id("cases"));
        /**
         * maxAtOnce is filled from CaseService.MAX_AT_ONCE by sendCases, and the balances come
         * capped through balanceOf and deluxeOf.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, CasesData> CODEC = StreamCodec.composite(
                CaseView.CODEC.apply(ByteBufCodecs.list()), CasesData::cases,
                ByteBufCodecs.VAR_INT, CasesData::balance,
                ByteBufCodecs.VAR_INT, CasesData::deluxe,
                ByteBufCodecs.VAR_INT, CasesData::maxAtOnce,
                CasesData::new);

        @Override
        public Type<CasesData> type() {
            return TYPE;
        }
    }

    /** Клиент → сервер: «открыть count кейсов разом». */
    public record OpenCase(String id, int count) implements CustomPacketPayload {
        public static final Type<OpenCase> TYPE = new Type<>(JalvatecCases.id("open_case"));
        /**
         * count is passed to CaseService.open exactly as received.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, OpenCase> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, OpenCase::id,
                ByteBufCodecs.VAR_INT, OpenCase::count,
                OpenCase::new);

        @Override
        public Type<OpenCase> type() {
            return TYPE;
        }
    }

    /**
     * drops — индексы items в определении кейса, по порядку. progress — счётчики
     * всех лимитов. error — почему не открыли (пустое = успех).
     */
    public record CaseResult(String id, List<Integer> drops, List<Integer> progress,
            int balance, int deluxe, String error)
            implements CustomPacketPayload {
        public static final Type<CaseResult> TYPE = new Type<>(JalvatecCases.id("case_result"));
        /**
         * error is empty on success. Both lists are empty when the id was unknown, and drops is
         * empty when the open was refused.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, CaseResult> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CaseResult::id,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), CaseResult::drops,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), CaseResult::progress,
                ByteBufCodecs.VAR_INT, CaseResult::balance,
                ByteBufCodecs.VAR_INT, CaseResult::deluxe,
                ByteBufCodecs.STRING_UTF8, CaseResult::error,
                CaseResult::new);

        @Override
        public Type<CaseResult> type() {
            return TYPE;
        }
    }

    /** Сервер → клиент: открыть меню магазина кейса. */
    public record OpenShop(String caseId) implements CustomPacketPayload {
        public static final Type<OpenShop> TYPE = new Type<>(JalvatecCases.id("open_shop"));
        static final StreamCodec<RegistryFriendlyByteBuf, OpenShop> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, OpenShop::caseId,
                OpenShop::new);

        @Override
        public Type<OpenShop> type() {
            return TYPE;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Редактор кейсов
    // ═══════════════════════════════════════════════════════════════════════

    /** Все кейсы (id → json) и сообщение для редактора. */
    public record EditorData(Map<String, String> cases, String message)
            implements CustomPacketPayload {
        public static final Type<EditorData> TYPE = new Type<>(JalvatecCases.id("editor_data"));
        /**
         * Decoded into a TreeMap, so the client receives the cases sorted by id. Each JSON value
         * may be up to 1 << 20 characters, while ids and the message use the default string limit.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, EditorData> CODEC = StreamCodec.composite(
                ByteBufCodecs.map(n -> new TreeMap<>(),
                        ByteBufCodecs.STRING_UTF8, ByteBufCodecs.stringUtf8(1 << 20)),
                EditorData::cases,
                ByteBufCodecs.STRING_UTF8, EditorData::message,
                EditorData::new);

        @Override
        public Type<EditorData> type() {
            return TYPE;
        }
    }

    /**
     * Сохранить кейс по id; пустой json = удалить. image — PNG-превью (пустое = не менять).
     */
    public record SaveCase(String id, String json, byte[] image)
            implements CustomPacketPayload {
        public static final Type<SaveCase> TYPE = new Type<>(JalvatecCases.id("save_case"));
        /**
         * json has the same 1 << 20 limit as EditorData, so any case the editor received can be
         * sent back. The image may not exceed CaseService.MAX_IMAGE_BYTES, and an empty array
         * keeps the stored image.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, SaveCase> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, SaveCase::id,
                ByteBufCodecs.stringUtf8(1 << 20), SaveCase::json,
                ByteBufCodecs.byteArray(CaseService.MAX_IMAGE_BYTES), SaveCase::image,
                SaveCase::new);

        @Override
        public Type<SaveCase> type() {
            return TYPE;
        }
    }

    /** Запрос превью кейса по id. */
    public record RequestImage(String caseId) implements CustomPacketPayload {
        public static final Type<RequestImage> TYPE = new Type<>(JalvatecCases.id("request_image"));
        static final StreamCodec<RegistryFriendlyByteBuf, RequestImage> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, RequestImage::caseId,
                RequestImage::new);

        @Override
        public Type<RequestImage> type() {
            return TYPE;
        }
    }

    /** Превью по запросу; hash — хеш содержимого. */
    public record CaseImage(String caseId, String hash, byte[] png) implements CustomPacketPayload {
        public static final Type<CaseImage> TYPE = new Type<>(JalvatecCases.id("case_image"));
        /**
         * The PNG is capped by the same CaseService.MAX_IMAGE_BYTES as SaveCase uploads.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, CaseImage> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CaseImage::caseId,
                ByteBufCodecs.STRING_UTF8, CaseImage::hash,
                ByteBufCodecs.byteArray(CaseService.MAX_IMAGE_BYTES), CaseImage::png,
                CaseImage::new);

        @Override
        public Type<CaseImage> type() {
            return TYPE;
        }
    }

}
