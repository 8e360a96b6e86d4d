// Stand-in replacement of the site (the mod's outside web API): accounts, playtime, daily rewards, basket, auction on loopback HTTP.
package host.site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.jalvatec.network.Net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SiteServer {
    /** Nulls are written (the mod reads "case_id": null with isJsonNull). */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern ID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final String TOKEN = System.getenv().getOrDefault("GAME_SERVER_TOKEN", "");

    private static final class Acc {
        final String login;
        final UUID uuid;
        long balance, deluxe, played, today;
        LocalDate day;
        final Set<Integer> got = new HashSet<>();
        final Map<String, Integer> basket = new LinkedHashMap<>();

        Acc(String login, UUID uuid) {
            this.login = login;
            this.uuid = uuid;
        }
    }

    private record Stage(int stage, int minutes, int coins, String caseId) {}

    private static final class Lot {
        String id, item, sellerName;
        UUID seller;
        int price, duration;
        long expires;
    }

    private record R(int code, JsonObject body) {}

    private int port;
    private HttpServer http;
    private final Map<UUID, Acc> accounts = new LinkedHashMap<>();
    private final List<Stage> stages = new ArrayList<>();
    /** Idempotency key (or "lot:"+id for sells) -> the answer given when it was applied. */
    private final Map<String, R> done = new HashMap<>();
    private final Map<String, Lot> lots = new LinkedHashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private final Set<String> known = new LinkedHashSet<>();
    private int version = 1;
    /** Bus messages of the request being handled, published once the lock is released. */
    private final List<Object[]> outbox = new ArrayList<>();

    private SiteServer(int port, Path dataFile) throws IOException {
        this.port = port;
        JsonObject j;
        try (InputStream in = dataFile != null ? Files.newInputStream(dataFile) : SiteServer.class.getResourceAsStream("/site.json")) {
            j = GSON.fromJson(new String(in.readAllBytes(), UTF_8), JsonObject.class);
        }
        for (JsonElement e : j.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Acc acc = new Acc(a.get("login").getAsString(), UUID.fromString(a.get("uuid").getAsString()));
            acc.balance = a.get("balance").getAsLong();
            acc.deluxe = a.has("deluxe") ? a.get("deluxe").getAsLong() : 0;
            if (a.has("basket")) a.getAsJsonObject("basket").entrySet().forEach(b -> acc.basket.put(b.getKey(), b.getValue().getAsInt()));
            accounts.put(acc.uuid, acc);
        }
        for (JsonElement e : j.getAsJsonArray("daily")) {
            JsonObject s = e.getAsJsonObject();
            stages.add(new Stage(s.get("stage").getAsInt(), s.get("minutes").getAsInt(), s.get("coins").getAsInt(),
                    s.get("case_id").isJsonNull() ? null : s.get("case_id").getAsString()));
        }
    }

    /** Reads accounts and daily stages (dataFile, or the bundled site.json when null) and serves on 127.0.0.1:port. */
    public static SiteServer start(int port, Path dataFile) {
        try {
            SiteServer s = new SiteServer(port, dataFile);
            s.up();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("site: cannot start on port " + port, e);
        }
    }

    /** Starts serving again on the same port; the state kept in memory is unchanged. */
    public synchronized void up() {
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("site: cannot bind port " + port, e);
        }
        port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    public void down() {
        HttpServer h;
        // Stopped outside the lock: stop() joins the dispatcher thread, which may wait for the lock.
        synchronized (this) {
            h = http;
            http = null;
        }
        if (h != null) h.stop(0);
    }

    public void stop() {
        down();
    }

    public void restart() {
        down();
        up();
    }

    // ---------- HTTP ----------

    private void handle(HttpExchange ex) throws IOException {
        R r;
        List<Object[]> pub = List.of();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Trimmed on both sides: an empty token arrives as "Bearer" once the header value is trimmed.
        if (auth == null || !auth.trim().equals(("Bearer " + TOKEN).trim())) {
            r = new R(401, o("error", "unauthorized"));
        } else {
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) {
                try {
                    JsonObject in = text.isBlank() ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
                    r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), in);
                    pub = new ArrayList<>(outbox);
                } catch (RuntimeException e) {
                    r = new R(422, o("error", e.toString()));
                }
                outbox.clear();
            }
        }
        byte[] b = GSON.toJson(r.body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
        for (Object[] m : pub) Net.publish((String) m[0], (JsonObject) m[1]);
    }

    private R route(String method, String path, JsonObject in) {
        Matcher m = ID.matcher(path);
        String id = m.find() ? m.group() : null;
        return switch (method + " " + ID.matcher(path).replaceAll("*")) {
            case "POST /internal/economy/transactions" -> transaction(in);
            case "GET /internal/economy/balance/*" -> account(id, a -> ok(money(a)));
            case "POST /internal/economy/transfer" -> transfer(in);
            case "POST /internal/players/playtime" -> playtime(in);
            case "GET /internal/daily/*" -> account(id, this::daily);
            case "GET /internal/basket/*" -> account(id, a -> ok(o("cases", cases(a))));
            case "POST /internal/basket/*/take" -> account(id, a -> take(a, in.get("case_id").getAsString()));
            case "GET /internal/auction/lots" -> lots();
            case "POST /internal/auction/lots" -> sell(in);
            case "POST /internal/auction/lots/*/buy" -> buy(id, in);
            case "POST /internal/auction/lots/*/take" -> takeLot(id, in);
            case "POST /internal/auction/lots/*/expire" -> expire(id);
            case "POST /internal/auction/lots/*/renew" -> renew(id, in);
            case "GET /internal/auction/history/*" -> account(id, this::history);
            case "GET /internal/ratings" -> ok(o("coins", top(a -> a.balance), "playtime", top(a -> a.played)));
            default -> new R(404, o("error", "not found"));
        };
    }

    // ---------- economy ----------

    private R transaction(JsonObject in) {
        String key = str(in, "key");
        if (key != null && done.containsKey(key)) return done.get(key);
        Acc a = in.has("uuid") ? accounts.get(UUID.fromString(str(in, "uuid"))) : byLogin(str(in, "login"));
        if (a == null) return new R(404, o("error", "unknown account"));
        long amount = in.get("amount").getAsLong();
        String cur = in.has("currency") ? str(in, "currency") : "coins";
        boolean dl = cur.equals("deluxe");
        if (amount == 0 || !dl && !cur.equals("coins")) return new R(422, o("error", "bad amount or currency"));
        if ((dl ? a.deluxe : a.balance) + amount < 0) return new R(409, money(a));
        if (dl) a.deluxe += amount;
        else a.balance += amount;
        org.slf4j.LoggerFactory.getLogger(SiteServer.class).info("{} {} {} ({}: {}) key {}", a.login, amount, cur, str(in, "type"), str(in, "description"), key);
        changed(a);
        return keep(key, ok(money(a)));
    }

    private R transfer(JsonObject in) {
        String key = str(in, "key");
        if (key != null && done.containsKey(key)) return done.get(key);
        Acc from = accounts.get(UUID.fromString(str(in, "from_uuid")));
        Acc to = in.has("to_uuid") ? accounts.get(UUID.fromString(str(in, "to_uuid"))) : byLogin(str(in, "to_login"));
        if (from == null) return new R(404, o("error", "unknown account"));
        if (to == null) return new R(404, o("error", "unknown recipient"));
        long amount = in.get("amount").getAsLong();
        if (amount <= 0) return new R(422, o("error", "bad amount"));
        if (from == to) return new R(422, o("error", "Нельзя перевести монеты самому себе"));
        if (from.balance < amount) return new R(409, money(from));
        from.balance -= amount;
        to.balance += amount;
        changed(from);
        changed(to);
        return keep(key, ok(o("balance", from.balance, "deluxe", from.deluxe, "to_login", to.login,
                "to_uuid", to.uuid.toString(), "to_balance", to.balance)));
    }

    // ---------- playtime, daily, basket ----------

    private R playtime(JsonObject in) {
        JsonObject rewards = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("players").entrySet()) {
            Acc a = accounts.get(UUID.fromString(e.getKey()));
            long sec = e.getValue().getAsLong();
            if (a == null || sec <= 0) continue;
            today(a);
            a.today += sec;
            a.played += sec;
            JsonArray granted = new JsonArray();
            for (Stage s : stages) {
                if (a.got.contains(s.stage) || a.today < s.minutes * 60L) continue;
                a.got.add(s.stage);
                a.balance += s.coins;
                if (s.caseId != null) a.basket.merge(s.caseId, 1, Integer::sum);
                granted.add(o("stage", s.stage, "coins", s.coins, "case_id", s.caseId));
            }
            // Only players who were granted something are answered (the mod re-sends the daily screen for each).
            if (granted.isEmpty()) continue;
            changed(a);
            rewards.add(a.uuid.toString(), o("balance", a.balance, "granted", granted));
        }
        return ok(o("rewards", rewards));
    }

    private R daily(Acc a) {
        today(a);
        JsonArray arr = new JsonArray();
        for (Stage s : stages) {
            arr.add(o("stage", s.stage, "minutes", s.minutes, "coins", s.coins, "case_id", s.caseId,
                    "obtained", a.got.contains(s.stage), "seconds_left", Math.max(0, s.minutes * 60L - a.today)));
        }
        return ok(o("stages", arr));
    }

    private static void today(Acc a) {
        LocalDate d = LocalDate.now();
        if (d.equals(a.day)) return;
        a.day = d;
        a.today = 0;
        a.got.clear();
    }

    private static JsonObject cases(Acc a) {
        JsonObject c = new JsonObject();
        a.basket.forEach(c::addProperty);
        return c;
    }

    private static R take(Acc a, String caseId) {
        Integer n = a.basket.get(caseId);
        if (n == null) return new R(409, o("cases", cases(a)));
        if (n > 1) a.basket.put(caseId, n - 1);
        else a.basket.remove(caseId);
        return ok(o("cases", cases(a)));
    }

    // ---------- auction ----------

    private R lots() {
        JsonArray arr = new JsonArray();
        for (Lot l : lots.values()) {
            arr.add(o("id", l.id, "seller_uuid", l.seller.toString(), "seller_name", l.sellerName, "price", l.price,
                    "expires_at", l.expires, "duration", l.duration, "item", l.item));
        }
        JsonArray k = new JsonArray();
        known.forEach(k::add);
        return ok(o("lots", arr, "known", k, "version", version));
    }

    private R sell(JsonObject in) {
        String id = str(in, "id");
        if (done.containsKey("lot:" + id)) return done.get("lot:" + id);
        Acc a = accounts.get(UUID.fromString(str(in, "seller_uuid")));
        if (a == null) return new R(404, o("error", "unknown account"));
        int max = in.has("max_listings") ? in.get("max_listings").getAsInt() : Integer.MAX_VALUE;
        // Every lot not yet bought or taken back counts, expired ones included.
        if (lots.values().stream().filter(l -> l.seller.equals(a.uuid)).count() >= max) {
            return new R(409, err(money(a), "Достигнут лимит лотов: " + max));
        }
        long tax = in.has("tax") ? in.get("tax").getAsLong() : 0;
        if (a.balance < tax) return new R(409, err(money(a), "Не хватает монет на налог: нужно " + tax + ", у тебя " + a.balance));
        Lot l = new Lot();
        l.id = id;
        l.seller = a.uuid;
        l.sellerName = in.has("seller_name") ? str(in, "seller_name") : a.login;
        l.price = in.get("price").getAsInt();
        l.duration = in.get("duration").getAsInt();
        l.expires = System.currentTimeMillis() + in.get("expires_in").getAsLong() * 1000;
        l.item = str(in, "item");
        if (l.price <= 0 || l.item == null) return new R(422, o("error", "bad lot"));
        lots.put(id, l);
        if (in.has("item_id")) known.add(str(in, "item_id"));
        a.balance -= tax;
        if (tax > 0) changed(a);
        bump(null);
        return keep("lot:" + id, ok(money(a)));
    }

    private R buy(String id, JsonObject in) {
        String key = str(in, "key");
        if (key != null && done.containsKey(key)) return done.get(key);
        Lot l = lots.get(id);
        // 409 without "balance": the lot is gone (the mod drops it from its cache).
        if (l == null || l.expires <= System.currentTimeMillis()) return new R(409, new JsonObject());
        Acc b = accounts.get(UUID.fromString(str(in, "uuid")));
        if (b == null) return new R(404, o("error", "unknown account"));
        if (b.uuid.equals(l.seller)) return new R(403, o("error", "Нельзя купить свой лот"));
        if (b.balance < l.price) return new R(409, err(money(b), "Не хватает монет: нужно " + l.price + ", у тебя " + b.balance));
        b.balance -= l.price;
        changed(b);
        Acc s = accounts.get(l.seller);
        if (s != null) {
            s.balance += l.price;
            changed(s);
        }
        String buyer = in.has("buyer_name") ? str(in, "buyer_name") : b.login;
        lots.remove(id);
        logs.add(o("seller_uuid", l.seller.toString(), "seller_name", l.sellerName, "buyer_uuid", b.uuid.toString(),
                "buyer_name", buyer, "price", l.price, "closed_at", System.currentTimeMillis(), "item", l.item));
        bump(o("id", id, "buyer", buyer));
        JsonObject r = money(b);
        r.addProperty("item", l.item);
        return keep(key, ok(r));
    }

    private R takeLot(String id, JsonObject in) {
        String key = str(in, "key");
        if (key != null && done.containsKey(key)) return done.get(key);
        Lot l = lots.get(id);
        if (l == null) return new R(409, new JsonObject());
        if (!l.seller.toString().equals(str(in, "uuid"))) return new R(403, o("error", "Это не твой лот"));
        lots.remove(id);
        bump(null);
        return keep(key, ok(o("item", l.item)));
    }

    private R expire(String id) {
        Lot l = lots.get(id);
        if (l == null) return new R(409, new JsonObject());
        l.expires = Math.min(l.expires, System.currentTimeMillis());
        bump(null);
        return ok(new JsonObject());
    }

    private R renew(String id, JsonObject in) {
        String key = str(in, "key");
        if (key != null && done.containsKey(key)) return done.get(key);
        Lot l = lots.get(id);
        if (l == null) return new R(409, new JsonObject());
        Acc a = accounts.get(l.seller);
        if (a == null || !l.seller.toString().equals(str(in, "uuid"))) return new R(403, o("error", "Это не твой лот"));
        long tax = in.has("tax") ? in.get("tax").getAsLong() : 0;
        if (a.balance < tax) return new R(409, err(money(a), "Не хватает монет на налог: нужно " + tax + ", у тебя " + a.balance));
        a.balance -= tax;
        if (tax > 0) changed(a);
        l.expires = System.currentTimeMillis() + in.get("expires_in").getAsLong() * 1000;
        bump(null);
        return keep(key, ok(money(a)));
    }

    private R history(Acc a) {
        JsonArray arr = new JsonArray();
        String u = a.uuid.toString();
        for (JsonObject log : logs) {
            if (u.equals(str(log, "seller_uuid")) || u.equals(str(log, "buyer_uuid"))) arr.add(log);
        }
        return ok(o("logs", arr));
    }

    /** A new data version, published as {v[, sold{id, buyer}]}. */
    private void bump(JsonObject sold) {
        version++;
        JsonObject m = o("v", version);
        if (sold != null) m.add("sold", sold);
        outbox.add(new Object[] {"auction", m});
    }

    // ---------- helpers ----------

    private JsonArray top(ToLongFunction<Acc> value) {
        JsonArray arr = new JsonArray();
        accounts.values().stream().sorted(Comparator.comparingLong(value).reversed()).limit(10)
                .forEach(a -> arr.add(o("name", a.login, "value", value.applyAsLong(a))));
        return arr;
    }

    private R account(String id, Function<Acc, R> then) {
        Acc a = id == null ? null : accounts.get(UUID.fromString(id));
        return a == null ? new R(404, o("error", "unknown account")) : then.apply(a);
    }

    private Acc byLogin(String login) {
        return accounts.values().stream().filter(a -> a.login.equalsIgnoreCase(login)).findFirst().orElse(null);
    }

    private void changed(Acc a) {
        outbox.add(new Object[] {"balance", o("u", a.uuid.toString(), "b", a.balance, "d", a.deluxe)});
    }

    private R keep(String key, R r) {
        if (key != null) done.put(key, r);
        return r;
    }

    private static R ok(JsonObject body) {
        return new R(200, body);
    }

    private static JsonObject money(Acc a) {
        return o("balance", a.balance, "deluxe", a.deluxe);
    }

    private static JsonObject err(JsonObject j, String error) {
        j.addProperty("error", error);
        return j;
    }

    private static String str(JsonObject j, String k) {
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : null;
    }

    private static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b)
                    : new JsonPrimitive(v.toString()));
        }
        return j;
    }
}
