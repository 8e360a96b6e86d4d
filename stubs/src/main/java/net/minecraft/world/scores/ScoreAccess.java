// Stand-in for Minecraft's ScoreAccess: read and write one score.
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();

    void set(int value);

    default int add(int amount) {
        int value = get() + amount;
        set(value);
        return value;
    }

}
