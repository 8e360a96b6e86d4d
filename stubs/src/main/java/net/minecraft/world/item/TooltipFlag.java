// Stand-in for Minecraft's TooltipFlag: normal or advanced (F3+H) tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);
    TooltipFlag ADVANCED = new Default(true, false);

    boolean isAdvanced();

    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        public boolean isAdvanced() {
            return advanced;
        }

        public boolean isCreative() {
            return creative;
        }
    }
}
