/*
 * Handles a trader block's network messages: the server side of a trade request, the owner's
 * settings save, and the result line shown on the client. Each trade checks cooldown, ownership
 * and AE storage, then runs one of three modes. BUY moves items from the ME network to the player,
 * SELL moves them from the player to the network, and both settle money through the economy
 * service. SWAP exchanges one configured item for another without money. If payment fails, items
 * already moved are sent back where they came from, and anything that fits nowhere is dropped
 * above the block.
 */
package dev.jalvatec.cases;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import com.google.gson.JsonObject;

import dev.jalvatec.cases.client.TraderScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Трейдер: покупка/продажа/обмен, расчёт с базой экономики и доставка через AE. */
public final class TraderNet {

    // Сообщения, отправляемые игроку.
    static final String ERR_COOLDOWN     = "Обменник перегрелся, попробуйте снова через 1 секунду.";
    static final String ERR_FUNDS        = "Недостаточно средств для совершения покупки";
    static final String ERR_NETWORK_ITEMS = "Недостаточно предметов в сети для покупки";
    static final String ERR_SPACE        = "Недостаточно места в инвентаре";
    static final String ERR_NETWORK_FULL = "Сеть переполнена предметами";
    static final String ERR_OFFLINE      = "Сеть временно недоступна";
    static final String ERR_STOCK        = "Недостаточно предметов для покупки";
    static final String ERR_PRICE        = "Цена не соответствует минимальной за установленное количество предметов";
    static final String OK_TRADE         = "Успешная покупка";
    static final String OK_SAVE          = "Настройки обменника сохранены";

    /**
     * Caps both configured amounts; with MAX_TRADES repeats, one request moves at most 64 × 64 =
     * 4096 items of one kind.
     */
    public static final int MAX_AMOUNT = 64;
    public static final int MAX_TRADES = 64;
    /**
     * Minimum gap between two trade attempts by the same player, compared against LAST_TRADE.
     */
    private static final long COOLDOWN_MS = 1000;
    /** Время последней сделки каждого игрока — для задержки между сделками. */
    private static final Map<UUID, Long> LAST_TRADE = new ConcurrentHashMap<>();

    private TraderNet() {}

