// Stand-in for FML's ModList: the mod ids the launcher loads.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static Set<String> loaded = Set.of();

    public static ModList get() { return INSTANCE; }

    // Called by the launcher with the ids of the mods present.
    public static void setLoaded(Collection<String> ids) { loaded = Set.copyOf(ids); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
