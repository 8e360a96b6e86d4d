// Stand-in for EMI's EmiRegistry: where plugins register screen handlers.
package dev.emi.emi.api;

import net.minecraft.client.gui.screens.Screen;

public interface EmiRegistry {
    <T extends Screen> void addDragDropHandler(Class<T> clazz, EmiDragDropHandler<T> handler);
}
