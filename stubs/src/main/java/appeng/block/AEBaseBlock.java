// Stand-in for AE2's AEBaseBlock: block base with AE2's default metal properties.
package appeng.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AEBaseBlock extends Block {
    protected AEBaseBlock(BlockBehaviour.Properties props) { super(props); }

    public static BlockBehaviour.Properties metalProps() { return BlockBehaviour.Properties.of().strength(2.2f, 11f); }
}
