// Stand-in for Minecraft's GuiGraphics: records drawn strings, items, images and tooltips at their screen positions.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.joml.Vector3f;

public class GuiGraphics {
    /** One recorded draw: kind (text, item, image, tooltip), top-left and centre in GUI units, and what it shows. */
    public record Drawn(String kind, int x, int y, float cx, float cy, String what) {
        @Override public String toString() { return kind + " " + x + "," + y + " " + what; }
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<float[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) { this.minecraft = minecraft; }

    public PoseStack pose() { return pose; }



    /**
     * Paints and records nothing, unlike Minecraft, which fills the rectangle.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}

    /**
     * Ignored here; Minecraft tints later draws with this colour.
     */
    public void setColor(float r, float g, float b, float a) {}

    public void flush() {}

    public void enableScissor(int x0, int y0, int x1, int y1) {
        float[] r = {x0, y0, x1, y1};
        float[] top = scissors.peek();
        if (top != null) r = new float[]{Math.max(r[0], top[0]), Math.max(r[1], top[1]), Math.min(r[2], top[2]), Math.min(r[3], top[3])};
        scissors.push(r);
    }

    public void disableScissor() { scissors.pop(); }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        // Whole images (icons, uploaded pictures) are recorded; slices of a texture are not.
        if (u == 0 && v == 0 && w == texW && h == texH) record("image", x, y, w, h, texture.toString());
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (!text.isBlank()) record("text", x, y, font.width(text), font.lineHeight, "\"" + text + "\"");
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("item", x, y, 16, 16, BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount());
    }

    /**
     * Draws no count or durability bar, unlike Minecraft.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, minecraft.player, lines, TooltipFlag.NORMAL, Item.TooltipContext.EMPTY));
        renderComponentTooltip(font, lines, x, y);
    }

    public void renderTooltip(Font font, Component text, int x, int y) { renderComponentTooltip(font, List.of(text), x, y); }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        StringBuilder s = new StringBuilder("[");
        for (Component c : lines) s.append(s.length() > 1 ? ",\"" : "\"").append(c.getString()).append('"');
        Vector3f p = at(x, y);
        drawn.add(new Drawn("tooltip", Math.round(p.x), Math.round(p.y), p.x, p.y, s + "]"));
    }

    private Vector3f at(float x, float y) { return pose.last().pose().transformPosition(new Vector3f(x, y, 0)); }

    /** Records a draw unless its centre is clipped away; a shadow pass drawn just before at about the same place is replaced. */
    private void record(String kind, int x, int y, float w, float h, String what) {
        Vector3f p = at(x, y), c = at(x + w / 2, y + h / 2);
        float[] s = scissors.peek();
        if (s != null && (c.x < s[0] || c.y < s[1] || c.x >= s[2] || c.y >= s[3])) return;
        if (!drawn.isEmpty()) {
            Drawn last = drawn.get(drawn.size() - 1);
            float near = Math.max(3, Math.abs(c.y - p.y));
            if (last.what.equals(what) && Math.abs(last.cx - c.x) <= near && Math.abs(last.cy - c.y) <= near) drawn.remove(drawn.size() - 1);
        }
        drawn.add(new Drawn(kind, Math.round(p.x), Math.round(p.y), c.x, c.y, what));
    }
}
