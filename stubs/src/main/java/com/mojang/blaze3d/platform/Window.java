// Stand-in for Blaze3D's Window: a fixed 1920x1080 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    public int getWidth() { return 1920; }

    public int getHeight() { return 1080; }

    public double getGuiScale() { return 2; }

    public int getGuiScaledWidth() { return 960; }

    public int getGuiScaledHeight() { return 540; }
}
