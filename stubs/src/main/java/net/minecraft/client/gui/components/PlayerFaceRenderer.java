// Stand-in for Minecraft's PlayerFaceRenderer: draws a skin's face (pure rendering, a no-op).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    /**
     * Draws nothing in this stub.
     */
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {}
}
