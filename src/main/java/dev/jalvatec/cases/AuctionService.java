/*
 * Keeps an in-memory copy of auction lots whose real store is the site, reached through Economy
 * calls. refresh() swaps the whole cache for the site's reply and records its data version. sell,
 * buy, remove and resell first post to the site, then patch the cache so the player sees the
 * change before the next refresh lands. Bus messages and refresh replies both feed sold(), which
 * tells online sellers about their sales. Config and minimum prices are static state loaded by
 * reload() from files under DIR. The showcase methods filter, sort and page either the cache or a
 * history list fetched from the site.
 */
package dev.jalvatec.cases;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dev.jalvatec.core.notify.Notification;
import dev.jalvatec.network.Net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Аукцион. Лоты хранятся на сайте, игровой сервер держит их копию в памяти
 * и обращается к сайту через {@link Economy}.
 */
public final class AuctionService {
    /**
     * reload() creates this directory before reading or writing anything in it.
     */
    public static final Path DIR = CaseService.DIR.resolve("auction");

    /** Сроки лота в секундах: 4 ч, 12 ч, сутки, двое суток. */
    public static final int[] DURATIONS = {14_400, 43_200, 86_400, 172_800};

    /**
     * Lots per showcase page; history pages use HISTORY_PAGE instead.
     */
    public static final int PAGE = 10;
    public static final int HISTORY_PAGE = 7;
    /**
     * Upper bound on the whole lot price, not the price per item.
     */
    public static final int MAX_PRICE = 99_999_999;

    /** Цена за штуку, ниже которой самый короткий срок не облагается налогом. */
    public static final int FREE_BELOW = 100;

