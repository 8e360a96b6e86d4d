// Stand-in for AE2's grid: one per world, with one in-memory ME storage of settable capacity that can be switched off.
package appeng.me;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public final class Grid implements IGrid, IStorageService, MEStorage {
    private static final Map<Level, Grid> GRIDS = new WeakHashMap<>();

    // Total item count the storage holds at most (me capacity).
    public long capacity = Long.MAX_VALUE;
    // Whether the grid is powered; nodes of an unpowered grid are inactive (me off|on).
    public boolean powered = true;
    public final Map<AEKey, Long> stored = new LinkedHashMap<>();

    /**
     * Nodes get this grid by their level alone, so cables and adjacency play no part, unlike AE2,
     * which forms grids from connected nodes.
     */
    public static synchronized Grid of(Level level) { return GRIDS.computeIfAbsent(level, l -> new Grid()); }

    @Override public IStorageService getStorageService() { return this; }

    @Override public MEStorage getInventory() { return this; }

    public long used() { return stored.values().stream().mapToLong(Long::longValue).sum(); }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long n = Math.min(amount, Math.max(0, capacity - used()));
        if (n > 0 && mode == Actionable.MODULATE) stored.merge(what, n, Long::sum);
        return Math.max(0, n);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long have = stored.getOrDefault(what, 0L), n = Math.min(amount, have);
        if (n > 0 && mode == Actionable.MODULATE) {
            if (n == have) stored.remove(what);
            else stored.put(what, have - n);
        }
        return Math.max(0, n);
    }
}
