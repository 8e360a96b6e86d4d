/*
 * Registers a JEI ghost-ingredient handler so items dragged from JEI can be dropped on the trader
 * screen's ghost slots. For each of two slot indices it asks the screen for that slot's rectangle
 * and offers a drop target there. Accepting a target hands the stack captured when targets were
 * built to setGhost.
 */
package dev.jalvatec.cases.client.compat;

import dev.jalvatec.cases.JalvatecCases;
import dev.jalvatec.cases.client.TraderScreen;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** JEI drag-and-drop support: dropping an item on a trader ghost slot sets that slot. */
@JeiPlugin
public final class TraderJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return JalvatecCases.id("trader");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGhostIngredientHandler(TraderScreen.class, new IGhostIngredientHandler<TraderScreen>() {
            @Override
            public <I> List<Target<I>> getTargetsTyped(TraderScreen screen, ITypedIngredient<I> ingredient, boolean doStart) {
                List<Target<I>> targets = new ArrayList<>();
                ItemStack stack = ingredient.getItemStack().orElse(ItemStack.EMPTY);
                // Checks slots 0 and 1; a non-item or empty ingredient yields no targets, and a
                // slot whose rectangle is null is skipped.
                for (int i = 0; i < 2; i++) {
                    if (stack.isEmpty()) break;
                    Rect2i area = screen.ghostRect(i);
                    // Copied to an effectively final local so the anonymous target captures this
                    // iteration's index.
                    int slot = i;
                    if (area != null) {
                        targets.add(new Target<I>() {
                            @Override
                            public Rect2i getArea() {
                                return area;
                            }

                            @Override
                            public void accept(I ignored) {
                                // The accepted ingredient is ignored in favour of the stack read
                                // when targets were built.
                                screen.setGhost(slot, stack);
                            }
                        });
                    }
                }
                return targets;
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