    /**
     * Pretty printing only matters when the default config.json is written; the same instance also
     * reads both files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // ---------- настройка ----------

    public record Config(List<Integer> taxes, int maxListings, List<String> blacklist) {
        /**
         * Written to config.json when the file is missing, and used field by field when a read
         * value is invalid.
         */
        static final Config DEFAULT = new Config(List.of(10, 30, 60, 120), 4, List.of());
    }

    /**
     * ALL is never returned by of(); in matches() it only means that no category filter applies.
     */
    public enum Category {
        ALL, ITEMS, BLOCKS, EQUIPMENT;

        /**
         * The block check comes first, so a damageable block item counts as BLOCKS; other
         * damageable items are EQUIPMENT and everything else is ITEMS.
         */
        static Category of(ItemStack stack) {
            return stack.getItem() instanceof BlockItem ? BLOCKS : stack.isDamageableItem() ? EQUIPMENT : ITEMS;
        }
    }

    /**
     * TIME sorts use the expiry time for lots and the closing time for history rows.
     */
    public enum Sort { PRICE_DESC, PRICE_ASC, TIME_DESC, TIME_ASC }

    /** Лот в памяти игрового сервера. */
    public static final class Listing {
        /**
         * Generated locally in sell() and sent to the site, so both sides use the same id.
         */
        public final UUID id; // uuid лота, общий с сайтом
        public final UUID seller;
        public final String sellerName;
        public final int price;
        public final ItemStack stack;
        /**
         * Epoch milliseconds compared with the local clock; remove() and resell() overwrite it.
         */
        public long expires;
        /**
         * Also selects the tax and the renewal period in resell().
         */
        public int duration; // индекс в DURATIONS

        Listing(UUID id, UUID seller, String sellerName, int price, ItemStack stack, long expires, int duration) {
            this.id = id;
            this.seller = seller;
            this.sellerName = sellerName;
            this.price = price;
            this.stack = stack;
            this.expires = expires;
            this.duration = duration;
        }

        /**
         * Uses <=, so expires = 0 always reads as expired.
         */
        public boolean expired() {
            return expires <= System.currentTimeMillis();
        }
    }

    /** Строка истории аукциона с сайта. */
    public record Log(UUID seller, String sellerName, UUID buyer, String buyerName, int price, long sold, ItemStack stack) {}

    /**
     * Replaced as a whole by reload(), never changed in place.
     */
    private static Config config = Config.DEFAULT;
    /**
     * The default is read from config at each query, so a reload changes it without registering
     * the node again; sell() sends the resolved value with every new lot.
     */
    public static final PermissionNode<Integer> MAX_LISTINGS = new PermissionNode<>(
            "jalvatec_cases", "auction.max_listings", PermissionTypes.INTEGER, (player, uuid, ctx) -> config.maxListings());
    /**
     * Item registry id → minimum price per item; stays empty until reload() succeeds.
     */
    private static Map<String, Integer> prices = Map.of();

    private static final AuctionService INSTANCE = new AuctionService();

    /**
     * Replaced as a whole by refresh(); sell, close and onBus change it in place between
     * refreshes.
     */
    private List<Listing> listings = new ArrayList<>();
    private Set<String> known = new LinkedHashSet<>(); // id предметов, известных сайту
    /**
     * -1 until the first applied refresh; sent with every refresh and compared in onBus.
     */
    private int version = -1;
    /**
     * True while a refresh request is in flight; again records that one more was asked for
     * meanwhile.
     */
    private boolean refreshing;
    private boolean again;

    // Ключ действия с лотом, на которое сайт не ответил: повтор шлётся с тем же ключом.
    private final Map<UUID, String> unanswered = new HashMap<>(); // лот → ключ ждущего ответа

    /**
     * Every caller shares this one instance and its cache.
     */
    public static AuctionService get() {
        return INSTANCE;
    }

    /** Запрашивает лоты с сайта, передавая известную версию данных. */
    public void refresh(MinecraftServer server) {
        // At most one request is in flight; any number of calls made meanwhile collapse into a
        // single follow-up.
        if (refreshing) {
            again = true; // повторить после текущего запроса
            return;
        }
        refreshing = true;
        Economy.call(server, "/internal/auction/lots?version=" + version, null, (status, json) -> {
            // Cleared before the reply is handled, so the follow-up call at the end is not
            // swallowed by the check above.
            refreshing = false;
            // A refresh asked for meanwhile means the cache may have changed since this request
            // went out (a lot listed, bought or removed), so only the follow-up reply is applied.
            if (status == 200 && json.has("lots") && !again) {
                List<Listing> loaded = new ArrayList<>();
                for (JsonElement e : json.getAsJsonArray("lots")) {
                    JsonObject o = e.getAsJsonObject();
                    // decode returns an empty stack on any failure, which the next line skips.
                    ItemStack stack = decode(server, o.get("item").getAsString());
                    if (stack.isEmpty()) continue; // битый лот лучше не показывать
                    loaded.add(new Listing(UUID.fromString(o.get("id").getAsString()),
                            UUID.fromString(o.get("seller_uuid").getAsString()), o.get("seller_name").getAsString(),
                            o.get("price").getAsInt(), stack, o.get("expires_at").getAsLong(), o.get("duration").getAsInt()));
                }
                // Must run before listings is replaced, because it walks the old list. Lots that
                // close() or onBus already dropped are not in the old list, so they are not
                // announced twice.
                soldElsewhere(server, loaded);
                listings = loaded;
                known = new LinkedHashSet<>();
                // A LinkedHashSet keeps the site's order and drops duplicate ids.
                json.getAsJsonArray("known").forEach(e -> known.add(e.getAsString()));
                // The version only moves forward when a reply is applied.
                version = json.get("version").getAsInt();
            }
            // The follow-up runs whether or not this reply was applied, for example after a 500
            // that arrived while again was set.
            if (again) {
                again = false;
                refresh(server);
            }
        });
    }

    // ---------- конфиг и цены ----------

    /** Читает настройки и цены из DIR, создавая недостающие файлы по умолчанию. */
    public static void reload() {
        // Any exception is logged and stops the rest, so a later failure can leave a new config
        // next to the old prices.
        try {
            Files.createDirectories(DIR);
            Path cfg = DIR.resolve("config.json");
            Path pr = DIR.resolve("prices.json");
            // An existing file is never overwritten; only missing files get defaults.
            if (!Files.exists(cfg)) Files.writeString(cfg, GSON.toJson(Config.DEFAULT));
            if (!Files.exists(pr)) {
                // The bundled price list is copied once and then edited on disk.
                try (InputStream in = AuctionService.class.getResourceAsStream("/auction_prices.json")) {
                    Files.copy(in, pr);
                }
            }
            try (Reader r = Files.newBufferedReader(cfg)) {
                Config c = GSON.fromJson(r, Config.class);
                // Each field is checked on its own. For example, taxes [5, 10] has 2 entries
                // instead of 4 and falls back to [10, 30, 60, 120]; maxListings 0 becomes 4; a
                // null blacklist becomes empty.
                config = new Config(
                        c.taxes() == null || c.taxes().size() != DURATIONS.length ? Config.DEFAULT.taxes() : c.taxes(),
                        c.maxListings() > 0 ? c.maxListings() : Config.DEFAULT.maxListings(),
                        c.blacklist() == null ? List.of() : c.blacklist());
            }
            try (Reader r = Files.newBufferedReader(pr)) {
                Map<String, Integer> loaded = GSON.fromJson(r, new TypeToken<Map<String, Integer>>() {}.getType());
                // Removing blacklisted ids makes unitPrice return null for them, and sell() and
                // resell() then refuse those items.
                loaded.keySet().removeAll(config.blacklist());
                // Null or non-positive prices are dropped as well, so such items also cannot be
                // sold.
                loaded.values().removeIf(p -> p == null || p <= 0);
                prices = loaded;
            }
            JalvatecCases.LOGGER.info("Auction: {} prices, taxes {}", prices.size(), config.taxes());
        } catch (Exception e) {
            JalvatecCases.LOGGER.error("Auction: cannot read {}", DIR, e);
        }
    }

    public static Config config() { return config; }

    public static Map<String, Integer> prices() { return prices; }

    /**
     * Returns null when the item has no price, which callers treat as "cannot be sold".
     */
    public static Integer unitPrice(ItemStack stack) {
        return prices.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * With the default taxes: duration 0 and unit price 50 gives 0; duration 0 and unit price 100
     * gives 10; duration 2 gives 60 at any price. duration must be a valid index into taxes.
     */
    public static int tax(int duration, int unitPrice) {
        return duration == 0 && unitPrice < FREE_BELOW ? 0 : config.taxes().get(duration);
    }

    // ---------- операции ----------

    /** Выставляет часть стека из слота инвентаря на аукцион. */
    public void sell(ServerPlayer player, int slot, int price, int duration, int count) {
        Inventory inv = player.getInventory();
        // Bad arguments are rejected before the inventory is touched.
        if (duration < 0 || duration >= DURATIONS.length || slot < 0 || slot >= inv.items.size()) {
            throw new IllegalStateException("Не удалось создать лот");
        }
        ItemStack stack = inv.items.get(slot);
        if (stack.isEmpty() || count < 1 || count > stack.getCount()) {
            throw new IllegalStateException("Не удалось изъять содержимое лота");
        }
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            throw new IllegalStateException("Нельзя выставить переименованный предмет");
        }
        Integer unit = unitPrice(stack);
        if (unit == null) {
            throw new IllegalStateException("Это нельзя продавать");
        }
        // The product is taken as a long so it cannot overflow int. For example, 64 items at 40
        // each need a price of at least 2560.
        if (price < (long) unit * count) {
            throw new IllegalStateException("Указана цена ниже минимальной!");
        }
        if (price > MAX_PRICE) {
            throw new IllegalStateException("Слишком большая цена");
        }

        // The same id names the local Listing and the site's lot.
        UUID id = UUID.randomUUID();
        // split() takes count items out of the slot stack in place. From here on, every exit
        // either lists the item, gives it back, or logs it as kept out.
        ItemStack lot = stack.split(count);

        JsonObject body = new JsonObject();
        body.addProperty("id", id.toString());
        body.addProperty("seller_uuid", player.getUUID().toString());
        body.addProperty("seller_name", player.getGameProfile().getName());
        body.addProperty("price", price);
        body.addProperty("duration", duration);
        // The site receives seconds; the local expiry at 269 is worked out separately from the
        // local clock.
        body.addProperty("expires_in", DURATIONS[duration]);
        body.addProperty("item", encode(player.server, lot));
        body.addProperty("item_id", key(lot));
        // The tax depends on the price per item, not on the lot price.
        body.addProperty("tax", tax(duration, unit));
        body.addProperty("max_listings", PermissionAPI.getPermission(player, MAX_LISTINGS));
        // Empty when the environment variable is not set.
        body.addProperty("server", System.getenv().getOrDefault("VZ_SERVER_ID", ""));

        // A null reply means the site gave no answer.
        Economy.Reply r = Economy.sync("/internal/auction/lots", body);
        if (r == null) {
            // Ответа нет — сайт мог принять лот, поэтому предмет игроку не возвращается.
            JalvatecCases.LOGGER.error("Auction: lot {} of {} not confirmed by the site, item kept out: {}",
                    id, player.getGameProfile().getName(), lot.save(player.server.registryAccess()));
            refresh(player.server);
            throw new IllegalStateException("Сайт не ответил — проверь «Мои лоты» через минуту; "
                    + "если лота нет, напиши админу");
        }
        // A definite refusal means no lot exists, so the split-off item goes back to the player.
        if (r.status() != 200) {
            give(player, lot); // сайт отказал — предмет возвращается игроку
            throw failed(player, r, "Не удалось создать лот");
        }
        // The reply may carry the seller's new balance.
        balance(player, r);

        // Added locally so the lot shows at once; the refresh below will replace the whole list
        // anyway.
        listings.add(new Listing(id, player.getUUID(), player.getGameProfile().getName(), price, lot,
                System.currentTimeMillis() + DURATIONS[duration] * 1000L, duration));
        known.add(key(lot));
        refresh(player.server);
        JalvatecCases.LOGGER.info("Auction: {} listed {} x{} for {}",
                player.getGameProfile().getName(), key(lot), count, price);
    }

    /** Купить чужой лот. */
    public void buy(ServerPlayer player, UUID id) {
        Listing l = find(id);
        // Expiry is checked against the local clock first; close() gets the final word from the
        // site.
        if (l == null || l.expired()) {
            throw new IllegalStateException("Лот устарел или уже продан!");
        }
        if (l.seller.equals(player.getUUID())) {
            throw new IllegalStateException("Нельзя купить свой лот");
        }
        JsonObject extra = new JsonObject();
        extra.addProperty("buyer_uuid", player.getUUID().toString());
        extra.addProperty("buyer_name", player.getGameProfile().getName());
        // Text shown for the deal, for example the item's display name followed by "×3".
        extra.addProperty("what", l.stack.getHoverName().getString() + " ×" + l.stack.getCount());

        // close() throws both when there is no answer and when the site refuses, so reaching the
        // next line means status 200.
        Economy.Reply r = close(player, l, "buy", extra);
        // The buyer gets the stack decoded from the site's reply, not the cached copy.
        give(player, decode(player.server, r.json().get("item").getAsString()));
        // The seller, if online, is told the buyer's name.
        sold(player.server, l, player.getGameProfile().getName());
        JalvatecCases.LOGGER.info("Auction: {} bought {} x{} from {} for {}",
                player.getGameProfile().getName(), key(l.stack), l.stack.getCount(), l.sellerName, l.price);
    }

    /**
     * Снять свой лот (товар возвращается игроку) или, с правами оператора,
     * чужой — тогда лот лишь помечается на сайте просроченным.
     */
    public void remove(ServerPlayer player, UUID id) {
        Listing l = find(id);
        if (l == null) {
            throw new IllegalStateException("Лот устарел или уже продан!");
        }
        // There is no expiry check here, so the seller's own expired lots, shown in the personal
        // view, are taken back the same way.
        if (l.seller.equals(player.getUUID())) {
            Economy.Reply r = close(player, l, "take", new JsonObject());
            give(player, decode(player.server, r.json().get("item").getAsString()));
        } else {
            // Operator level 2 is needed to expire someone else's lot.
            if (!player.hasPermissions(2)) {
                throw new IllegalStateException("У вас недостаточно прав для этого!");
            }
            // Unlike close(), this request carries no key, and nothing is kept for a retry.
            Economy.Reply r = Economy.sync("/internal/auction/lots/" + l.id + "/expire", new JsonObject());
            // Resyncs before the result is checked, so it runs on success, refusal and no answer
            // alike.
            refresh(player.server);
            if (r == null || r.status() != 200) throw new IllegalStateException("Лот устарел или уже продан!");
            // Makes expired() true, which hides the lot from the public view while it stays in the
            // seller's personal view until the next refresh.
            l.expires = 0; // лот больше не в общем списке
        }
        JalvatecCases.LOGGER.info("Auction: {} removed {} x{} of {}",
                player.getGameProfile().getName(), key(l.stack), l.stack.getCount(), l.sellerName);
    }

    /** Перевыставить свой лот на тот же срок с новым налогом. */
    public void resell(ServerPlayer player, UUID id) {
        Listing l = find(id);
        // Someone else's lot gets the same message as a missing one.
        if (l == null || !l.seller.equals(player.getUUID())) {
            throw new IllegalStateException("Лот устарел или уже продан!");
        }
        // Uses the current price table, so an item blacklisted since it was listed can no longer
        // be renewed.
        Integer unit = unitPrice(l.stack);
        if (unit == null) {
            throw new IllegalStateException("Это нельзя продавать");
        }
        JsonObject body = new JsonObject();
        body.addProperty("uuid", player.getUUID().toString());
        // A fresh key on every call; unlike close(), a lost reply is not retried with the same
        // key.
        body.addProperty("key", UUID.randomUUID().toString());
        body.addProperty("tax", tax(l.duration, unit));
        body.addProperty("expires_in", DURATIONS[l.duration]);

        Economy.Reply r = Economy.sync("/internal/auction/lots/" + l.id + "/renew", body);
        // With no answer, nothing changes locally.
        if (r == null) {
            throw new IllegalStateException("Экономика временно недоступна, попробуй через минуту");
        }
        if (r.status() != 200) {
            refresh(player.server);
            throw failed(player, r, "Не удалось перевыставить лот");
        }
        balance(player, r);
        // The lot restarts from now. For example, index 1 gives now + 43,200,000 ms.
        l.expires = System.currentTimeMillis() + DURATIONS[l.duration] * 1000L;
        refresh(player.server);
    }

    // ---------- уведомления ----------

    /** Подписка на сообщения аукциона с шины. */
    public void listen(MinecraftServer server) {
        // Every message on the "auction" channel goes to onBus with this server.
        Net.on("auction", m -> onBus(server, m));
    }

    /** Сообщение шины: продажа лота или смена версии данных на сайте. */
    private void onBus(MinecraftServer server, JsonObject m) {
        // A lot not in the cache, such as one close() already removed here, is neither removed nor
        // announced again.
        if (m.has("sold") && m.get("sold").isJsonObject()) {
            JsonObject s = m.getAsJsonObject("sold");
            Listing l = find(UUID.fromString(s.get("id").getAsString()));
            if (l != null) { listings.remove(l); sold(server, l, s.get("buyer").getAsString()); }
        }
        // A version mismatch only asks for a refresh; refresh() merges such requests if one is
        // already running.
        if (m.get("v").getAsInt() != version) refresh(server); // версия на сайте изменилась
    }

    /** Оповещает продавцов о лотах, которых больше нет в ответе сайта. */
    private void soldElsewhere(MinecraftServer server, List<Listing> loaded) {
        // Every old lot missing from the new reply is announced as sold with no buyer name,
        // whatever made it disappear.
        Set<UUID> ids = new HashSet<>();
        loaded.forEach(l -> ids.add(l.id));
        for (Listing l : listings) if (!ids.contains(l.id)) sold(server, l, null);
    }

    private static void sold(MinecraftServer server, Listing l, String buyer) {
        // Offline sellers get nothing from here.
        ServerPlayer seller = server.getPlayerList().getPlayer(l.seller);
        if (seller == null) return; // продавец не в сети
        Economy.refresh(seller); // обновить баланс продавца
        // The seller gets two messages, a notification and a chat line; the chat line leaves out
        // the buyer when buyer is null.
        Notification.send(seller, Notification.Kind.SUCCESS,
                Component.literal("Продано на аукционе: ").append(l.stack.getHoverName())
                        .append(" ×" + l.stack.getCount() + " за " + l.price + " монет"));
        seller.sendSystemMessage(Component.literal("[Аукцион] ").withColor(0x4394FF)
                .append(Component.empty().append(l.stack.getHoverName())
                        .append(" ×" + l.stack.getCount() + " был куплен"
                                + (buyer != null ? " игроком " + buyer : "") + " за " + l.price + " монет")));
    }

    // ---------- связь с сайтом ----------

    /**
     * Закрывает лот на сайте (покупка или снятие). Если прошлый запрос по лоту
     * остался без ответа, повторяется его ключ.
     */
    private Economy.Reply close(ServerPlayer player, Listing l, String action, JsonObject body) {
        // A key left by a request that got no answer is reused. For example, a "buy" that timed
        // out with key K sends K again on the next "buy" or "take" of the same lot, since keys are
        // stored per lot and not per action.
        String key = unanswered.getOrDefault(l.id, UUID.randomUUID().toString());
        // These fields are added to the caller's body object itself.
        body.addProperty("uuid", player.getUUID().toString());
        body.addProperty("key", key);

        Economy.Reply r = Economy.sync("/internal/auction/lots/" + l.id + "/" + action, body);
        if (r == null) {
            // Ключ сохраняется, чтобы повтор ушёл с ним же.
            unanswered.put(l.id, key);
            JalvatecCases.LOGGER.error("Auction: {} of lot {} by {} not confirmed (key {})",
                    action, l.id, player.getGameProfile().getName(), key);
            throw new IllegalStateException("Сайт не ответил, нажми ещё раз через минуту");
        }
        // Any answer, even a refusal, clears the stored key.
        unanswered.remove(l.id);
        if (r.status() != 200) {
            // 409 без баланса — лота на сайте уже нет: убрать из списка.
            if (r.status() == 409 && !r.json().has("balance")) listings.remove(l);
            // After a refusal the cache is resynced from the site.
            refresh(player.server);
            throw failed(player, r, "Лот устарел или уже продан!");
        }
        balance(player, r);
        // Сообщение шины может прийти позже — лот убирается сразу.
        listings.remove(l);
        refresh(player.server);
        // Callers read the returned item from this reply.
        return r;
    }

    /** Запоминает баланс из ответа сайта, если он там есть. */
    private static void balance(ServerPlayer player, Economy.Reply r) {
        // A reply without a balance leaves the stored balance untouched.
        if (r.json().has("balance")) {
            Economy.remember(player.server, player.getUUID(), player.getGameProfile().getName(),
                    r.json().get("balance").getAsLong());
        }
    }

    /**
     * The exception is returned rather than thrown, and callers write "throw failed(...)". Any
     * balance in the refusal is still stored.
     */
    private static IllegalStateException failed(ServerPlayer player, Economy.Reply r, String fallback) {
        balance(player, r);
        // Only server errors and 401 are logged; other refusals just reach the player as a
        // message.
        if (r.status() >= 500 || r.status() == 401) {
            JalvatecCases.LOGGER.warn("Auction: site error {} {}", r.status(), r.json());
        }
        // The site's own error text wins over the fallback message.
        return new IllegalStateException(r.json().has("error") ? r.json().get("error").getAsString() : fallback);
    }

    private static String encode(MinecraftServer server, ItemStack stack) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stack is saved with the registry access, written as compressed NBT, then
            // Base64-encoded; decode() does the reverse.
            NbtIo.writeCompressed((CompoundTag) stack.save(server.registryAccess()), out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            // The stream is in memory, so any IOException is rethrown unchecked instead of being
            // declared.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Any failure is logged and turned into ItemStack.EMPTY. refresh() skips such lots, while
     * history() keeps them.
     */
    private static ItemStack decode(MinecraftServer server, String base64) {
        try {
            return ItemStack.parseOptional(server.registryAccess(), NbtIo.readCompressed(
                    new ByteArrayInputStream(Base64.getDecoder().decode(base64)), NbtAccounter.unlimitedHeap()));
        } catch (Exception e) {
            JalvatecCases.LOGGER.error("Auction: cannot read item {}", base64, e);
            return ItemStack.EMPTY;
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // A copy is handed out so the caller's stack is not changed by the insertion.
        ItemStack copy = stack.copy();
        // add() shrinks the copy by what fits, so only the leftover is dropped at the player's
        // feet.
        if (!player.getInventory().add(copy)) player.drop(copy, false);
    }

    /**
     * Linear scan; returns the first match, or null when the id is not cached.
     */
    private Listing find(UUID id) {
        return listings.stream().filter(l -> l.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Same form as the keys in prices, the entries in known and the filter entries.
     */
    private static String key(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    // ---------- витрина ----------

    /** Страница списка и общее число страниц. */
    public record Page<T>(List<T> items, int page, int maxPage) {}

    /**
     * Страница лотов из кэша с фильтром и сортировкой.
     *  @param personal true — только свои лоты (в т.ч. просроченные), false — все непросроченные
     */
    public Page<Listing> listings(UUID player, boolean personal, Category category, Set<String> filter,
                                  Sort sort, int page) {
        // DESC orders are the ASC comparator reversed.
        Comparator<Listing> order = switch (sort) {
            case PRICE_DESC -> Comparator.<Listing>comparingInt(l -> l.price).reversed();
            case PRICE_ASC -> Comparator.comparingInt(l -> l.price);
            case TIME_DESC -> Comparator.<Listing>comparingLong(l -> l.expires).reversed();
            case TIME_ASC -> Comparator.comparingLong(l -> l.expires);
        };
        // The personal view includes the player's expired lots; the public view hides every
        // expired lot, the player's own included.
        Predicate<Listing> scope = personal ? l -> l.seller.equals(player) : l -> !l.expired();
        return page(listings.stream().filter(scope)
                .filter(l -> matches(l.stack, category, filter)).sorted(order).toList(), page, PAGE);
    }

    /** Запрашивает с сайта историю сделок игрока и отдаёт нужную страницу. */
    public void history(MinecraftServer server, UUID player, Category category, Set<String> filter,
                        Sort sort, int page, Consumer<Page<Log>> then) {
        // The request is sent without a version and is not merged like refresh().
        Economy.call(server, "/internal/auction/history/" + player, null, (status, json) -> {
            List<Log> logs = new ArrayList<>();
            // On a non-200 status or a missing "logs" array, the callback still gets a page 1 of 1
            // with no items.
            if (status == 200 && json.has("logs")) {
                for (JsonElement e : json.getAsJsonArray("logs")) {
                    JsonObject o = e.getAsJsonObject();
                    // Rows whose item cannot be decoded keep an empty stack.
                    logs.add(new Log(UUID.fromString(o.get("seller_uuid").getAsString()), o.get("seller_name").getAsString(),
                            UUID.fromString(o.get("buyer_uuid").getAsString()), o.get("buyer_name").getAsString(),
                            o.get("price").getAsInt(), o.get("closed_at").getAsLong(),
                            decode(server, o.get("item").getAsString())));
                }
            }
            // Filtering, sorting and paging run on each reply; nothing is cached.
            then.accept(history(logs, category, filter, sort, page));
        });
    }

    /**
     * Works like the lot view, but on history rows, with HISTORY_PAGE rows per page.
     */
    private static Page<Log> history(List<Log> logs, Category category, Set<String> filter, Sort sort, int page) {
        Comparator<Log> order = switch (sort) {
            case PRICE_DESC -> Comparator.<Log>comparingInt(Log::price).reversed();
            case PRICE_ASC -> Comparator.comparingInt(Log::price);
            case TIME_DESC -> Comparator.<Log>comparingLong(Log::sold).reversed();
            case TIME_ASC -> Comparator.comparingLong(Log::sold);
        };
        return page(logs.stream().filter(l -> matches(l.stack(), category, filter)).sorted(order).toList(),
                page, HISTORY_PAGE);
    }

    /** id предметов, известных сайту. */
    public List<String> knownIds() {
        // Returns a copy, so callers cannot change the cached set.
        return new ArrayList<>(known);
    }

    /**
     * An empty filter allows any item. For example, BLOCKS with filter {"minecraft:stone"} keeps
     * only stone.
     */
    private static boolean matches(ItemStack stack, Category category, Set<String> filter) {
        return (category == Category.ALL || Category.of(stack) == category)
                && (filter.isEmpty() || filter.contains(key(stack)));
    }

    private static <T> Page<T> page(List<T> all, int page, int size) {
        // Ceiling division. For example, 23 items at size 10 give maxPage 3; an empty list gives
        // 1.
        int maxPage = Math.max(1, (all.size() + size - 1) / size);
        // Out-of-range requests are pulled back into range, so page 0 shows page 1 and page 5 of 3
        // shows page 3.
        page = Math.clamp(page, 1, maxPage);
        // Page 3 of 23 items at size 10 is subList(20, 23); the result is a view over the sorted
        // list.
        return new Page<>(all.subList((page - 1) * size, Math.min(all.size(), page * size)), page, maxPage);
    }

}
