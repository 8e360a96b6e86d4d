// Stand-in for Minecraft's GenericMessageScreen: a screen that only shows its message.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) { super(message); }
}
