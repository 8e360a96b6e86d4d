// Stand-in for Minecraft's TextureManager: records the textures registered by id (printed as "[texture] id").
package net.minecraft.client.renderer.texture;

import host.Host;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byId = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        Host.out("[texture] " + id);
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

}
