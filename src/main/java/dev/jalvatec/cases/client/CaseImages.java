/*
 * Keeps client textures for case pictures under three kinds of key: the image hash, "id:" plus the
 * case id, or "local:" plus the case id. draw asks the server once for each missing key and draws
 * nothing until onImage decodes the reply PNG, registers it and stores it under both the hash key
 * and the id key. forgetIds drops the id and local entries so they can be fetched or set again.
 */
package dev.jalvatec.cases.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.jalvatec.cases.JalvatecCases;
import dev.jalvatec.cases.Net;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/** Клиентский кэш картинок кейсов: сервер присылает PNG вместе с хэшом. */
public final class CaseImages {

    private record Tex(ResourceLocation id, int w, int h) {}

    private static final Map<String, Tex> TEXTURES = new HashMap<>();
    /** Ключи, уже запрошенные у сервера (защита от повторных запросов). */
    private static final Set<String> REQUESTED = new HashSet<>();

    private CaseImages() {}

    /** Картинка кейса по хэшу или id: если её ещё нет — запросить у сервера. */
    static void draw(Ui ui, String caseId, String hash, float x, float y, float size) {
        // An empty hash falls back to the id key, which is the same key that onImage fills from
        // the reply's caseId.
        String key = hash.isEmpty() ? "id:" + caseId : hash;
        Tex tex = TEXTURES.get(key);
        if (tex == null) {
            // add returns false for a key already asked for, so an image that has not arrived yet
            // is not requested again on every frame. A failed decode is not requested again until
            // forgetIds clears the id keys.
            if (REQUESTED.add(key)) {
                PacketDistributor.sendToServer(new Net.RequestImage(caseId));
            }
            return;
        }
        blit(ui, tex, x, y, size);
    }

    /** Локальная картинка кейса; false — картинки нет. */
    static boolean drawLocal(Ui ui, String caseId, float x, float y, float size) {
        Tex tex = TEXTURES.get("local:" + caseId);
        if (tex != null) blit(ui, tex, x, y, size);
        return tex != null;
    }

    private static void blit(Ui ui, Tex tex, float x, float y, float size) {
        // Fits the longer side into size and centers the shorter side: a 64x32 texture with size
        // 48 gives k 0.75 and is drawn 48x24 at y+12.
        float k = size / Math.max(tex.w, tex.h);
        float w = tex.w * k;
        float h = tex.h * k;
        ui.icon(tex.id, x + (size - w) / 2f, y + (size - h) / 2f, w, h, tex.w, tex.h);
    }

    /**
     * Returns null and logs on any decode or registration failure, so callers store nothing.
     */
    private static Tex register(String name, byte[] png) {
        try {
            NativeImage ni = NativeImage.read(new ByteArrayInputStream(png));
            ResourceLocation id = JalvatecCases.id("case_images/" + name);
            DynamicTexture dt = new DynamicTexture(ni);
            dt.setFilter(true, false); // сглаженно
            Minecraft.getInstance().getTextureManager().register(id, dt);
            return new Tex(id, ni.getWidth(), ni.getHeight());
        } catch (Exception e) {
            JalvatecCases.LOGGER.warn("Bad case image {}", name, e);
            return null;
        }
    }

    public static void onImage(Net.CaseImage p) {
        Tex tex = register(p.hash().isEmpty() ? "id_" + p.caseId() : p.hash(), p.png());
        if (tex != null) {
            TEXTURES.put(p.hash(), tex);
            TEXTURES.put("id:" + p.caseId(), tex);
        }
    }

    static void setLocal(String caseId, byte[] png) {
        Tex tex = register("local_" + caseId, png);
        // The local prefix keeps server replies for the same case from overwriting this image.
        if (tex != null) TEXTURES.put("local:" + caseId, tex);
    }

    /** Забывает картинки, привязанные к id кейсов, и локальные картинки. */
    static void forgetIds() {
        TEXTURES.keySet().removeIf(k -> k.startsWith("id:") || k.startsWith("local:"));
        REQUESTED.removeIf(k -> k.startsWith("id:"));
    }
}
