/*
 * Loads case definitions from JSON files in the config directory, keeps them and their uploaded
 * PNG icons in static maps, and rolls and hands out prizes. reload() is the single point that
 * rebuilds the case map, the image bytes and their hashes; save() and delete() change files and
 * then call it, while saveImage() only writes the file, so new icon bytes show up after the next
 * reload. open() charges the player and then goes through give() and roll(), which reads and
 * updates per-player guarantee counters in CaseProgress before weighted() picks the prize.
 */
package dev.jalvatec.cases;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

/** Подбор призов, выдача, загрузка/сохранение кейсов и их картинок. */
public final class CaseService {
    public static final Path DIR       = FMLPaths.CONFIGDIR.get().resolve("jalvatec_cases");
    public static final String COINS = "coins";
    public static final String LEGACY_BALANCE = "balance";
    /**
     * Upper bound on count in open(); the same limit is written into its error message.
     */
    public static final int MAX_AT_ONCE = 10;
    private static final Gson GSON = new Gson();
    private static final Random RANDOM = new Random();

    /**
     * Empty until the first reload(); reload() swaps in a whole new map rather than editing this
     * one, so a caller holding the old reference keeps a consistent snapshot.
     */
    private static Map<String, CaseDef> cases = Map.of();

    public static Map<String, CaseDef> cases() { return cases; }

    /** Загруженные картинки кейсов: &lt;id&gt;.png. */
    public static final Path IMAGES = DIR.resolve("images");
    /** Байты картинок в памяти, заполняются в reload(). */
    private static final Map<String, byte[]> images = new HashMap<>();
    /** SHA-1 картинок, считаются в reload(). */
    private static final Map<String, String> imageHashes = new HashMap<>();
    /**
     * 300 KiB, that is 307200 bytes, checked in saveImage() before any decoding.
     */
    public static final int MAX_IMAGE_BYTES = 300 * 1024;
    /** Старые награды вида «scoreboard players add {player} balance N». */
    private static final Pattern LEGACY_COINS = Pattern.compile("\"/?scoreboard players add \\{player} balance (\\d+)\"");

    /** Выпавший приз и его предмет. */
    public record Drop(CaseDef.Item item, ItemStack stack) {
        /** Как назвать приз в логе, чате и подписи. */
        public Component display() {
            // Picks the label in order: the configured name, else the command text when the prize
            // has no item, else the item's hover name plus " ×N" when the stack holds more than
            // one, for example "Diamond ×3".
            if (item.name() != null) {
                return Component.literal(item.name());
            }
            return stack.isEmpty()
                ? Component.literal(item.command())
                : stack.getHoverName().copy().append(stack.getCount() > 1 ? " ×" + stack.getCount() : "");
        }
    }

    /** Перечитать кейсы и их картинки с диска; возвращает число загруженных кейсов. */
    public static int reload(MinecraftServer server) {
        Map<String, CaseDef> loaded = new LinkedHashMap<>();
        try {
            Files.createDirectories(DIR);
            try (Stream<Path> files = Files.list(DIR)) {
                // Files are sorted by path so loading order, and the order of ties in the later
                // sort, does not depend on the directory listing.
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    String id = file.getFileName().toString().replaceFirst("\\.json$", "");
                    try {
                        var json = Files.readString(file);
                        // Старые награды через scoreboard переписываются на money give
                        var migrated = LEGACY_COINS.matcher(json).replaceAll("\"money give {player} $1 Награда кейса\"");
                        if (!migrated.equals(json)) {
                            // The file on disk is rewritten only when the regex changed something,
                            // so later reloads find nothing to migrate.
                            Files.writeString(file, migrated);
                            JalvatecCases.LOGGER.info("Case {}: scoreboard balance rewards -> money give", id);
                        }
                        var def = GSON.fromJson(migrated, CaseDef.class);
                        // Rebuilds the record so the id always comes from the file name and the
                        // name falls back to that id, and keeps only items that pass valid().
                        def = new CaseDef(id, def.name() == null ? id : def.name(), def.image(), def.color(),
                            def.price(), def.currency(), def.sort(), def.enabled(), def.guarantees(), def.bulkDiscounts(),
                            def.items().stream()
                            .filter(i -> valid(server, id, i))
                            .toList());
                        // A case whose items were all rejected is dropped entirely instead of
                        // being kept with an empty pool, which weighted() could not roll.
                        if (def.items().isEmpty()) {
                            JalvatecCases.LOGGER.warn("Case {}: no items with weight > 0, skipped", id);
                            continue;
                        }
                        loaded.put(id, def);
                    } catch (Exception e) {
                        JalvatecCases.LOGGER.error("Case {}: broken {}", id, file, e);
                    }
                }
            }
        } catch (IOException e) {
            JalvatecCases.LOGGER.error("Cannot read {}", DIR, e);
        }
        // Порядок кейсов — по полю sort
        loaded = loaded.values().stream()
            .sorted(Comparator.comparingInt(CaseDef::sort))
            .collect(java.util.stream.Collectors.toMap(CaseDef::id, c -> c,
                (a, b) -> a, LinkedHashMap::new));
        cases = loaded;
        // Image maps are rebuilt after cases is assigned, so icons are kept only for cases that
        // loaded and whose image field is "upload".
        images.clear();
        imageHashes.clear();
        for (var def : cases.values()) {
            var file = IMAGES.resolve(def.id() + ".png");
            if ("upload".equals(def.image()) && Files.isRegularFile(file)) {
                try {
                    byte[] b = Files.readAllBytes(file);
                    images.put(def.id(), b);
                    // The hash is the hex SHA-1 of the file bytes; imageHash() returns it, or an
                    // empty string when no icon was loaded.
                    imageHashes.put(def.id(), HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-1").digest(b)));
                } catch (Exception e) {
                    JalvatecCases.LOGGER.error("Case {}: cannot read image {}", def.id(), file, e);
                }
            }
        }
        JalvatecCases.LOGGER.info("Loaded {} cases", cases.size());
        return cases.size();
    }

