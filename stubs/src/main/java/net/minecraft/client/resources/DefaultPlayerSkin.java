// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin for a player id.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID id) {
        // Only wide skins are picked here; Minecraft also picks slim ones.
        String name = NAMES[Math.floorMod(id.hashCode(), NAMES.length)];
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/" + name + ".png"));
    }
}
