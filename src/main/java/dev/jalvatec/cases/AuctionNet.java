/*
 * Carries the auction's traffic between client and server: three payloads go to the server (page
 * query, listing action, sell request) and three go to the client (config, page data, action
 * result), each with its own stream codec. Every handler runs its work on the main thread through
 * enqueueWork. Server handlers call AuctionService and answer with a PageData or a Result. Client
 * handlers pass each payload to AuctionScreen. Listing actions and sells go through act, which
 * turns success or an IllegalStateException into a Result that carries the action code.
 */
package dev.jalvatec.cases;

import dev.jalvatec.cases.client.AuctionScreen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AuctionNet {
    /**
     * These codes are also indexes into DONE and are echoed in Result.action. SELL is only ever
     * produced by the Sell handler; an Action payload carrying it reaches the default branch
     * below.
     */
    public static final int BUY = 0, REMOVE = 1, RESELL = 2, SELL = 3;

    /**
     * Success texts in the same order as the action codes. Reordering either side sends the wrong
     * message.
     */
    private static final String[] DONE = {"Успешная покупка", "Лот снят с продажи",
            "Лот переставлен", "Лот выставлен на продажу!"};

    private AuctionNet() {
    }

    static void register(PayloadRegistrar r) {
        // The page request is answered directly and never goes through act, so it produces no
        // Result.
        r.playToServer(Query.TYPE, Query.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> page((ServerPlayer) ctx.player(), p)));
        // The dispatch is wrapped in act, so service errors and unknown codes both come back to
        // the client as a failed Result with the exception's message.
        r.playToServer(Action.TYPE, Action.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            act(player, p.action(), () -> {
                AuctionService auction = AuctionService.get();
                switch (p.action()) {
                    case BUY -> auction.buy(player, p.listing());
                    case REMOVE -> auction.remove(player, p.listing());
                    case RESELL -> auction.resell(player, p.listing());
                    // Any code other than BUY, REMOVE or RESELL throws here, including SELL,
                    // negatives and large values. This happens before act reads DONE[action], so
                    // no out-of-range index is ever read.
                    default -> throw new IllegalStateException("Неизвестное действие");
                }
            });
        }));
        r.playToServer(Sell.TYPE, Sell.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // The Sell payload has no action field, so the reply is always tagged with SELL.
            act(player, SELL, () -> AuctionService.get().sell(player, p.slot(), p.price(),
                    p.duration(), p.count()));
        }));
        // Client-bound payloads; their handlers only forward to the screen.
        r.playToClient(Config.TYPE, Config.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> AuctionScreen.onConfig(p)));
        r.playToClient(PageData.TYPE, PageData.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> AuctionScreen.onPage(p)));
        r.playToClient(Result.TYPE, Result.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> AuctionScreen.onResult(p)));
    }

    /**
     * Only IllegalStateException becomes a failure Result. Any other exception escapes the
     * enqueued task, and no Result is sent.
     */
    private static void act(ServerPlayer player, int action, Runnable run) {
        try {
            run.run();
            // Sent only after run returns normally, so a success Result means the service call
            // completed.
            player.connection.send(new Result(true, action, DONE[action]));
        } catch (IllegalStateException e) {
            player.connection.send(new Result(false, action, e.getMessage()));
        }
    }

    /**
     * Refreshes the auction state before sending config, so the taxes and prices sent are read
     * after that refresh.
     */
    public static void open(ServerPlayer player) {
        AuctionService.get().refresh(player.server);
        sendConfig(player, true);
    }

    public static void sendConfig(ServerPlayer player, boolean open) {
        // Sends the current taxes and the price map; the open flag is passed through unchanged.
        player.connection.send(new Config(AuctionService.config().taxes(), AuctionService.prices(), open));
    }

    private static void page(ServerPlayer player, Query q) {
        AuctionService auction = AuctionService.get();
        // Client indexes are clamped, not rejected. For example, a category of -5 selects the
        // first value and 99 selects the last, so a bad value can never cause an array index
        // error.
        AuctionService.Category category = AuctionService.Category.values()[Math.clamp(q.category(), 0,
                AuctionService.Category.values().length - 1)];
        AuctionService.Sort sort = AuctionService.Sort.values()[Math.clamp(q.sort(), 0,
                AuctionService.Sort.values().length - 1)];
        // Copied into a set for membership checks; duplicate filter strings collapse into one.
        HashSet<String> filter = new HashSet<>(q.filter());
        // Read once, so every listing on the page is timed against the same instant.
        long now = System.currentTimeMillis();
        // In history mode the service delivers the page through a callback and the reply is sent
        // from inside it, with an empty listings list and the log entries filled in.
        if (q.history())
            auction.history(player.server, player.getUUID(), category, filter, sort, q.page(),
                    page -> player.connection.send(new PageData(q.requestId(),
                            page.page(), page.maxPage(), List.of(), page.items().stream()
                            .map(l -> new LogView(l.seller(), l.sellerName(), l.buyer(), l.buyerName(),
                                    l.price(), l.sold(), l.stack())).toList(), auction.knownIds())));
        else {
            // Listings are fetched directly, and the reply below leaves the logs list empty.
            // Exactly one of the two lists carries data for a given query.
            var page = auction.listings(player.getUUID(), q.personal(), category, filter, sort, q.page());
            // secondsLeft uses floorDiv. An expiry 1500 ms ahead gives 1, and one 500 ms in the
            // past gives -1, so any expired listing reads as negative. The stack is copied so the
            // packet does not hold the listing's own instance. requestId is echoed back unchanged.
            player.connection.send(new PageData(q.requestId(), page.page(), page.maxPage(),
                    page.items().stream().map(l -> new ListingView(l.id, l.seller, l.sellerName,
                            l.price, Math.floorDiv(l.expires - now, 1000), l.stack.copy())).toList(),
                    List.of(), auction.knownIds()));
        }
    }

    /**
     * One active listing as the client sees it, with remaining time in whole seconds instead of an
     * absolute expiry.
     */
    public record ListingView(UUID id, UUID seller, String sellerName, int price,
                              long secondsLeft, ItemStack stack) {
        /**
         * The argument order sets the wire order; both ends use this same codec.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, ListingView> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, ListingView::id,
                UUIDUtil.STREAM_CODEC, ListingView::seller,
                ByteBufCodecs.STRING_UTF8, ListingView::sellerName,
                ByteBufCodecs.VAR_INT, ListingView::price,
                ByteBufCodecs.VAR_LONG, ListingView::secondsLeft,
                ItemStack.STREAM_CODEC, ListingView::stack,
                ListingView::new);
    }

    /**
     * One sale record for the history view, with buyer and seller names and the time of sale.
     */
    public record LogView(UUID seller, String sellerName, UUID buyer, String buyerName,
                         int price, long sold, ItemStack stack) {
        /**
         * Written by hand; the encoder and decoder must keep the same field order. The stack uses
         * OPTIONAL_STREAM_CODEC, which also accepts an empty stack, unlike ListingView's codec.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, LogView> CODEC = StreamCodec.of(
                (buf, l) -> {
                    UUIDUtil.STREAM_CODEC.encode(buf, l.seller);
                    buf.writeUtf(l.sellerName);
                    UUIDUtil.STREAM_CODEC.encode(buf, l.buyer);
                    buf.writeUtf(l.buyerName);
                    buf.writeVarInt(l.price);
                    buf.writeVarLong(l.sold);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, l.stack);
                },
                buf -> new LogView(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(),
                        UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(),
                        buf.readVarInt(), buf.readVarLong(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)));
    }

    public record Config(List<Integer> taxes, Map<String, Integer> prices,
                         boolean open) implements CustomPacketPayload {
        public static final Type<Config> TYPE = new Type<>(JalvatecCases.id("auction_config"));
        /**
         * The taxes list and the price map are each written with a length prefix. The decoded
         * prices go into a new HashMap.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Config> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Config::taxes,
                ByteBufCodecs.map(n -> new HashMap<>(), ByteBufCodecs.STRING_UTF8,
                        ByteBufCodecs.VAR_INT), Config::prices,
                ByteBufCodecs.BOOL, Config::open,
                Config::new);

        @Override
        public Type<Config> type() {
            return TYPE;
        }
    }

    public record Query(int category, int page, List<String> filter, int sort,
                        boolean personal, boolean history, int requestId) implements CustomPacketPayload {
        public static final Type<Query> TYPE = new Type<>(JalvatecCases.id("auction_query"));
        /**
         * The filter is written as a count followed by UTF strings and read back with readList.
         * Every field must be read in the same order it is written.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Query> CODEC = StreamCodec.of(
                (buf, q) -> {
                    buf.writeVarInt(q.category);
                    buf.writeVarInt(q.page);
                    buf.writeCollection(q.filter, (b, s) -> b.writeUtf(s));
                    buf.writeVarInt(q.sort);
                    buf.writeBoolean(q.personal);
                    buf.writeBoolean(q.history);
                    buf.writeVarInt(q.requestId);
                },
                buf -> new Query(buf.readVarInt(), buf.readVarInt(), buf.readList(b -> b.readUtf()),
                        buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readVarInt()));

        @Override
        public Type<Query> type() {
            return TYPE;
        }
    }

    /**
     * A reply to one Query, carrying either listings or logs depending on the query's history
     * flag. knownIds comes from the service on every page.
     */
    public record PageData(int requestId, int page, int maxPage, List<ListingView> listings,
                           List<LogView> logs, List<String> knownIds) implements CustomPacketPayload {
        public static final Type<PageData> TYPE = new Type<>(JalvatecCases.id("auction_page"));
        static final StreamCodec<RegistryFriendlyByteBuf, PageData> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PageData::requestId,
                ByteBufCodecs.VAR_INT, PageData::page,
                ByteBufCodecs.VAR_INT, PageData::maxPage,
                ListingView.CODEC.apply(ByteBufCodecs.list()), PageData::listings,
                LogView.CODEC.apply(ByteBufCodecs.list()), PageData::logs,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), PageData::knownIds,
                PageData::new);

        @Override
        public Type<PageData> type() {
            return TYPE;
        }
    }

    /**
     * listing is the UUID of the target listing, and action is one of the codes above.
     */
    public record Action(int action, UUID listing) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(JalvatecCases.id("auction_action"));
        static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::action,
                UUIDUtil.STREAM_CODEC, Action::listing,
                Action::new);

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    /**
     * All four values come from the client and are passed unchanged to AuctionService.sell.
     */
    public record Sell(int slot, int price, int duration, int count) implements CustomPacketPayload {
        public static final Type<Sell> TYPE = new Type<>(JalvatecCases.id("auction_sell"));
        static final StreamCodec<RegistryFriendlyByteBuf, Sell> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Sell::slot,
                ByteBufCodecs.VAR_INT, Sell::price,
                ByteBufCodecs.VAR_INT, Sell::duration,
                ByteBufCodecs.VAR_INT, Sell::count,
                Sell::new);

        @Override
        public Type<Sell> type() {
            return TYPE;
        }
    }

    /**
     * message holds either the DONE text or the exception message from the service.
     */
    public record Result(boolean ok, int action, String message) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(JalvatecCases.id("auction_result"));
        static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Result::ok,
                ByteBufCodecs.VAR_INT, Result::action,
                ByteBufCodecs.STRING_UTF8, Result::message,
                Result::new);

        @Override
        public Type<Result> type() {
            return TYPE;
        }
    }
}
