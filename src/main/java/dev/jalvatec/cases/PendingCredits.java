/*
 * Keeps deferred credits, keyed by each credit's key, in the overworld's saved data so they
 * survive restarts, along with a one-way migrated flag. get loads or creates the stored instance.
 * add, remove and markMigrated change it and mark it dirty so that save writes it back. Insertion
 * order is kept, and all returns a copy in that order.
 */
package dev.jalvatec.cases;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Сохраняемый между рестартами список отложенных зачислений, по ключу записи.
 */
public final class PendingCredits extends SavedData {
    private static final String NAME = "jalvatec_pending_credits";

    /** Отложенное зачисление; uuid и description могут быть null. */
    public record Credit(String key, UUID uuid, String name,
            long amount, String type, String description) {}

    /**
     * LinkedHashMap keeps insertion order both in all() and on disk. A credit with an existing key
     * replaces the old one in its original position.
     */
    private final Map<String, Credit> credits = new LinkedHashMap<>();
    /** Миграция уже выполнена. */
    private boolean migrated;

    public static PendingCredits get(MinecraftServer server) {
        // The third Factory argument is null, so no data fixer runs on load.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PendingCredits::new, PendingCredits::load, null),
                NAME);
    }

    private static PendingCredits load(CompoundTag tag, HolderLookup.Provider registries) {
        PendingCredits data = new PendingCredits();
        // getBoolean returns false when the tag is absent, so data saved without the flag counts
        // as not migrated.
        data.migrated = tag.getBoolean("migrated");
        for (Tag t : tag.getList("credits", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // A missing uuid or description becomes null again. A null name was saved as "" and
            // comes back as "".
            Credit credit = new Credit(
                    c.getString("key"),
                    c.hasUUID("uuid") ? c.getUUID("uuid") : null,
                    c.getString("name"),
                    c.getLong("amount"),
                    c.getString("type"),
                    c.contains("description") ? c.getString("description") : null);
            data.credits.put(credit.key(), credit);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Credit credit : credits.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("key", credit.key());
            if (credit.uuid() != null) {
                c.putUUID("uuid", credit.uuid());
            }
            c.putString("name", credit.name() == null ? "" : credit.name());
            c.putLong("amount", credit.amount());
            c.putString("type", credit.type());
            if (credit.description() != null) {
                c.putString("description", credit.description());
            }
            list.add(c);
        }
        tag.put("credits", list);
        tag.putBoolean("migrated", this.migrated);
        return tag;
    }

    void add(Credit credit) {
        credits.put(credit.key(), credit);
        setDirty();
    }

    void remove(String key) {
        // Only an actual removal marks the data dirty, so removing an unknown key causes no write.
        if (credits.remove(key) != null) {
            setDirty();
        }
    }

    boolean migrated() {
        return this.migrated;
    }

    void markMigrated() {
        this.migrated = true;
        setDirty();
    }

    List<Credit> all() {
        // A copy, so callers can add or remove credits while iterating over it.
        return new ArrayList<>(credits.values());
    }
}
