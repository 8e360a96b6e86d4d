// Stand-in for AE2's IManagedGridNode: a block entity's grid node (owner, grid, active).
package appeng.api.networking;

import net.minecraft.world.entity.player.Player;

public interface IManagedGridNode {
    void setOwningPlayer(Player owner);

    IGrid getGrid();

    boolean isActive();
}
