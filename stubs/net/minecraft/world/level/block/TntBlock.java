// Stand-in for Minecraft's net.minecraft.world.level.block.TntBlock: not the real class; only the members the stand-in world needs, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Explosion;

/** TNT: blown up by an explosion, it is lit where it stood with a short fuse of 10 to 29 ticks. */
public class TntBlock extends Block {
    public TntBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void wasExploded(ServerLevel level, BlockPos pos, Explosion explosion) {
        PrimedTnt tnt = new PrimedTnt(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        tnt.setFuse(10 + level.getRandom().nextInt(20));
        level.addFreshEntity(tnt);
    }
}