    /**
     * Wires the three payloads: Result is handled on the client, Trade and Save on the server,
     * each enqueued onto the main thread.
     */
    static void register(PayloadRegistrar r) {
        r.playToClient(Result.TYPE, Result.CODEC,
                (p, c) -> c.enqueueWork(() -> TraderScreen.onResult(p)));
        // The requested repeat count is clamped to 1..MAX_TRADES, so a count of 0 becomes 1 and
        // 500 becomes 64.
        r.playToServer(Trade.TYPE, Trade.CODEC, (p, c) -> c.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) c.player();
            TraderBlockEntity be = near(sp, p.pos());
            if (be != null) trade(sp, be, Math.clamp(p.count(), 1, MAX_TRADES));
        }));
        r.playToServer(Save.TYPE, Save.CODEC, (p, c) -> c.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) c.player();
            TraderBlockEntity be = near(sp, p.pos());
            // Save is ignored silently unless the block is in reach and canEdit allows this
            // player; no Result is sent in that case.
            if (be != null && be.canEdit(sp)) save(sp, be, p);
        }));
    }

    /**
     * Returns the trader only if the player can interact with the position (with a margin of 4)
     * and the block entity there is a TraderBlockEntity; otherwise null.
     */
    private static TraderBlockEntity near(ServerPlayer player, BlockPos pos) {
        return player.canInteractWithBlock(pos, 4)
                && player.level().getBlockEntity(pos) instanceof TraderBlockEntity be
                ? be : null;
    }

    /**
     * Every player-facing outcome goes through here as a Result payload, which the client passes
     * to TraderScreen.onResult.
     */
    private static void reply(ServerPlayer player, boolean ok, String message) {
        player.connection.send(new Result(ok, message));
    }

    /** Нижний порог цены за amount предметов или null, если цена предмета неизвестна. */
    public static Long minPrice(ItemStack item, int amount) {
        // Multiplies in long so that a large unit price times amount cannot overflow int; for
        // example a unit price of 150 and amount 10 gives 1500.
        Integer unit = AuctionService.unitPrice(item);
        return unit == null ? null : (long) unit * amount;
    }

    /**
     * Normalizes every field from the packet before storing it, so a block entity never holds
     * out-of-range values.
     */
    private static void save(ServerPlayer player, TraderBlockEntity be, Save p) {
        // The mode index is clamped to 0..2 before indexing Mode.values(), so an out-of-range
        // value picks the first or last constant instead of throwing.
        TraderBlockEntity.Mode mode =
                TraderBlockEntity.Mode.values()[Math.clamp(p.mode(), 0, 2)];
        // Only one item of each kind is kept as a template; the quantity lives in amounts.
        ItemStack item0 = p.item0().copyWithCount(1);
        ItemStack item1 = mode == TraderBlockEntity.Mode.SWAP
                ? p.item1().copyWithCount(1) : ItemStack.EMPTY;
        int amount0 = Math.clamp(p.amount0(), 1, MAX_AMOUNT);
        int amount1 = Math.clamp(p.amount1(), 1, MAX_AMOUNT);
        // Price is clamped to 1..99,999,999; per-trade cost later multiplies it by n in long.
        int price = Math.clamp(p.price(), 1, 99_999_999);

        // An empty sell item, or an empty second item in SWAP mode, aborts the save without a
        // reply.
        if (item0.isEmpty() || (mode == TraderBlockEntity.Mode.SWAP && item1.isEmpty()))
            return;

        // Нижний порог по минималке — для покупки/продажи (обмен не проверяем):
        // цена за amount0 предметов не должна быть ниже их минимальной суммы.
        Long min = minPrice(item0, amount0);
        // The price floor applies only to BUY and SELL and only when minPrice knows the item; for
        // example amount0 = 10 with a unit price of 150 rejects any price below 1500.
        if (mode != TraderBlockEntity.Mode.SWAP && min != null && price < min) {
            reply(player, false, ERR_PRICE);
            return;
        }
        // Fields are written only after every check passes, then changed() marks the block entity
        // dirty.
        be.mode = mode;
        be.items[0] = item0;
        be.items[1] = item1;
        be.amounts[0] = amount0;
        be.amounts[1] = amount1;
        be.price = price;
        be.changed();
        reply(player, true, OK_SAVE);
    }

    /**
     * n is the already-clamped repeat count; all totals below scale with it.
     */
    static void trade(ServerPlayer player, TraderBlockEntity be, int n) {
        // An unconfigured trader ignores the request without a reply.
        if (!be.configured()) return;
        long now = System.currentTimeMillis();
        // The timestamp is recorded before the other checks, so every attempt, even a refused one,
        // restarts the one-second window.
        Long last = LAST_TRADE.put(player.getUUID(), now);
        if (last != null && now - last < COOLDOWN_MS) {
            reply(player, false, ERR_COOLDOWN);
            return;
        }
        // Trading with your own trader is refused; this runs after the cooldown stamp is taken.
        if (player.getUUID().equals(be.owner)) {
            reply(player, false, "Нельзя торговать с самим собой");
            return;
        }
        // A null storage or a missing owner both count as the network being offline.
        MEStorage storage = be.storage();
        if (storage == null || be.owner == null) {
            reply(player, false, ERR_OFFLINE);
            return;
        }
        // The player is the action source for all AE operations in this trade.
        IActionSource src = IActionSource.ofPlayer(player, be);
        ItemStack item = be.items[0];
        AEItemKey key = AEItemKey.of(item);
        // For example n = 3 and amounts[0] = 16 gives total = 48 items.
        int total = n * be.amounts[0];

        // Покупка/продажа — цена не ниже минималки (повторная проверка поверх проверки при сохранении).
        if (be.mode != TraderBlockEntity.Mode.SWAP) {
            // The price floor is checked again at trade time, so an item whose minimum rose after
            // saving is refused here.
            Long min = minPrice(item, be.amounts[0]);
            if (min != null && be.price < min) {
                reply(player, false, ERR_PRICE);
                return;
            }
        }

        switch (be.mode) {
            case BUY -> {
                // игрок покупает предмет из сети; если оплата не прошла,
                // предметы возвращаются обратно в сеть
                long cost = (long) n * be.price;
                // Stock, inventory space and balance are all checked by simulation before anything
                // moves, so a refusal at any of these steps changes nothing.
                if (storage.extract(key, total, Actionable.SIMULATE, src) < total) {
                    reply(player, false, ERR_NETWORK_ITEMS);
                    return;
                }
                if (space(player, item) < total) {
                    reply(player, false, ERR_SPACE);
                    return;
                }
                // This balance check is only a pre-check; the transfer itself can still be refused
                // and then reports ERR_FUNDS on status 409.
                if (Economy.balance(player) < cost) {
                    reply(player, false, ERR_FUNDS);
                    return;
                }
                // The real extraction can return less than the simulation did; any partial amount
                // is pushed back into the network before refusing.
                long taken = storage.extract(key, total, Actionable.MODULATE, src);
                if (taken < total) {                 // редкая гонка — вернуть обратно
                    toNetwork(be, key, taken, src);
                    reply(player, false, ERR_NETWORK_ITEMS);
                    return;
                }
                // Money flows from the buyer to the owner; the items are held outside both
                // inventories until the callback either hands them to the player or returns them
                // to the network.
                pay(player, be, n, player.getUUID(), be.owner, cost,
                        total + "× " + item.getHoverName().getString(),
                        ok -> {
                            if (ok) give(player, be, item, total);
                            else toNetwork(be, key, total, src);
                        });
            }
            case SELL -> {
                // забираем у игрока предмет и платим ему; оплата не прошла — возвращаем предмет
                long cost = (long) n * be.price;
                // The player must already hold the full total of matching items, compared with
                // same item and same components.
                if (count(player, item) < total) {
                    reply(player, false, ERR_STOCK);
                    return;
                }
                if (storage.insert(key, total, Actionable.SIMULATE, src) < total) {
                    reply(player, false, ERR_NETWORK_FULL);
                    return;
                }
                // Items leave the player before payment; if the transfer fails, the callback gives
                // the same count back.
                take(player, item, total);
                // Here the owner pays the player, so the owner's balance is what the transfer
                // depends on.
                pay(player, be, n, be.owner, player.getUUID(), cost,
                        total + "× " + item.getHoverName().getString(), ok -> {
                            if (ok) toNetwork(be, key, total, src);
                            else give(player, be, item, total);
                        });
            }
            // SWAP never calls the economy; the player gives total of items[0] and receives
            // getTotal of items[1].
            case SWAP -> {
                // денег не трогаем: игрок отдаёт одни предметы и получает другие
                ItemStack get = be.items[1];
                AEItemKey getKey = AEItemKey.of(get);
                int getTotal = n * be.amounts[1];
                if (count(player, item) < total) {
                    reply(player, false, ERR_STOCK);
                    return;
                }
                // Both directions are simulated first: the network must supply getTotal and accept
                // total before the player's inventory space is checked.
                if (storage.extract(getKey, getTotal, Actionable.SIMULATE, src) < getTotal) {
                    reply(player, false, ERR_NETWORK_ITEMS);
                    return;
                }
                if (storage.insert(key, total, Actionable.SIMULATE, src) < total) {
                    reply(player, false, ERR_NETWORK_FULL);
                    return;
                }
                if (space(player, get) < getTotal) {
                    reply(player, false, ERR_SPACE);
                    return;
                }
                // Only the outgoing extraction can fall short at this point; a shortfall returns
                // what was taken and stops before the player's items are touched.
                long taken = storage.extract(getKey, getTotal, Actionable.MODULATE, src);
                if (taken < getTotal) {
                    toNetwork(be, getKey, taken, src);
                    reply(player, false, ERR_NETWORK_ITEMS);
                    return;
                }
                // Order is take, insert, give; toNetwork drops anything the network no longer
                // accepts above the block instead of losing it.
                take(player, item, total);
                toNetwork(be, key, total, src);
                give(player, be, get, getTotal);
                // done is called directly because no payment step follows.
                done(player, be, n, total + "× " + item.getHoverName().getString()
                        + " на " + getTotal + "× " + get.getHoverName().getString());
            }
        }
    }

    /** Перевод через базу экономики; then получает признак успеха. */
    private static void pay(ServerPlayer player, TraderBlockEntity be, int n, UUID from,
                            UUID to, long cost, String what, Consumer<Boolean> then) {
        // The request body carries both account UUIDs, the amount in coins and a description text
        // for the transfer.
        JsonObject body = new JsonObject();
        body.addProperty("from_uuid", from.toString());
        body.addProperty("to_uuid", to.toString());
        body.addProperty("amount", cost);
        // Each transfer gets a new random UUID prefixed with "trade:", so two calls for the same
        // deal never share a key.
        body.addProperty("key", "trade:" + UUID.randomUUID());
        body.addProperty("type", "trade");
        body.addProperty("description", what);

        MinecraftServer server = player.server;
        // The handler receives the HTTP status and the parsed JSON answer from the economy
        // service.
        Economy.call(server, "/internal/economy/transfer", body, (status, json) -> {
            // Success needs both status 200 and a balance field; then.accept runs first, so items
            // are settled before any message is sent.
            boolean ok = status == 200 && json.has("balance");
            then.accept(ok);
            if (!ok) {
                // Status 409 maps to the funds message; otherwise the service's error text is used
                // when present, else a generic retry message.
                reply(player, false, status == 409 ? ERR_FUNDS
                        : json.has("error") ? json.get("error").getAsString()
                        : "Экономика временно недоступна, попробуй через минуту");
                return;
            }
            // Cached balances are refreshed only for whichever side is online, using balance for
            // the payer and to_balance for the receiver.
            ServerPlayer p = server.getPlayerList().getPlayer(from);
            if (p != null)
                Economy.remember(server, from, p.getGameProfile().getName(), json.get("balance").getAsLong());
            ServerPlayer o = server.getPlayerList().getPlayer(to);
            if (o != null)
                Economy.remember(server, to, o.getGameProfile().getName(), json.get("to_balance").getAsLong());
            // Only a successful transfer counts as a completed trade.
            done(player, be, n, what + " за " + cost + " монет");
        });
    }

    /**
     * Adds n to the trader's trade counter, replies with success and, if the owner is online,
     * sends them a grey chat line naming the player and the deal.
     */
    private static void done(ServerPlayer player, TraderBlockEntity be, int n, String what) {
        be.trades += n;
        be.changed();
        reply(player, true, OK_TRADE);
        ServerPlayer owner = player.server.getPlayerList().getPlayer(be.owner);
        if (owner != null)
            owner.sendSystemMessage(Component.literal(
                    "Обменник: " + player.getGameProfile().getName() + " — " + what)
                            .withStyle(ChatFormatting.GRAY));
    }

    /** Сколько предметов точно влезет в инвентарь (пустые ячейки + добивка до стака). */
    private static int space(ServerPlayer player, ItemStack item) {
        // Counts how many items can surely be added: an empty slot counts a full stack, a matching
        // slot counts its remaining room; two empty slots plus one slot holding 60 of a 64-stack
        // item give 64 + 64 + 4 = 132.
        int free = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.isEmpty()) free += item.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(s, item))
                free += Math.max(0, s.getMaxStackSize() - s.getCount());
        }
        return free;
    }

    /**
     * Sums counts over main inventory slots whose item and components match exactly.
     */
    private static int count(ServerPlayer player, ItemStack item) {
        int n = 0;
        for (ItemStack s : player.getInventory().items)
            if (ItemStack.isSameItemSameComponents(s, item)) n += s.getCount();
        return n;
    }

    /**
     * Shrinks matching slots in inventory order until total is used up; callers have already
     * checked count, so the loop normally removes the whole amount.
     */
    private static void take(ServerPlayer player, ItemStack item, int total) {
        for (ItemStack s : player.getInventory().items) {
            if (total <= 0) break;
            if (ItemStack.isSameItemSameComponents(s, item)) {
                int k = Math.min(total, s.getCount());
                s.shrink(k);
                total -= k;
            }
        }
        // Marks the inventory changed after the stacks were shrunk in place.
        player.getInventory().setChanged();
    }

    /**
     * Splits total into stack-sized pieces and delivers each; a disconnected player's items pop
     * above the trader instead.
     */
    private static void give(ServerPlayer player, TraderBlockEntity be, ItemStack item, int total) {
        for (ItemStack stack : stacks(item, total)) {
            // Inventory.add shrinks the stack by what fits, so anything it could not place is
            // dropped at the player's feet.
            if (player.hasDisconnected()) {          // игрок вышел — не теряем товар
                Block.popResource(be.getLevel(), be.getBlockPos().above(), stack);
            } else if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
    }

    /** В сеть; всё не влезшее — на землю над обменником. */
    private static void toNetwork(TraderBlockEntity be, AEItemKey key, long amount,
                                  IActionSource src) {
        // A removed block entity or a missing storage means nothing is inserted and the whole
        // amount is dropped.
        MEStorage s = be.isRemoved() ? null : be.storage();
        // left is whatever the network did not accept; for example 48 sent and 40 accepted leaves
        // 8.
        long left = amount - (s == null ? 0
                : s.insert(key, amount, Actionable.MODULATE, src));
        if (left > 0) {
            JalvatecCases.LOGGER.warn("Trader at {}: {} x{} did not fit the network, dropped",
                    be.getBlockPos(), key, left);
            // The leftover is rebuilt from the AE key and popped above the trader in stack-sized
            // pieces, after a log warning.
            for (ItemStack stack : stacks(key.toStack(), (int) left))
                Block.popResource(be.getLevel(), be.getBlockPos().above(), stack);
        }
    }

    /**
     * Splits a count into full stacks plus a remainder; for example 130 of a 64-stack item gives
     * 64, 64 and 2.
     */
    private static List<ItemStack> stacks(ItemStack item, int total) {
        List<ItemStack> list = new ArrayList<>();
        // A total of zero or below yields an empty list.
        for (int left = total; left > 0; left -= item.getMaxStackSize())
            list.add(item.copyWithCount(Math.min(left, item.getMaxStackSize())));
        return list;
    }

    /** Сделка: count повторов настроенного обмена. */
    public record Trade(BlockPos pos, int count) implements CustomPacketPayload {
        public static final Type<Trade> TYPE = new Type<>(JalvatecCases.id("trader_trade"));
        /**
         * Encodes the trader position and the repeat count as a var-int.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Trade> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Trade::pos,
                ByteBufCodecs.VAR_INT, Trade::count, Trade::new);

        @Override public Type<Trade> type() { return TYPE; }
    }

    /** Сохранение настроек с панели хозяина. */
    public record Save(BlockPos pos, int mode, ItemStack item0, ItemStack item1,
                       int amount0, int amount1, int price) implements CustomPacketPayload {
        public static final Type<Save> TYPE = new Type<>(JalvatecCases.id("trader_save"));
        /**
         * Writer and reader must keep the same field order: position, mode, two optional item
         * stacks, both amounts, then price.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Save> CODEC = StreamCodec.of(
                (buf, v) -> {
                    BlockPos.STREAM_CODEC.encode(buf, v.pos);
                    buf.writeVarInt(v.mode);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, v.item0);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, v.item1);
                    buf.writeVarInt(v.amount0);
                    buf.writeVarInt(v.amount1);
                    buf.writeVarInt(v.price);
                },
                buf -> new Save(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override public Type<Save> type() { return TYPE; }
    }

    public record Result(boolean ok, String message) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(JalvatecCases.id("trader_result"));
        /**
         * Carries a success flag and the message text that the client displays.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Result::ok,
                ByteBufCodecs.STRING_UTF8, Result::message, Result::new);

        @Override public Type<Result> type() { return TYPE; }
    }
}
