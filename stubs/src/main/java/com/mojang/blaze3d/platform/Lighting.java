// Stand-in for Blaze3D's Lighting: GUI light setup calls, no-ops here.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupForFlatItems() {}

    public static void setupFor3DItems() {}
}
