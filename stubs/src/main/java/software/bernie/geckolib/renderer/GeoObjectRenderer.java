// Stand-in for GeckoLib's GeoObjectRenderer: records which model (and texture) each render call drew.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoObjectRenderer<T extends GeoAnimatable> {
    // Models drawn so far, in order (model, texture); the host reads and clears it.
    public static final List<ResourceLocation[]> DRAWN = new ArrayList<>();

    protected final GeoModel<T> model;

    public GeoObjectRenderer(GeoModel<T> model) { this.model = model; }

    public void render(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, RenderType renderType,
            VertexConsumer buffer, int packedLight, float partialTick) {
        // Ignores pose, buffers and light and draws nothing; GeckoLib's render draws the model,
        // this only records its resources.
        DRAWN.add(new ResourceLocation[] { model.getModelResource(animatable), model.getTextureResource(animatable) });
    }
}
