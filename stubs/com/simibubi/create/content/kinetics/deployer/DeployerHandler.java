// Stand-in for Create's com.simibubi.create.content.kinetics.deployer.DeployerHandler: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.kinetics.deployer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A deployer's use of the block in front of it, made with its fake player. */
public class DeployerHandler {
    /** The answer when the use did nothing (the stand-in InteractionResult has no values of its own). */
    private static final InteractionResult PASS = new InteractionResult() {
        @Override
        public String toString() {
            return "PASS";
        }
    };

    /** Uses the block at {@code pos}; the stand-in blocks have no use action, so nothing happens. */
    public static InteractionResult safeOnUse(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return PASS;
    }
}
