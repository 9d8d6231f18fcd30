// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner) {
        super(owner);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
