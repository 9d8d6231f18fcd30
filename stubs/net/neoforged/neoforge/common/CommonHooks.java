// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public class CommonHooks {
    /**
     * Runs a block placement with block snapshots captured. When the placement reports failure the
     * captured blocks are put back, newest first; returns whether it was placed.
     */
    public static boolean onPlaceItemIntoWorld(Level level, BooleanSupplier placement) {
        level.captureBlockSnapshots = true;
        boolean placed;
        try {
            placed = placement.getAsBoolean();
        } finally {
            level.captureBlockSnapshots = false;
        }
        List<BlockSnapshot> snapshots = new ArrayList<>(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        if (!placed) {
            level.restoringBlockSnapshots = true;
            try {
                for (int i = snapshots.size() - 1; i >= 0; i--) {
                    BlockSnapshot snapshot = snapshots.get(i);
                    level.setBlock(snapshot.getPos(), snapshot.getState(), snapshot.getFlags());
                }
            } finally {
                level.restoringBlockSnapshots = false;
            }
        }
        return placed;
    }
}
