// Stand-in for Minecraft's Scoreboard: objectives and scores by holder name.
package net.minecraft.world.scores;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    protected final Map<String, Objective> objectivesByName = new LinkedHashMap<>();
    protected final Map<String, Map<Objective, int[]>> playerScores = new LinkedHashMap<>();

    public Objective getObjective(String name) { return objectivesByName.get(name); }

    public Collection<Objective> getObjectives() { return objectivesByName.values(); }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
            ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, NumberFormat numberFormat) {
        if (objectivesByName.containsKey(name))
            throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        // The numberFormat argument is dropped here, while Minecraft keeps it on the objective.
        Objective objective = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate);
        objectivesByName.put(name, objective);
        onChanged();
        return objective;
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        int[] score = playerScores.computeIfAbsent(holder.getScoreboardName(), k -> new LinkedHashMap<>())
                .computeIfAbsent(objective, k -> new int[1]);
        return new ScoreAccess() {
            @Override public int get() { return score[0]; }

            @Override public void set(int value) {
                score[0] = value;
                onChanged();
            }
        };
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> list = new ArrayList<>();
        playerScores.forEach((name, scores) -> {
            int[] score = scores.get(objective);
            if (score != null) list.add(new PlayerScoreEntry(name, score[0]));
        });
        return list;
    }

    /**
     * A single hook covers every change in this stub, where Minecraft's Scoreboard calls separate
     * callbacks such as onObjectiveAdded and onScoreChanged.
     */
    protected void onChanged() {
    }
}
