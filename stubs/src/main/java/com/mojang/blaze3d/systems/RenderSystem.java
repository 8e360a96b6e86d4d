// Stand-in for Blaze3D's RenderSystem: GL state calls, no-ops here.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void defaultBlendFunc() {}
}
