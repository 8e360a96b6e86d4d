// Stand-in for Minecraft's ServerScoreboard: the scoreboard saved as <world>/data/scoreboard.dat.
package net.minecraft.world.scores;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class ServerScoreboard extends Scoreboard {
    private final SaveData data;

    public ServerScoreboard(MinecraftServer server) {
        // The scoreboard loads its own data here from overworld storage and passes no
        // DataFixTypes, unlike Minecraft, where the server loads it after construction; data is
        // still null while load runs, hence the check in onChanged.
        this.data = server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SaveData::new, this::load, null), "scoreboard");
    }

    @Override protected void onChanged() {
        if (data != null) data.setDirty();
    }

    private SaveData load(CompoundTag tag, HolderLookup.Provider registries) {
        for (Tag t : tag.getList("Objectives", Tag.TAG_COMPOUND)) {
            CompoundTag o = (CompoundTag) t;
            addObjective(o.getString("Name"), ObjectiveCriteria.byName(o.getString("CriteriaName")),
                    Component.literal(o.getString("DisplayName")), ObjectiveCriteria.RenderType.byId(o.getString("RenderType")),
                    o.getBoolean("display_auto_update"), null);
        }
        for (Tag t : tag.getList("PlayerScores", Tag.TAG_COMPOUND)) {
            CompoundTag s = (CompoundTag) t;
            Objective objective = getObjective(s.getString("Objective"));
            if (objective != null) getOrCreatePlayerScore(ScoreHolder.forNameOnly(s.getString("Name")), objective).set(s.getInt("Score"));
        }
        return new SaveData();
    }

    private class SaveData extends SavedData {
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag objectives = new ListTag();
            for (Objective o : getObjectives()) {
                CompoundTag c = new CompoundTag();
                c.putString("Name", o.getName());
                c.putString("CriteriaName", o.getCriteria().getName());
                // The display name is saved as plain text and read back as a literal, so any
                // styling is lost; Minecraft saves it as a JSON text component.
                c.putString("DisplayName", o.getDisplayName().getString());
                c.putString("RenderType", o.getRenderType().getId());
                c.putBoolean("display_auto_update", o.displayAutoUpdate());
                objectives.add(c);
            }
            ListTag scores = new ListTag();
            playerScores.forEach((name, map) -> map.forEach((objective, score) -> {
                CompoundTag c = new CompoundTag();
                c.putString("Name", name);
                c.putString("Objective", objective.getName());
                c.putInt("Score", score[0]);
                scores.add(c);
            }));
            tag.put("Objectives", objectives);
            tag.put("PlayerScores", scores);
            return tag;
        }
    }
}
