package dev.jalvatec.cases;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.ScoreHolder;

/**
 * Экономика игрока через внешний API — источник правды по балансам.
 *
 * <p>Списания синхронные: при нехватке средств или недоступности API бросается отказ
 * с понятной причиной. Зачисления кладутся в {@link PendingCredits} с ключом
 * идемпотентности и досылаются, пока API их не примет.
 *
 * <p>Асинхронные колбэки, трогающие игрока или мир, возвращаются в серверный поток через
 * {@code server.execute}. Скорборд — только зеркало баланса (см. {@link #remember}).
 */
public final class Economy {

    private static final Gson GSON = new Gson();


    private static final String API = System.getenv().getOrDefault("VZ_API_URL", "http://vz-api:8000").replaceAll("/+$", "");
    private static final String TOKEN = System.getenv().getOrDefault("GAME_SERVER_TOKEN", "");
    private static final Duration TIMEOUT = Duration.ofMillis(1500);
    /** Окно «API недоступен»: в эти 30 секунд новые списания не пробуем вовсе. */
    private static final long BREAKER_MS = 30_000;

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /** Валюты. */
    public static final String COINS = "coins";
    public static final String DELUXE = "deluxe";

    /** Кэш балансов по валютам; обновляется через remember(). */
    private static final Map<UUID, Long> BALANCES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> DELUXES = new ConcurrentHashMap<>();

    /** epoch-ms, до которого API считаем недоступным (0 — жив). */
    private static volatile long brokenUntil;

    private Economy() {
    }


    /**
     * Returns 0 until a balance has been remembered for this player.
     */
    public static long balance(ServerPlayer player) {
        return BALANCES.getOrDefault(player.getUUID(), 0L);
    }

    public static long deluxe(ServerPlayer player) {
        return DELUXES.getOrDefault(player.getUUID(), 0L);
    }

    public static long balance(ServerPlayer player, String currency) {
        // Any currency other than DELUXE reads the coin balance.
        return DELUXE.equals(currency) ? deluxe(player) : balance(player);
    }

    /**
     * Списание МОНЕТ (валюта по умолчанию) — {@link #debit(ServerPlayer, long, String, String, String)}
     * с coins.
     */
    public static long debit(ServerPlayer player, long amount, String type, String description) {
        return debit(player, amount, COINS, type, description);
    }

