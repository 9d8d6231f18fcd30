// Stand-in for Create's com.simibubi.create.content.kinetics.TorquePropagator: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.LevelAccessor;

/** The rotation networks of each loaded level, by network id. */
public class TorquePropagator {
    private final Map<LevelAccessor, Map<Long, KineticNetwork>> networks = new HashMap<>();

    public void onLoadWorld(LevelAccessor world) {
        networks.put(world, new HashMap<>());
    }

    public void onUnloadWorld(LevelAccessor world) {
        networks.remove(world);
    }

    /** The network the block names, created on first use; null for a block without a network. */
    public KineticNetwork getOrCreateNetworkFor(KineticBlockEntity be) {
        Long id = be.network;
        if (id == null) {
            return null;
        }
        return networks.computeIfAbsent(be.getLevel(), world -> new HashMap<>())
                .computeIfAbsent(id, KineticNetwork::new);
    }
}
