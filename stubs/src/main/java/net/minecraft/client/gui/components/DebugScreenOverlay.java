// Stand-in for Minecraft's DebugScreenOverlay (F3): never shown here.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() { return false; }
}
