// Stand-in for Minecraft's PlayerSkin: the skin texture a face is drawn from.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {}
