// Stand-in for Minecraft's MenuScreens: menu type to screen constructor, and opening a menu's screen on the client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> constructor) {
        // Overwrites a duplicate; Minecraft throws.
        SCREENS.put(type, constructor);
    }

    /** Shows the screen registered for the client-side menu's type and makes it the player's open menu. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void open(AbstractContainerMenu menu, Component title) {
        Minecraft mc = Minecraft.getInstance();
        ScreenConstructor c = SCREENS.get(menu.getType());
        // Minecraft only logs a warning and opens nothing here; this stub throws.
        if (c == null) throw new UnsupportedOperationException("no screen registered for menu type " + menu.getType());
        mc.player.containerMenu = menu;
        mc.setScreen((Screen) c.create(menu, mc.player.getInventory(), title));
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