    /**
     * Списание в выбранной валюте ({@link #COINS}/{@link #DELUXE}). Возвращает баланс после списания.
     * Бросает {@link IllegalStateException} и при нехватке (409), и при недоступности API.
     */
    public static long debit(ServerPlayer player, long amount, String currency, String type, String description) {
        // A zero or negative amount changes nothing and returns the cached balance.
        if (amount <= 0) {
            return balance(player, currency);
        }

        // While the window is open, debits are refused without any request.
        if (System.currentTimeMillis() < brokenUntil) {
            throw new IllegalStateException("Экономика временно недоступна, попробуй через минуту");
        }

        // Each debit gets a fresh random key and a negated amount, so the API never deduplicates
        // two debits, and a debit that fails is not resent.
        final JsonObject body = body(player.getUUID(), null, -amount, type, description, UUID.randomUUID().toString());
        body.addProperty("currency", currency);
        final String what = DELUXE.equals(currency) ? "делюксов" : "монет";

        final HttpResponse<String> response;
        try {
            response = HTTP.send(post("/internal/economy/transactions", body), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Any send failure opens the window, including an interrupt. Later debits then fail
            // immediately instead of blocking the caller for up to the timeout.
            brokenUntil = System.currentTimeMillis() + BREAKER_MS;
            JalvatecCases.LOGGER.warn("Economy: API unreachable ({}), payments paused for {} s", e.toString(), BREAKER_MS / 1000);
            throw new IllegalStateException("Экономика временно недоступна, попробуй через минуту");
        }

        final JsonObject json = parse(response.body());
        if (response.statusCode() == 409) {
            // Средств не хватило: запоминаем баланс из ответа и отказываем.
            remember(player.server, player.getUUID(), player.getGameProfile().getName(), json);
            throw new IllegalStateException("Не хватает " + what + ": нужно " + amount + ", у тебя " + balance(player, currency));
        }
        // A 200 without "balance" falls through to the failure branch and is reported as a failed
        // debit.
        if (response.statusCode() == 200 && json.has("balance")) {
            remember(player.server, player.getUUID(), player.getGameProfile().getName(), json);
            return balance(player, currency);
        }

        JalvatecCases.LOGGER.warn("Economy: debit {} {} {} failed: HTTP {} {}",
                player.getGameProfile().getName(), amount, currency, response.statusCode(), response.body());
        throw new IllegalStateException("Не удалось списать " + what + ", попробуй позже");
    }

    /**
     * Зачисление монет. Кладётся в {@link PendingCredits} по ключу идемпотентности и
     * досылается, пока API его не примет.
     */
    public static void credit(MinecraftServer server, UUID uuid, String name,
                              long amount, String type, String description, String key) {
        if (amount <= 0) {
            return;
        }
        final PendingCredits.Credit credit = new PendingCredits.Credit(key, uuid, name, amount, type, description);
        PendingCredits.get(server).add(credit);
        send(server, credit);
    }

    /** Повторно отправляет неотосланные зачисления, если API не в окне недоступности. */
    public static void retry(MinecraftServer server) {
        if (System.currentTimeMillis() < brokenUntil) {
            return;
        }
        // In-flight credits are skipped by send(), so calling this often does not duplicate
        // requests.
        PendingCredits.get(server).all().forEach(credit -> send(server, credit));
    }

    /**
     * Асинхронно запрашивает баланс игрока у API и запоминает его в серверном потоке;
     * ошибки игнорируются.
     */
    public static void refresh(ServerPlayer player) {
        final HttpRequest request = request("/internal/economy/balance/" + player.getUUID()).GET().build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            final JsonObject json = parse(response.body());
            if (response.statusCode() == 200 && json.has("balance")) {
                // remember() writes the scoreboard, so it is moved to the server thread.
                player.server.execute(() -> remember(player.server, player.getUUID(), player.getGameProfile().getName(), json));
            }
        }).exceptionally(e -> null);
    }

    /** Подписывается на сообщения «balance» и запоминает присланный баланс онлайн-игрока. */
    static void listen(MinecraftServer server) {
        dev.jalvatec.network.Net.on("balance", m -> {
            final ServerPlayer p = server.getPlayerList().getPlayer(UUID.fromString(m.get("u").getAsString()));
            // Only online players are updated. A message without "d" keeps the cached deluxe
            // balance.
            if (p != null) remember(server, p.getUUID(), p.getGameProfile().getName(), m.get("b").getAsLong(), m.has("d") ? m.get("d").getAsLong() : DELUXES.getOrDefault(p.getUUID(), 0L));
        });
    }

    /** Сбрасывает кэш балансов игрока. */
    public static void forget(UUID player) {
        BALANCES.remove(player);
        DELUXES.remove(player);
    }

    /** Ключи зачислений, запрос по которым ещё не завершён. */
    private static final java.util.Map<String, Boolean> IN_FLIGHT = new java.util.concurrent.ConcurrentHashMap<>();

    private static void send(MinecraftServer server, PendingCredits.Credit credit) {
        // Only one request per key may be in flight: credit() and retry() can both reach here for
        // the same credit, and the second call returns until the first one completes.
        if (IN_FLIGHT.putIfAbsent(credit.key(), Boolean.TRUE) != null) {
            return;
        }
        final JsonObject body = body(credit.uuid(), credit.name(), credit.amount(),
                credit.type(), credit.description(), credit.key());
        final CompletableFuture<HttpResponse<String>> future =
                HTTP.sendAsync(post("/internal/economy/transactions", body), HttpResponse.BodyHandlers.ofString());
        // The completion handler runs on the server thread, so the queue, the player lookup and
        // the scoreboard are never touched from an HTTP thread.
        future.whenComplete((response, error) -> server.execute(() -> {
            // The key is released on every outcome, including errors, so the next retry() can send
            // this credit again.
            IN_FLIGHT.remove(credit.key());
            // A network error also opens the unavailability window, which pauses debits and
            // retry() for 30 s.
            if (error != null) {
                // Сеть/таймаут: зачисление остаётся в очереди для досылки.
                brokenUntil = System.currentTimeMillis() + BREAKER_MS;
                return;
            }
            final JsonObject json = parse(response.body());
            // A credit counts as accepted only on 200 with a "balance" field. Other responses,
            // such as 500 or 200 without a balance, leave it queued for the next retry().
            if (response.statusCode() == 200 && json.has("balance")) {
                PendingCredits.get(server).remove(credit.key());
                // Игрок ищется по UUID, а без него — по нику.
                final ServerPlayer online = credit.uuid() != null
                        ? server.getPlayerList().getPlayer(credit.uuid())
                        : server.getPlayerList().getPlayerByName(credit.name());
                if (online != null) {
                    remember(server, online.getUUID(), online.getGameProfile().getName(), json);
                }
            } else if (response.statusCode() == 404 || response.statusCode() == 422) {
                // Зачисление отклонено окончательно — убираем из очереди.
                PendingCredits.get(server).remove(credit.key());
                JalvatecCases.LOGGER.error("Economy: credit {} dropped: HTTP {} {}",
                        credit, response.statusCode(), response.body());
            }
            // Прочие ответы: зачисление остаётся в очереди.
        }));
    }

    /** Запоминает баланс монет, сохраняя известный баланс делюксов. */
    static void remember(MinecraftServer server, UUID uuid, String name, long balance) {
        remember(server, uuid, name, balance, DELUXES.getOrDefault(uuid, 0L));
    }

    /** Запоминает баланс из ответа API; без поля «deluxe» сохраняется известный баланс делюксов. */
    static void remember(MinecraftServer server, UUID uuid, String name, JsonObject json) {
        remember(server, uuid, name, json.get("balance").getAsLong(),
                json.has("deluxe") ? json.get("deluxe").getAsLong() : DELUXES.getOrDefault(uuid, 0L));
    }

    /** Кэширует балансы, отражает монеты в скорборде и шлёт их онлайн-игроку, если клиент поддерживает канал. */
    static void remember(MinecraftServer server, UUID uuid, String name, long balance, long deluxe) {

        BALANCES.put(uuid, balance);
        DELUXES.put(uuid, deluxe);
        // The scoreboard is keyed by name, while the cache is keyed by UUID.
        server.getScoreboard().getOrCreatePlayerScore(ScoreHolder.forNameOnly(name), coinsObjective(server))
                .set((int) Math.min(Integer.MAX_VALUE, balance));
        final ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null && online.connection.hasChannel(Net.Balance.TYPE)) {
            online.connection.send(new Net.Balance(balance, deluxe));
        }
    }

    /** Цель скорборда «coins» — зеркало монет; создаётся, если её ещё нет. */
    public static net.minecraft.world.scores.Objective coinsObjective(MinecraftServer server) {
        final net.minecraft.world.scores.Scoreboard board = server.getScoreboard();
        net.minecraft.world.scores.Objective o = board.getObjective(Economy.COINS);
        if (o == null) {
            o = board.addObjective(Economy.COINS, net.minecraft.world.scores.criteria.ObjectiveCriteria.DUMMY, net.minecraft.network.chat.Component.literal("Монеты"), net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType.INTEGER, true, null);
        }
        return o;
    }

    /**
     * Ставит в очередь зачисления за положительные очки старой цели «balance».
     * Возвращает {@code {игроков, монет}}; {@code {0, 0}}, если старой цели нет.
     */
    public static long[] migrateLegacy(MinecraftServer server) {
        // The migration is marked even when no legacy objective exists.
        PendingCredits.get(server).markMigrated();

        long migrated = 0;
        long total = 0;
        final net.minecraft.world.scores.Objective old = server.getScoreboard().getObjective("balance");
        if (old == null) {
            return new long[] {0, 0};
        }
        for (final net.minecraft.world.scores.PlayerScoreEntry e : server.getScoreboard().listPlayerScores(old)) {
            if (e.value() <= 0) {
                continue;
            }
            // The key depends only on the lower-cased name, so "Steve" and "steve" share
            // "migration:steve" and a rerun produces the same key. The credit carries no UUID, so
            // the body sends "login".
            credit(server, null, e.owner(), e.value(), "migration", "Перенос монет со старого табло", "migration:" + e.owner().toLowerCase(java.util.Locale.ROOT));
            migrated++;
            total += e.value();
        }
        JalvatecCases.LOGGER.info("Economy: legacy scoreboard migration queued: {} players, {} coins", migrated, total);
        return new long[] {migrated, total};
    }

    private static JsonObject body(UUID uuid, String name, long amount, String type, String description, String key) {
        final JsonObject body = new JsonObject();
        // The login is sent only when there is no UUID.
        if (uuid != null) {
            body.addProperty("uuid", uuid.toString());
        } else {
            body.addProperty("login", name);
        }
        body.addProperty("amount", amount);
        body.addProperty("type", type);
        if (description != null) {
            // Descriptions are cut to 255 characters.
            body.addProperty("description", description.length() > 255 ? description.substring(0, 255) : description);
        }
        body.addProperty("key", key);
        return body;
    }

    /**
     * GET (тело null) или POST (json), ответ — на серверном потоке через {@code then}
     * как {@code (httpStatus, json)}, где httpStatus = 0 — сеть/таймаут.
     */
    static void call(MinecraftServer server, String path, JsonObject body,
                     java.util.function.BiConsumer<Integer, JsonObject> then) {
        final HttpRequest request = body == null
                ? request(path).GET().build()
                : post(path, body);
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> server.execute(() -> then.accept(
                        error != null ? 0 : response.statusCode(),
                        error != null ? new JsonObject() : parse(response.body()))));
    }

    /** Итог блокирующего обращения: HTTP-код и распарсенный JSON. */
    record Reply(int status, JsonObject json) {

    }

    /**
     * Блокирующий POST с одной повторной попыткой при сетевой ошибке. Возвращает null,
     * если достучаться не удалось или поток прерван.
     */
    static Reply sync(String path, JsonObject body) {
        // There are at most two attempts. An interrupt restores the flag and stops without a
        // second attempt.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                final HttpResponse<String> response = HTTP.send(post(path, body), HttpResponse.BodyHandlers.ofString());
                return new Reply(response.statusCode(), parse(response.body()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                JalvatecCases.LOGGER.warn("Economy: {} failed (attempt {}): {}", path, attempt + 1, e.toString());
            }
        }
        return null;
    }

    private static HttpRequest post(String path, JsonObject body) {
        return request(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
    }

    private static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(API + path))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + TOKEN);
    }

    /**
     * Never returns null. An empty or unparsable body yields an empty object, so callers' has()
     * checks fail instead of throwing.
     */
    private static JsonObject parse(String body) {
        try {
            final JsonObject json = GSON.fromJson(body, JsonObject.class);
            return json != null ? json : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
}