    /**
     * Returns false rather than throwing, logging the reason; both a zero or negative weight and
     * any exception from toStack() count as a bad item.
     */
    private static boolean valid(MinecraftServer server, String caseId, CaseDef.Item item) {
        try {
            if (item.weight() <= 0) {
                throw new IllegalArgumentException("weight must be > 0");
            }
            var stack = item.toStack(server.registryAccess());
            boolean hasCommand = item.command() != null && !item.command().isBlank();
            // An item must yield either a non-empty stack or a non-blank command, otherwise
            // rolling it would give nothing.
            if (stack.isEmpty() && !hasCommand) {
                throw new IllegalArgumentException("neither stack nor command");
            }
            return true;
        } catch (Exception e) {
            JalvatecCases.LOGGER.error("Case {}: bad item {}, skipped", caseId, item, e);
            return false;
        }
    }

    /** Допустимый id кейса: только [a-z0-9_], от 1 до 40 символов. */
    public static boolean validId(String id) {
        return id != null && id.matches("[a-z0-9_]{1,40}");
    }

    /** Сырые json-конфиги кейсов по id. */
    public static Map<String, String> sources() {
        // TreeMap keeps the result ordered by id; files are read straight from disk, including
        // ones reload() skipped.
        Map<String, String> out = new TreeMap<>();
        try (Stream<Path> files = Files.list(DIR)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                out.put(file.getFileName().toString().replaceFirst("\\.json$", ""), Files.readString(file));
            }
        } catch (IOException e) {
            JalvatecCases.LOGGER.error("Cannot read {}", DIR, e);
        }
        return out;
    }

    /** Создать/поправить кейс целиком по присланному json, затем релоад. */
    public static void save(MinecraftServer server, String id, String json) throws IOException {
        if (!validId(id)) {
            throw new IllegalArgumentException("Имя файла кейса — только a-z, 0-9 и _");
        }
        // Validation uses the parsed record, but what gets written is a re-formatted copy of the
        // submitted JSON itself, so fields the record does not model are kept.
        CaseDef parsed = GSON.fromJson(json, CaseDef.class);
        if (parsed == null || parsed.items().isEmpty()) {
            throw new IllegalArgumentException("В кейсе нет предметов");
        }
        for (var item : parsed.items()) {
            if (!valid(server, id, item)) {
                throw new IllegalArgumentException("Предмет с ошибкой: " + (item.name() != null ? item.name() : item.stack()));
            }
        }
        Files.createDirectories(DIR);
        // Сохраняем в отформатированном виде
        String pretty = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(JsonParser.parseString(json));
        Files.writeString(DIR.resolve(id + ".json"), pretty);
        // Reloading makes the saved case visible at once and re-runs the same item filtering used
        // at startup.
        reload(server);
    }

    /** Хеш загруженной картинки кейса ("" — иконки нет). */
    public static String imageHash(String id) { return imageHashes.getOrDefault(id, ""); }

    /** Байты загруженной картинки или null. Не читает диск. */
    public static byte[] imageBytes(String id) { return images.get(id); }

    /** Сохранить картинку: PNG не больше 300 КБ и не больше 512×512. */
    public static void saveImage(String id, byte[] png) throws IOException {
        if (!validId(id)) throw new IllegalArgumentException("Имя файла кейса — только a-z, 0-9 и _");
        if (png.length > MAX_IMAGE_BYTES) throw new IllegalArgumentException("Картинка больше 300 КБ");
        // Сигнатура PNG
        if (png.length < 8 || (png[0]&0xFF) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G')
            throw new IllegalArgumentException("Картинка должна быть PNG");
        // ImageIO returns null when it cannot decode the data, which is reported as unreadable
        // together with the size check.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null || image.getWidth() > 512 || image.getHeight() > 512)
            throw new IllegalArgumentException("Картинка не читается или больше 512×512");
        Files.createDirectories(IMAGES);
        // Only the file is written; imageBytes() and imageHash() keep the old values until
        // reload() runs.
        Files.write(IMAGES.resolve(id + ".png"), png);
    }

    public static void delete(MinecraftServer server, String id) throws IOException {
        // Ids outside the allowed pattern are refused before any path is built from them.
        if (!validId(id)) throw new IllegalArgumentException("Нет такого кейса");
        Files.deleteIfExists(DIR.resolve(id + ".json"));
        Files.deleteIfExists(IMAGES.resolve(id + ".png"));
        reload(server);
    }

    /** Открыть count кейсов за валюту кейса. */
    public static List<Drop> open(ServerPlayer player, CaseDef def, int count) {
        if (!def.enabled()) throw new IllegalStateException("Этот кейс сейчас недоступен");
        if (count < 1 || count > MAX_AT_ONCE) throw new IllegalStateException("Можно открыть от 1 до 10 кейсов за раз");
        int price = def.priceFor(count);
        // Цена за все кейсы списывается разом
        Economy.debit(player, price, def.currency(), "case", "Кейс «" + def.name() + "» ×" + count);
        return give(player, def, count, price);
    }

    /** Открыть один кейс бесплатно, без списания. */
    public static List<Drop> openFree(ServerPlayer player, CaseDef def) { return give(player, def, 1, 0); }

    private static List<Drop> give(ServerPlayer player, CaseDef def, int count, int price) {
        var progress = CaseProgress.get(player.server);
        var drops = new ArrayList<Drop>();
        for (int i = 0; i < count; i++) {
            // Each roll updates the player's counters, so within one multi-open later rolls see
            // the guarantees advanced by earlier ones.
            var item = roll(def, progress, player.getUUID());
            var stack = item.toStack(player.registryAccess());
            // A copy goes to the inventory because Inventory.add shrinks the stack it is given;
            // the original stays intact for the returned Drop and the log line.
            give(player, item, stack.copy());
            drops.add(new Drop(item, stack));
        }
        JalvatecCases.LOGGER.info("{} opened {} x{} for {}: {}", player.getGameProfile().getName(),
            def.id(), count, price, drops.stream().map(d -> d.display().getString()).toList());
        return drops;
    }

    /** Бросок с учётом гарантий. */
    static CaseDef.Item roll(CaseDef def, CaseProgress progress, UUID player) {
        var pool = def.items();
        // Гарантии проверяются от старшей к младшей.
        for (int guarant = def.guarantees().size(); guarant >= 1; guarant--) {
            int layer = guarant;
            var inLayer = def.items().stream().filter(it -> it.guarant() == layer).toList();
            // A layer is due when one more roll would reach its limit: with limit 10 and a counter
            // of 9, 9 + 1 >= 10, so the pool narrows to items whose guarant is that layer.
            if (!inLayer.isEmpty() && progress.get(player, def.id(), layer) + 1 >= def.guarantees().get(layer - 1).limit()) {
                pool = inLayer;
                break;
            }
        }

        var item = weighted(pool);
        // Счётчики уровней, не попавших в бросок, считают дальше.
        for (int l = 1; l <= def.guarantees().size(); l++) {
            // The layer of the won item resets to 0 and every other layer counts up by one; an
            // item whose guarant matches no layer increments all counters.
            progress.set(player, def.id(), l, item.guarant() == l ? 0 : progress.get(player, def.id(), l) + 1);
        }
        return item;
    }

    /** Прокрутить кейс n раз и вернуть, что и сколько раз выпало. */
    public static Map<CaseDef.Item, Integer> simulate(CaseDef def, int n) {
        // A fresh CaseProgress keeps simulation away from real player counters, and one fixed UUID
        // makes every roll share the same counters, as one player opening n times would.
        var progress = new CaseProgress(); // общий на всю прокрутку
        var nobody = new UUID(0, 0);
        var counts = new LinkedHashMap<CaseDef.Item, Integer>();
        // Every item starts at zero so items that never drop still appear in the result, in config
        // order.
        def.items().forEach(i -> counts.put(i, 0));
        for (int i = 0; i < n; i++) {
            counts.merge(roll(def, progress, nobody), 1, Integer::sum);
        }
        return counts;
    }

    private static CaseDef.Item weighted(List<CaseDef.Item> pool) {
        // Draws r in [0, total weight) and subtracts weights in order: with weights 3 and 1, r of
        // 0 to 2 picks the first item, and r = 3 becomes 0 and then -1, picking the second.
        int r = RANDOM.nextInt(pool.stream().mapToInt(CaseDef.Item::weight).sum());
        for (var item : pool) {
            r -= item.weight();
            if (r < 0) return item;
        }
        throw new IllegalStateException("unreachable");
    }

    private static void give(ServerPlayer player, CaseDef.Item item, ItemStack stack) {
        // Whatever does not fit in the inventory is dropped in the world at the player.
        if (!stack.isEmpty() && !player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        if (item.command() != null && !item.command().isBlank()) {
            var server = player.server; // команда выполняется от имени сервера, не игрока
            // {player} is replaced with the player's profile name and the command's chat output is
            // suppressed.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
                item.command().replace("{player}", player.getGameProfile().getName()));
        }
    }
}
