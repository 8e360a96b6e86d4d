// Stand-in for Minecraft's client: screens, the bound local player, level, window, font, options, toasts, sounds, textures, resources and ticking.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import host.ClientDriver;
import host.Host;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

public class Minecraft {
    private static Minecraft instance;
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window();
    private final ToastComponent toasts = new ToastComponent();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final SkinManager skinManager = new SkinManager();
    /**
     * Reads the id only from the classpath under /assets; Minecraft searches the loaded resource
     * packs.
     */
    private final ResourceManager resourceManager = id -> Optional.ofNullable(
            Minecraft.class.getResource("/assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private User user;
    private String lastFrameError;

    public Minecraft() {
        instance = this;
        Language.inject(new ClientLanguage(options.languageCode));
    }

    public static Minecraft start() { return new Minecraft(); }

    public static Minecraft getInstance() { return instance; }

    /** Binds the client to that server player: a local player sharing its inventory, a level (blocks sent as on login) and a connection. */
    public void bind(ServerPlayer sp) {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        level = new ClientLevel(sp.server);
        player = new LocalPlayer(this, level, sp);
        connection = new ClientPacketListener(this, sp);
        user = new User(sp.getGameProfile().getName());
        sp.serverLevel().sendAllBlocks();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    public void setScreen(Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        Screen old = screen;
        if (next != null) {
            ScreenEvent.Opening e = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, next));
            if (e.isCanceled()) return;
            next = e.getNewScreen();
        }
        if (old != null && next != old) old.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Escape with no screen open: pauses the integrated game with the pause menu. */
    public void pauseGame(boolean pauseOnly) {
        if (screen == null) setScreen(new PauseScreen(!pauseOnly));
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick: queued tasks, tick events, the open screen's tick, then one rendered frame. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // A failed frame is only logged, once per distinct message, and ticking goes on; in
        // Minecraft such an exception ends in a crash report.
        try {
            GeoObjectRenderer.DRAWN.clear();
            renderFrame();
            lastFrameError = null;
        } catch (RuntimeException e) {
            if (!String.valueOf(e).equals(lastFrameError)) Host.out("[client] frame failed: " + e);
            lastFrameError = String.valueOf(e);
        }
    }

    /** Draws the open screen and the toasts once at the current mouse position and returns what was drawn. */
    public GuiGraphics renderFrame() {
        GuiGraphics g = new GuiGraphics(this, renderBuffers.bufferSource());
        if (screen != null) screen.render(g, (int) ClientDriver.mouseX, (int) ClientDriver.mouseY, 0);
        toasts.render(g);
        return g;
    }

    /**
     * Always true here; Minecraft answers whether an integrated server is running.
     */
    public boolean isLocalServer() { return true; }

    /** Leaves the world: logging-out event, the player leaves the server, then {@code next} is shown. */
    public void disconnect(Screen next) {
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
            ServerPlayer sp = connection.serverPlayer();
            sp.server.execute(() -> sp.server.getPlayerList().leave(sp));
            Host.out("[client] left the world");
        }
        player = null;
        level = null;
        connection = null;
        setScreen(next);
    }

    public void disconnect() { disconnect(null); }

    public Window getWindow() { return window; }

    public ToastComponent getToasts() { return toasts; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public ClientPacketListener getConnection() { return connection; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public SkinManager getSkinManager() { return skinManager; }

    public User getUser() { return user; }

    /**
     * Read from the bound server player, so this throws while no connection is held; Minecraft
     * takes the profile from the signed-in user.
     */
    public GameProfile getGameProfile() { return connection.serverPlayer().getGameProfile(); }
}
