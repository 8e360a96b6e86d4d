// Stand-in for Minecraft's RenderType: the kind of geometry a buffer takes (only used as a type here).
package net.minecraft.client.renderer;

public abstract class RenderType {}
