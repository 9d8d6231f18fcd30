// Stand-in for Create's com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.logistics.tunnel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A brass tunnel: it shares the items it holds among the tunnels and sides it feeds. */
public class BrassTunnelBlockEntity extends BlockEntity {
    /** Items waiting in the tunnel. */
    public int waiting;
    /** Items handed out so far, per target. */
    public final Map<Object, Integer> handedOut = new LinkedHashMap<>();

    public BrassTunnelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Shares the waiting items evenly; the first targets take the remainder. */
    public void distribute(List<?> targets) {
        if (targets.isEmpty() || waiting <= 0) {
            return;
        }
        int share = waiting / targets.size();
        int extra = waiting % targets.size();
        for (int i = 0; i < targets.size(); i++) {
            handedOut.merge(targets.get(i), share + (i < extra ? 1 : 0), Integer::sum);
        }
        waiting = 0;
    }
}
