// Stand-in for Blaze3D's InputConstants: the input types and their names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    private InputConstants() {}
}
