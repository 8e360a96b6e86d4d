// Stand-in for AE2's AENetworkedBlockEntity: a block entity with one managed grid node.
package appeng.blockentity.grid;

import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.me.ManagedGridNode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AENetworkedBlockEntity extends AEBaseBlockEntity implements IInWorldGridNodeHost, IActionHost {
    private final ManagedGridNode mainNode = new ManagedGridNode(this);

    public AENetworkedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public IManagedGridNode getMainNode() { return mainNode; }

    public void setOwner(Player owner) { mainNode.setOwningPlayer(owner); }
}
