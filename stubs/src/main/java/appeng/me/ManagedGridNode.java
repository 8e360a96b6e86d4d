// Stand-in for AE2's ManagedGridNode: a block entity's node, joined to its world's grid on the server.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ManagedGridNode implements IManagedGridNode {
    private final BlockEntity host;
    private UUID owner;

    public ManagedGridNode(BlockEntity host) { this.host = host; }

    @Override public void setOwningPlayer(Player player) { owner = player.getUUID(); }


    @Override
    public IGrid getGrid() {
        // The grid depends on the level alone, unlike AE2, where connected nodes form grids.
        Level level = host.getLevel();
        return level == null || level.isClientSide() || host.isRemoved() ? null : Grid.of(level);
    }

    @Override
    public boolean isActive() { return getGrid() instanceof Grid g && g.powered; }
}
