// Stand-in for Minecraft's OptionsScreen: the settings screen, returning to the previous screen on close.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;

    /**
     * The options argument is not kept.
     */
    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Options"));
        this.lastScreen = lastScreen;
    }

    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
