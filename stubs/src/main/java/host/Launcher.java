// Host launcher: stands in for NeoForge's loader and Minecraft's main loop; starts the site replacement, the mod, the integrated server and the client.
package host;

import com.mojang.brigadier.ParseResults;

import host.site.SiteServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;

public final class Launcher {
    /** Mods the host loads besides the one found on the classpath. */
    static final List<String> MODS = List.of("minecraft", "neoforge", "ae2", "geckolib", "jei", "emi",
            "jalvatec_core", "jalvatec_network");

    private static Launcher instance;

    public final IEventBus modBus = BusBuilder.builder().build();
    public final List<Class<?>> annotated = new ArrayList<>();
    public MinecraftServer server;
    public SiteServer site;
    private final Console console = new Console(this);
    private int quiet;

    private Launcher() {
    }

    public static Launcher get() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        Launcher game = start(Path.of(args.length > 0 ? args[0] : "run"), "Steve");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (IOException | InterruptedException ignored) {
            }
            lines.add("\u0004");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) game.tick();
            else if (line.equals("\u0004")) break;
            else game.run(line);
        }
        game.stop();
        System.exit(0);
    }

    /** Starts everything in NeoForge's order and logs the first player in; one per JVM. */
    public static synchronized Launcher start(Path gameDir, String firstPlayer) throws Exception {
        if (instance != null) return instance;
        Launcher game = new Launcher();
        instance = game;
        Host.gameDir = gameDir.toAbsolutePath();
        System.setProperty("java.awt.headless", "true"); // as Minecraft's main does
        Files.createDirectories(Host.gameDir.resolve("config"));
        URI api = URI.create(System.getenv().getOrDefault("VZ_API_URL", "http://127.0.0.1:18080"));
        game.site = SiteServer.start(api.getPort(), null);
        FMLEnvironment.dist = net.neoforged.api.distmarker.Dist.CLIENT;
        List<String> ids = new ArrayList<>(MODS);
        game.scan(ids);
        ModList.setLoaded(ids);
        for (Class<?> c : game.annotated) {
            if (c.isAnnotationPresent(Mod.class)) game.construct(c);
        }
        for (var key : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.MENU)) {
            game.modBus.post(new RegisterEvent(key));
        }
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        game.modBus.post(setup);
        setup.runWork();
        game.modBus.post(new RegisterCapabilitiesEvent());
        game.modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS));
        game.modBus.post(new RegisterPayloadHandlersEvent());
        game.modBus.post(new RegisterKeyMappingsEvent());
        game.modBus.post(new RegisterMenuScreensEvent());
        game.modBus.post(new EntityRenderersEvent.RegisterRenderers());
        FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
        game.modBus.post(clientSetup);
        clientSetup.runWork();

        game.startServer();
        Minecraft.start();
        game.settle();
        Loopback.clientId = net.minecraft.server.players.PlayerList.offlineProfile(firstPlayer).getId();
        game.console.join(firstPlayer, 4);
        game.console.play(firstPlayer);
        game.settle();
        return game;
    }

    private void startServer() {
        server = new MinecraftServer(Host.gameDir.resolve("world"));
        PermissionAPI.initializePermissionAPI();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Stops the integrated server (saving the world) and starts it again; the same players join back. */
    public synchronized void restart() {
        var ops = new java.util.LinkedHashMap<String, Integer>();
        server.getPlayerList().getPlayers().forEach(p -> ops.put(p.getGameProfile().getName(),
                server.getPlayerList().getOpLevel(p.getGameProfile())));
        String bound = Loopback.clientPlayer == null ? null : Loopback.clientPlayer.getGameProfile().getName();
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().leave(p);
        Loopback.clientPlayer = null;
        settle();
        server.stop();
        startServer();
        ops.forEach(console::join);
        if (bound != null) console.play(bound);
        settle();
    }

    /** Finds the @Mod, JEI and EMI classes in classpath entries that hold a mods.toml. */
    private void scan(List<String> ids) throws Exception {
        Enumeration<java.net.URL> tomls = getClass().getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            java.net.URL url = tomls.nextElement();
            String toml = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
            var m = java.util.regex.Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            if (m.find()) ids.add(m.group(1));
            List<String> classes = new ArrayList<>();
            if (url.getProtocol().equals("jar")) {
                String file = url.getPath().substring(5, url.getPath().indexOf('!'));
                try (JarFile jar = new JarFile(file)) {
                    for (JarEntry e : java.util.Collections.list(jar.entries())) classes.add(e.getName());
                }
            } else {
                Path root = Path.of(url.toURI()).getParent().getParent();
                try (var walk = Files.walk(root)) {
                    walk.forEach(p -> classes.add(root.relativize(p).toString().replace('\\', '/')));
                }
            }
            for (String name : classes) {
                if (!name.endsWith(".class") || name.contains("$")) continue;
                byte[] bytes = getClass().getClassLoader().getResourceAsStream(name).readAllBytes();
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                if (text.contains("Lnet/neoforged/fml/common/Mod;") || text.contains("Lmezz/jei/api/JeiPlugin;")
                        || text.contains("Ldev/emi/emi/api/EmiEntrypoint;")) {
                    annotated.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.')));
                }
            }
        }
    }

    private void construct(Class<?> modClass) throws Exception {
        for (Constructor<?> c : modClass.getConstructors()) {
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == IEventBus.class) {
                c.newInstance(modBus);
                return;
            }
        }
        modClass.getConstructor().newInstance();
    }

    /** One game tick: server, then the loop-back packets, then the client. */
    public void tick() {
        server.tick();
        boolean delivered = Loopback.flush();
        Minecraft.getInstance().tick();
        quiet = delivered || server.hasPendingTasks() ? 0 : quiet + 1;
    }

    /** Ticks at 20 a second until nothing has happened for a few ticks. */
    public void settle() {
        quiet = 0;
        for (int i = 0; i < 400 && quiet < 4; i++) {
            tick();
            sleep(50);
        }
    }

    /** Runs one console line and lets its effects settle; returns what it printed. */
    public synchronized List<String> run(String line) {
        List<String> out = new ArrayList<>();
        Host.capture = out;
        try {
            console.run(line.stripLeading());
        } catch (Exception e) {
            Host.out("[error] " + e);
        }
        settle();
        Host.capture = null;
        return out;
    }

    /** Runs a command as the console or a player source. */
    public void command(CommandSourceStack source, String command) {
        server.getCommands().performPrefixedCommand(source, command);
    }

    /** Prints the server's suggestions for a partial command. */
    public void complete(CommandSourceStack source, String partial) {
        String text = partial.startsWith("/") ? partial.substring(1) : partial;
        ParseResults<CommandSourceStack> parse = server.getCommands().getDispatcher().parse(text, source);
        var suggestions = server.getCommands().getDispatcher().getCompletionSuggestions(parse).join();
        Host.out("[complete] " + String.join(" ", suggestions.getList().stream().map(s -> s.getText()).toList()));
    }

    ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    public void stop() {
        server.stop();
        site.stop();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
