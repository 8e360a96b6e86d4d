// Stand-in for Minecraft's ScoreHolder: whatever owns scoreboard scores, by name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) { return () -> name; }
}
