// Stand-in for Minecraft's ItemRenderer: prints each world item render with its transformed position.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import host.Host;
import java.util.Locale;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Vector3f;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        // Light, overlay, buffers, level and seed are ignored, and nothing is drawn.
        Vector3f p = pose.last().pose().getTranslation(new Vector3f());
        Host.out(String.format(Locale.ROOT, "[render] item %s x%d %s at %.2f,%.2f,%.2f",
                BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount(), context, p.x, p.y, p.z));
    }
}
