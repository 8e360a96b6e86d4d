// Stand-in for Minecraft's NumberFormat: only named by Scoreboard.addObjective (always null here).
package net.minecraft.network.chat.numbers;

/**
 * This interface is empty, unlike Minecraft's NumberFormat, which formats a score into a
 * component.
 */
public interface NumberFormat {
}
