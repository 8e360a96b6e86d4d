// Stand-in for Minecraft's BlockEntityRenderers: the registered renderer providers, and drawing one block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> RENDERERS = new HashMap<>();

    private BlockEntityRenderers() {}

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Draws the block entity once at full brightness; false when its type has no renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean render(BlockEntity be) {
        BlockEntityRendererProvider<?> p = PROVIDERS.get(be.getType());
        if (p == null) return false;
        BlockEntityRenderer r = RENDERERS.computeIfAbsent(be.getType(), t -> p.create(new BlockEntityRendererProvider.Context()));
        // The partial tick is always zero and the pose stack is fresh, so nothing moves the
        // drawing to the block's position.
        r.render(be, 0f, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), LightTexture.FULL_BRIGHT, 655360);
        return true;
    }
}
