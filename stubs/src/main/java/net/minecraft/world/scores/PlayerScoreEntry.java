// Stand-in for Minecraft's PlayerScoreEntry: a holder's name and score in one objective.
package net.minecraft.world.scores;

/**
 * Lacks the display component and number format that Minecraft's record carries.
 */
public record PlayerScoreEntry(String owner, int value) {
}
