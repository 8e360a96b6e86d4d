/*
 * Stores guarantee counters per player under keys of the form caseId/guarant. For online players
 * the counters live in the player's persistent data tag. World saved data keeps counters for
 * offline players and older entries. get prefers the player tag and falls back to the world map.
 * When a player is online, set writes to the tag and drops the world copy of that key. Before
 * get(server) attaches a server, every player is treated as offline.
 */
package dev.jalvatec.cases;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CaseProgress extends SavedData {
    private static final String NAME = "jalvatec_cases";
    private static final String TAG = "jalvatec_cases:progress";

    /**
     * Player UUID mapped to counter key and value; this is the only part written to the world
     * save.
     */
    private final Map<UUID, Map<String, Integer>> progress = new HashMap<>();
    /**
     * Set on each get(server) call and used only to find online players.
     */
    private MinecraftServer server;

    CaseProgress() {
    }

    public static CaseProgress get(MinecraftServer server) {
        // The data storage returns one shared instance; the server field is reattached on every
        // call.
        CaseProgress data = server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CaseProgress::new, CaseProgress::load, null), NAME);
        data.server = server;
        return data;
    }

    private ServerPlayer online(UUID player) {
        return server == null ? null : server.getPlayerList().getPlayer(player);
    }

    /**
     * Each top-level key must be a UUID string; UUID.fromString throws on anything else.
     */
    private static CaseProgress load(CompoundTag tag, HolderLookup.Provider registries) {
        CaseProgress data = new CaseProgress();
        for (String player : tag.getAllKeys()) {
            CompoundTag cases = tag.getCompound(player);
            Map<String, Integer> map = data.progress.computeIfAbsent(UUID.fromString(player), k -> new HashMap<>());
            cases.getAllKeys().forEach(key -> map.put(key, cases.getInt(key)));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        progress.forEach((player, map) -> {
            CompoundTag cases = new CompoundTag();
            map.forEach(cases::putInt);
            tag.put(player.toString(), cases);
        });
        return tag;
    }

    public int get(UUID player, String caseId, int guarant) {
        // For example, case gold with guarant 50 gives the key gold/50.
        String key = caseId + "/" + guarant;
        ServerPlayer p = online(player);
        if (p != null) {
            // A value in the player tag wins even when the world map still holds an older one.
            if (p.getPersistentData().getCompound(TAG).contains(key))
                return p.getPersistentData().getCompound(TAG).getInt(key);
        }
        // Fall back to world data (offline players or legacy progress)
        return progress.getOrDefault(player, Map.of()).getOrDefault(key, 0);
    }

    public void set(UUID player, String caseId, int guarant, int value) {
        String key = caseId + "/" + guarant;
        ServerPlayer p = online(player);
        if (p != null) {
            // getCompound returns a detached new tag when none exists, so the tag is put back
            // after writing.
            CompoundTag tag = p.getPersistentData().getCompound(TAG);
            tag.putInt(key, value);
            p.getPersistentData().put(TAG, tag);
            Map<String, Integer> legacy = progress.get(player);
            // The world copy of this key is removed so it cannot shadow later reads after the
            // player logs off. The save is marked dirty only if something was removed.
            if (legacy != null && legacy.remove(key) != null)
                setDirty();
            return;
        }
        // Offline players are written to the world map, which is marked dirty so the change is
        // saved.
        progress.computeIfAbsent(player, k -> new HashMap<>()).put(key, value);
        setDirty();
    }
}
