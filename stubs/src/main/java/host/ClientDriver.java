// Host-side input and inspection of the client for the console: keys, typing, mouse, and what the screen and HUD draw.
package host;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

public final class ClientDriver {
    /** Modifier bits held during the current key press (1 shift, 2 control, 4 alt), read by Screen.hasShiftDown etc. */
    public static int mods;
    /** Mouse position in GUI units. */
    public static double mouseX = 480, mouseY = 270;
    private static List<GuiGraphics.Drawn> last = List.of();
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("ESC", 256), Map.entry("ESCAPE", 256),
            Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261),
            Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264), Map.entry("UP", 265),
            Map.entry("HOME", 268), Map.entry("END", 269), Map.entry("SPACE", 32), Map.entry("KP_ENTER", 335));

    private ClientDriver() {}

    private static Minecraft mc() { return Minecraft.getInstance(); }

    /** Presses a key such as F4, ESC, ENTER or CTRL+V: to the open screen, or with none open to the key mappings. */
    public static void key(String name) {
        String[] parts = name.toUpperCase().split("\\+");
        int m = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            m |= switch (parts[i]) {
                case "SHIFT" -> 1;
                case "CTRL" -> 2;
                case "ALT" -> 4;
                default -> throw new IllegalArgumentException("Unknown modifier " + parts[i]);
            };
        }
        String k = parts[parts.length - 1];
        Integer code = KEYS.get(k);
        if (code == null && k.matches("F([1-9]|1[0-9]|2[0-5])")) code = 289 + Integer.parseInt(k.substring(1));
        if (code == null && k.matches("[A-Z0-9]")) code = (int) k.charAt(0);
        if (code == null) throw new IllegalArgumentException("Unknown key " + name);
        mods = m;
        try {
            Screen s = mc().screen;
            // With no screen open, only ESC (pause) and F1 (hide the GUI) are handled directly
            // here. Vanilla's keyboard handler also acts on F3 debug combinations and other keys
            // before it reaches the key mappings.
            if (s != null) s.keyPressed(code, 0, m);
            else if (code == 256) mc().pauseGame(false);
            else if (code == 290) mc().options.hideGui = !mc().options.hideGui;
            else KeyMapping.click(code);
        } finally {
            mods = 0;
        }
    }

    /** Types text into the open screen, one charTyped per character. */
    public static void type(String text) {
        Screen s = mc().screen;
        if (s != null) text.chars().forEach(c -> s.charTyped((char) c, 0));
    }

    public static void move(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** Clicks the centre of the most recently drawn text containing {@code text}, any case (else an item whose id contains it). */
    public static boolean click(String text) {
        if (mc().screen == null) return false;
        last = mc().renderFrame().drawn;
        String want = text.toLowerCase(Locale.ROOT);
        for (String kind : new String[]{"text", "item"}) {
            for (int i = last.size() - 1; i >= 0; i--) {
                GuiGraphics.Drawn d = last.get(i);
                if (d.kind().equals(kind) && d.what().toLowerCase(Locale.ROOT).contains(want)) return clickAt(d.cx(), d.cy());
            }
        }
        return false;
    }

    public static boolean clickAt(int x, int y) { return clickAt((double) x, (double) y); }

    private static boolean clickAt(double x, double y) {
        mouseX = x;
        mouseY = y;
        Screen s = mc().screen;
        if (s == null) return false;
        mc().renderFrame();
        boolean taken = s.mouseClicked(x, y, 0);
        if (mc().screen != null) mc().screen.mouseReleased(x, y, 0);
        return taken;
    }

    public static boolean scroll(double dy) {
        Screen s = mc().screen;
        return s != null && s.mouseScrolled(mouseX, mouseY, 0, dy);
    }

    /** Renders the open screen once and lists its texts, items, images and tooltips with positions, then the models drawn. */
    public static String screen() {
        Screen s = mc().screen;
        if (s == null) return "no screen";
        GeoObjectRenderer.DRAWN.clear();
        last = mc().renderFrame().drawn;
        StringBuilder out = new StringBuilder("screen " + s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"");
        for (GuiGraphics.Drawn d : last) out.append('\n').append(d);
        for (ResourceLocation[] m : GeoObjectRenderer.DRAWN) out.append("\nmodel ").append(m[0]);
        return out.toString();
    }

    /** Renders the HUD once (the GUI events and the vanilla layers; none outside a world) and lists what was drawn. */
    public static String hud() {
        if (mc().level == null) return "hud (no world)";
        GuiGraphics g = new GuiGraphics(mc(), mc().renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g));
        StringBuilder out = new StringBuilder("hud");
        if (!mc().options.hideGui) {
            // Only the crosshair layer is posted here. Vanilla's GUI also renders the hotbar,
            // chat, effects and its other layers, each wrapped in these Pre and Post events.
            for (var layer : List.of(VanillaGuiLayers.CROSSHAIR)) {
                if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, layer)).isCanceled()) continue;
                out.append("\nlayer ").append(layer);
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, layer));
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        for (GuiGraphics.Drawn d : g.drawn) out.append('\n').append(d);
        return out.toString();
    }

    /** Adds the vanilla "unsecure server" toast, as joining a server without secure chat does. */
    public static void toastUnsecure() {
        SystemToast.add(mc().getToasts(), SystemToast.SystemToastId.UNSECURE_SERVER_WARNING,
                Component.literal("Chat messages can't be verified"),
                Component.literal("This server doesn't use secure chat. Messages may be modified."));
    }

    /** Draws the client copy of the block entity at the position with its renderer; false if there is none. */
    public static boolean render(int x, int y, int z) {
        BlockEntity be = mc().level == null ? null : mc().level.getBlockEntity(new BlockPos(x, y, z));
        return be != null && BlockEntityRenderers.render(be);
    }
}
