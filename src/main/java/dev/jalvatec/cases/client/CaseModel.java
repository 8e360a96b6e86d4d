/*
 * Draws a case's GeckoLib model as a still icon inside a square GUI area. One shared renderer
 * resolves each instance's geometry and texture from its id, plus a common animation file.
 * Instances are cached per id, and each one reads its bounding-box center and diagonal once from
 * the geometry JSON when it is built. render uses these to cap the scale and move the model into
 * the middle of the square, while getTick and the empty controller registration keep it from
 * animating.
 */
package dev.jalvatec.cases.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.jalvatec.cases.JalvatecCases;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 3D-модель кейса (geo/cases/<id>.geo.json + текстура + общая анимация).
 * Один GeoObjectRenderer на все модели.
 */
final class CaseModel implements GeoAnimatable {

    /**
     * One instance per case id, so the geometry file is parsed only on the first render of that
     * id.
     */
    private static final Map<String, CaseModel> CACHE = new HashMap<>();

    private static final GeoObjectRenderer<CaseModel> RENDERER =
            new GeoObjectRenderer<>(new GeoModel<CaseModel>() {
                @Override
                public ResourceLocation getModelResource(CaseModel m) {
                    return JalvatecCases.id("geo/cases/" + m.id + ".geo.json");
                }

                @Override
                public ResourceLocation getTextureResource(CaseModel m) {
                    return JalvatecCases.id("textures/gui/cases/" + m.id + ".png");
                }

                @Override
                public ResourceLocation getAnimationResource(CaseModel m) {
                    return JalvatecCases.id("animations/case.animation.json");
                }
            });

    private final String id;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Центр и диагональ габаритного бокса модели — для рендера по центру. */
    private final float[] center;

    private CaseModel(String id) {
        this.id = id;
        this.center = center(id);
    }

    /**
     * Widens min and max over every cube of every bone, using origin and origin+size in model
     * pixels. The midpoint is (min+max)/2 divided by 16 to get blocks, hence the /32, and the
     * diagonal is divided by 16. Example: x from -8 to 8 and y from 0 to 16 give center x 0 and y
     * 0.5. Bones without cubes are skipped, and a missing or malformed file yields the fixed
     * fallback array.
     */
    private static float[] center(String id) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        try (var reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(JalvatecCases.id("geo/cases/" + id + ".geo.json"))) {
            var geo = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry")
                    .get(0).getAsJsonObject();
            for (var bone : geo.getAsJsonArray("bones")) {
                var cubes = bone.getAsJsonObject().getAsJsonArray("cubes");
                if (cubes == null) continue;
                for (var cube : cubes) {
                    var origin = cube.getAsJsonObject().getAsJsonArray("origin");
                    var size = cube.getAsJsonObject().getAsJsonArray("size");
                    for (int i = 0; i < 3; i++) {
                        float o = origin.get(i).getAsFloat();
                        min[i] = Math.min(min[i], o);
                        max[i] = Math.max(max[i], o + size.get(i).getAsFloat());
                    }
                }
            }
            float dx = max[0] - min[0], dy = max[1] - min[1], dz = max[2] - min[2];
            return new float[]{(min[0] + max[0]) / 32f, (min[1] + max[1]) / 32f,
                    (min[2] + max[2]) / 32f,
                    (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 16f};
        } catch (Exception e) {
            return new float[]{0f, 0.4f, 0f, 1.5f};
        }
    }

    /** Есть ли у кейса собственная 3D-модель. */
    static boolean exists(String id) {
        // An empty id is reported as absent without a resource lookup.
        return !id.isEmpty() && Minecraft.getInstance().getResourceManager()
                .getResource(JalvatecCases.id("geo/cases/" + id + ".geo.json")).isPresent();
    }

    /** Рисует модель вписанной в квадрат (x, y, size); анимация не играется. */
    static void render(GuiGraphics g, String id, float x, float y, float size, float scale) {
        // The first use of an id reads its geometry here. The cap below then works out, for size
        // 40 and diagonal 1.5, as 40*0.95/1.5 ≈ 25.3, whatever larger scale the caller passed.
        CaseModel model = CACHE.computeIfAbsent(id, CaseModel::new);
        // Ограничение по диагонали, чтобы модель не вылезала за квадрат.
        scale = Math.min(scale, size * 0.95f / model.center[3]);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Moves to the middle of the square and pushes the model forward in depth.
        pose.translate(x + size / 2f, y + size / 2f, 150f);
        // Y is negated because GUI y grows downward while model y grows upward.
        pose.scale(scale, -scale, scale);
        // A tilt followed by a turn gives a fixed angled view, and nothing changes it over time.
        pose.mulPose(Axis.XP.rotationDegrees(30f));
        pose.mulPose(Axis.YP.rotationDegrees(135f));
        // Subtracting the computed center puts the model's middle on the square's middle, so
        // geometry built away from the origin still looks centered.
        pose.translate(-0.5 - model.center[0], -0.51 - model.center[1], -0.5 - model.center[2]);
        // Flat-item lighting is used only for this draw, and the 3D-item setup is restored
        // afterwards.
        Lighting.setupForFlatItems();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Сбрасываем накопленное до и после, чтобы модель рисовалась отдельным батчем.
        buffers.endBatch();
        // Full brightness ignores world light, and the partial tick is 0 because the pose never
        // changes.
        RENDERER.render(pose, model, buffers, null, null, LightTexture.FULL_BRIGHT, 0f);
        buffers.endBatch();
        Lighting.setupFor3DItems();
        pose.popPose();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Модель рисуется статично, контроллеры не нужны.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        // Animation time stays frozen, which matches the empty controller list.
        return 0;
    }
}
