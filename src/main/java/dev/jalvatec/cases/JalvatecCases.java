/*
 * Boots the mod: it registers the trader block, its item, block entity and menu on the mod bus,
 * and hooks server events for login, logout, ticks and startup that drive the auction, economy,
 * ban and playtime services. On server start it seeds an example case file, loads cases and the
 * auction, and starts network listeners only when the companion mod is loaded. It registers the
 * /auc, /auction and /cases command trees. Each command handler looks up a case by id, calls the
 * case or economy service, and turns the results into chat lines.
 */
package dev.jalvatec.cases;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import dev.jalvatec.cases.client.CasesClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;

/**
 * Точка входа мода: регистрация трейдера, команд кейсов и аукциона.
 */
@Mod(JalvatecCases.MOD_ID)
public final class JalvatecCases {
    public static final String MOD_ID = "jalvatec_cases";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The three DeferredRegister instances and MENUS only take effect once the constructor calls
     * register(modBus) on each of them; entries declared after that would not be registered.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>>
            BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    public static final DeferredBlock<TraderBlock> TRADER =
            BLOCKS.register("trader", TraderBlock::new);
    /**
     * Built from the TRADER holder, so the item's block resolves only after block registration has
     * run.
     */
    public static final DeferredItem<BlockItem> TRADER_ITEM =
            ITEMS.registerSimpleBlockItem(TRADER);
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MOD_ID);
    /**
     * The client-side factory reads a BlockPos from the buffer, so whatever opens this menu on the
     * server must write exactly that position into the extra data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TraderMenu>> TRADER_MENU =
            MENUS.register("trader", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new TraderMenu(id, inv, buf.readBlockPos())));
    /**
     * The supplier calls TRADER.get() lazily, at block entity registration time, when the block
     * already exists; calling it at class load would fail because blocks are not registered yet.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<TraderBlockEntity>>
            TRADER_BE = BLOCK_ENTITIES.register("trader",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(TraderBlockEntity::new, TRADER.get()).build(null));

    public JalvatecCases(IEventBus modBus) {
        modBus.addListener(Net::register);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        // AE: привязка блок-энтити к блоку трейдера и регистрация его предмета
        modBus.addListener((net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent e) -> e.enqueueWork(() -> {
            // Deferred with enqueueWork because it needs both registered holders resolved; it
            // links the trader block to its block entity type.
            TRADER.get().setBlockEntity(TraderBlockEntity.class, TRADER_BE.get(), null, null);
            appeng.blockentity.AEBaseBlockEntity.registerBlockEntityItem(TRADER_BE.get(), TRADER_ITEM.get());
        }));
        // The provider returns the block entity itself, so TraderBlockEntity must be a grid node
        // host for this lambda to compile.
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent e) ->
                e.registerBlockEntity(appeng.api.AECapabilities.IN_WORLD_GRID_NODE_HOST,
                        TRADER_BE.get(), (be, ctx) -> be));
        // трейдер — во вкладку функциональных блоков
        modBus.addListener((net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == net.minecraft.world.item.CreativeModeTabs.FUNCTIONAL_BLOCKS) {
                e.accept(TRADER_ITEM);
            }
        });

        NeoForge.EVENT_BUS.addListener(JalvatecCases::onServerStarted);
        NeoForge.EVENT_BUS.addListener(JalvatecCases::onRegisterCommands);
        // нода прав аукциона (лимит лотов)
        NeoForge.EVENT_BUS.addListener((PermissionGatherEvent.Nodes e) ->
                e.addNodes(AuctionService.MAX_LISTINGS));
        // конфиг аукциона и счёт клиенту на входе
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Order on login: first the auction config, then the balance refresh, then playtime
            // tracking starts.
            if (e.getEntity() instanceof ServerPlayer sp) {
                AuctionNet.sendConfig(sp, false);
                Economy.refresh(sp);
                PlaytimeReporter.join(sp);
            }
        });
        // на выходе забываем баланс игрока
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Forget runs for any player entity, while playtime tracking is only closed for server
            // players.
            Economy.forget(e.getEntity().getUUID());
            if (e.getEntity() instanceof ServerPlayer sp) {
                PlaytimeReporter.leave(sp);
            }
        });
        // раз в секунду — истёкшие баны; раз в 30 с — повтор экономики;
        // раз в минуту — обновление аукциона и отправка времени игры
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) -> {
            // Server ticks at 20 per second, so 20 ticks is 1 s, 600 is 30 s and 1200 is 60 s. On
            // tick 1200 all four checks fire in this order: bans, auction refresh, economy retry,
            // playtime flush.
            if (e.getServer().getTickCount() % 20 == 0) {
                BanCommands.purgeExpired(e.getServer());
            }
            if (e.getServer().getTickCount() % 1200 == 0) {
                AuctionService.get().refresh(e.getServer());
            }
            if (e.getServer().getTickCount() % 600 == 0) {
                Economy.retry(e.getServer());
            }
            if (e.getServer().getTickCount() % 1200 == 0) {
                PlaytimeReporter.flush(e.getServer());
            }
        });

        // Client-only setup is kept behind the dist check so a dedicated server never initializes
        // CasesClient.
        if (FMLEnvironment.dist.isClient()) {
            CasesClient.init(modBus);
        }
    }

    /**
     * Builds an id in this mod's namespace, e.g. id("trader") gives jalvatec_cases:trader.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // Seeds the folder before the reload, so on a fresh server the example case is loaded in
        // the same pass.
        writeExampleIfEmpty();
        CaseService.reload(event.getServer());
        AuctionService.reload();
        // The auction is reloaded from disk first, then refreshed against the running server.
        AuctionService.get().refresh(event.getServer());
        // Listening to the network is only set up when the jalvatec_network mod is present. Without
        // it, the auction and the economy work locally only.
        if (net.neoforged.fml.ModList.get().isLoaded("jalvatec_network")) {
            AuctionService.get().listen(event.getServer());
            Economy.listen(event.getServer());
        }
        // Runs whether or not the network mod is present.
        Economy.coinsObjective(event.getServer());
        // однократная миграция старых данных экономики
        if (!PendingCredits.get(event.getServer()).migrated()) {
            Economy.migrateLegacy(event.getServer());
        }
    }

    /**
     * Copies the bundled example_case.json into the cases folder as example.json, but only when
     * the folder holds no entries at all; any existing file, even an unrelated one, suppresses it.
     * IO errors are logged and do not stop startup.
     */
    private static void writeExampleIfEmpty() {
        try {
            Files.createDirectories(CaseService.DIR);
            try (Stream<Path> files = Files.list(CaseService.DIR)) {
                // findAny on the lazy listing avoids reading the whole directory; the stream is
                // closed by try-with-resources.
                if (files.findAny().isPresent()) return;
            }
            try (InputStream in = JalvatecCases.class.getResourceAsStream("/example_case.json")) {
                Files.copy(in, CaseService.DIR.resolve("example.json"));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot write example case", e);
        }
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // /auc и /auction — синонимы
        for (String name : new String[] { "auc", "auction" }) {
            // Both names get their own identical tree; bare use opens the auction for the calling
            // player, and reload needs permission level 2.
            d.register(Commands.literal(name)
                    .executes(ctx -> { AuctionNet.open(ctx.getSource().getPlayerOrException()); return 1; })
                    .then(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(ctx -> {
                        AuctionService.reload();
                        // Config is resent to every online player so clients pick up the reloaded
                        // prices without reconnecting.
                        ctx.getSource().getServer().getPlayerList().getPlayers()
                                .forEach(p -> AuctionNet.sendConfig(p, false));
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                "Аукцион: цен " + AuctionService.prices().size()
                                        + ", плата за сроки " + AuctionService.config().taxes()), true);
                        return 1;
                    })));
        }
        // Money and ban commands register their own trees on the same dispatcher.
        MoneyCommand.register(d);
        BanCommands.register(d);
        // Under /cases: bare lists enabled cases, info and shop take a case id, open takes an
        // optional count that defaults to 1, editor, simulate and reload need permission level 2.
        d.register(Commands.literal("cases")
                .executes(JalvatecCases::list)
                .then(Commands.literal("info").then(caseArg().executes(JalvatecCases::info)))
                // шоп: без аргумента — обзор всех, с кейсом — его в фокус
                .then(Commands.literal("shop")
                        .executes(ctx -> openShop(ctx, ""))
                        .then(caseArg().executes(ctx ->
                                openShop(ctx, StringArgumentType.getString(ctx, "case")))))
                .then(Commands.literal("open")
                        .then(caseArg()
                                .executes(ctx -> open(ctx, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, CaseService.MAX_AT_ONCE))
                                        .executes(ctx -> open(ctx, IntegerArgumentType.getInteger(ctx, "count"))))))
                .then(Commands.literal("editor").requires(s -> s.hasPermission(2))
                        .executes(ctx -> {
                            Net.sendEditor(ctx.getSource().getPlayerOrException(), "");
                            return 1;
                        }))
                .then(Commands.literal("simulate").requires(s -> s.hasPermission(2))
                        .then(caseArg()
                                .then(Commands.argument("opens", IntegerArgumentType.integer(1, 1_000_000))
                                        .executes(JalvatecCases::simulate))))
                .then(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(ctx -> {
                    // The number of loaded cases becomes the command result, so command blocks and
                    // functions can read it.
                    int n = CaseService.reload(ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Кейсов загружено: " + n + " (ошибки — в логе сервера)"), true);
                    return n;
                })));
    }

    /**
     * Sends the fresh case list before the open packet, so the shop screen starts with current
     * data; an empty caseId means no case is focused.
     */
    private static int openShop(CommandContext<CommandSourceStack> ctx, String caseId)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        Net.sendCases(p); // шоп получает свежий список кейсов
        p.connection.send(new Net.OpenShop(caseId));
        return 1;
    }

    /**
     * word() limits ids to one token without spaces. Suggestions read the live case map, so after
     * a reload they show the new set, but typed ids are not checked until caseOf.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> caseArg() {
        return Commands.argument("case", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(CaseService.cases().keySet(), b));
    }

    /**
     * Unknown ids become an IllegalStateException whose message the info, simulate and open
     * handlers catch and show as a command failure.
     */
    private static CaseDef caseOf(CommandContext<CommandSourceStack> ctx) {
        CaseDef def = CaseService.cases().get(StringArgumentType.getString(ctx, "case"));
        if (def == null) throw new IllegalStateException("Нет такого кейса");
        return def;
    }

    /**
     * Disabled cases are hidden. The result is the number listed, so with no enabled cases the
     * user gets the notice and the command returns 0.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        List<CaseDef> enabled = CaseService.cases().values().stream().filter(CaseDef::enabled).toList();
        if (enabled.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("Кейсов пока нет"), false);
        }
        for (CaseDef def : enabled) {
            ctx.getSource().sendSuccess(() -> Component.literal(def.name() + " ")
                    .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal("(" + def.id() + ") — " + def.price() + " " + unit(def.currency()))
                            .withStyle(ChatFormatting.GRAY)), false);
        }
        return enabled.size();
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        try {
            CaseDef def = caseOf(ctx);
            CommandSourceStack source = ctx.getSource();
            source.sendSuccess(() -> Component.literal(def.name() + " — " + def.price() + " " + unit(def.currency()))
                    .withStyle(ChatFormatting.AQUA), false);
            for (CaseDef.Item item : def.items()) {
                // The 100.0 factor makes the division floating point, e.g. weight 5 of total 200
                // gives 2.50 rather than integer 0.
                double chance = 100.0 * item.weight() / def.totalWeight();
                // An explicit item name wins; otherwise the item stack's display name is used.
                MutableComponent name = item.name() != null
                        ? Component.literal(item.name())
                        : item.toStack(source.registryAccess()).getHoverName().copy();
                source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, " %5.2f%% ", chance))
                        .withStyle(ChatFormatting.GRAY)
                        .append(name.withStyle(rarityColor(item.rarity())))
                        .append(item.guarant() > 0
                                ? Component.literal(" [гарант " + item.guarant() + "]").withStyle(ChatFormatting.GOLD)
                                : Component.empty()), false);
            }
            // гарант-счётчики игрока (если команду вызвал игрок)
            if (source.getEntity() instanceof ServerPlayer p) {
                CaseProgress progress = CaseProgress.get(source.getServer());
                // Guarantee counters are numbered from 1 for the progress store, while the
                // definition list is 0-based, hence g - 1.
                for (int g = 1; g <= def.guarantees().size(); g++) {
                    int done = progress.get(p.getUUID(), def.id(), g);
                    int limit = def.guarantees().get(g - 1).limit();
                    source.sendSuccess(() -> Component.literal(" Гарант: " + done + "/" + limit)
                            .withStyle(ChatFormatting.GOLD), false);
                }
            }
            return 1;
        } catch (IllegalStateException e) {
            ctx.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    private static int simulate(CommandContext<CommandSourceStack> ctx) {
        try {
            CaseDef def = caseOf(ctx);
            int n = IntegerArgumentType.getInteger(ctx, "opens");
            CommandSourceStack source = ctx.getSource();
            source.sendSuccess(() -> Component.literal(def.name() + ": " + n + " открытий вхолостую")
                    .withStyle(ChatFormatting.AQUA), false);
            // Rolls n dry opens. Each line puts the observed share next to the weight share, e.g.
            // 230 hits in 10000 opens gives 2.30% against an expected 2.50% for weight 5 of 200.
            java.util.Map<CaseDef.Item, Integer> counts = CaseService.simulate(def, n);
            counts.forEach((item, count) -> {
                // Plain string here, unlike info, because String.format needs text for the
                // 28-character padded column.
                String name = item.name() != null
                        ? item.name()
                        : item.toStack(source.registryAccess()).getHoverName().getString();
                source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        " %-28s %7d  %6.2f%%  (по весу %.2f%%)",
                        name, count, 100.0 * count / n, 100.0 * item.weight() / def.totalWeight())), false);
            });
            return n;
        } catch (IllegalStateException e) {
            ctx.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * getPlayerOrException sits outside the try, so a non-player source gets Brigadier's usual
     * error, while IllegalStateException from caseOf or CaseService.open is reported with its
     * message and returns 0.
     */
    private static int open(CommandContext<CommandSourceStack> ctx, int count)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        try {
            CaseDef def = caseOf(ctx);
            // The count is already bounded to 1..MAX_AT_ONCE by the argument type, or is 1 when
            // omitted.
            List<CaseService.Drop> drops = CaseService.open(player, def, count);
            for (CaseService.Drop drop : drops) {
                ctx.getSource().sendSuccess(() -> Component.literal("Выпало: ").withStyle(ChatFormatting.GRAY)
                        .append(drop.display().copy().withStyle(rarityColor(drop.item().rarity()))), false);
            }
            // The remaining balance is read after the drops have been announced, in the case's own
            // currency.
            long balance = Economy.balance(player, def.currency());
            ctx.getSource().sendSuccess(() -> Component.literal("Осталось " + unit(def.currency()) + ": " + balance).withStyle(ChatFormatting.GRAY), false);
            // Returns the number of drops, which may differ from the requested count if the
            // service yields fewer.
            return drops.size();
        } catch (IllegalStateException e) {
            ctx.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /** The currency word, as Economy.debit names it. */
    private static String unit(String currency) {
        // Any currency other than DELUXE, including an unknown one, is shown with the coin word.
        return Economy.DELUXE.equals(currency) ? "делюксов" : "монет";
    }

    static ChatFormatting rarityColor(CaseDef.Rarity rarity) {
        // A switch expression over the enum with no default, so adding a Rarity constant will not
        // compile until it gets a color here.
        return switch (rarity) {
            case COMMON -> ChatFormatting.WHITE;
            case UNCOMMON -> ChatFormatting.GREEN;
            case RARE -> ChatFormatting.BLUE;
            case EPIC -> ChatFormatting.LIGHT_PURPLE;
            case LEGENDARY -> ChatFormatting.GOLD;
        };
    }
}
