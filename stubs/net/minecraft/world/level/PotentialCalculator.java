// Stand-in for Minecraft's net.minecraft.world.level.PotentialCalculator: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/** Charges at positions; a new charge near others raises the potential by charge * other / distance. */
public class PotentialCalculator {
    private final List<PointCharge> charges = new ArrayList<>();

    public void addCharge(BlockPos pos, double charge) {
        if (charge != 0.0) {
            this.charges.add(new PointCharge(pos, charge));
        }
    }

    public double getPotentialEnergyChange(BlockPos pos, double charge) {
        if (charge == 0.0) {
            return 0.0;
        }
        double potential = 0.0;
        for (PointCharge point : this.charges) {
            potential += point.potentialChange(pos);
        }
        return potential * charge;
    }

    private record PointCharge(BlockPos pos, double charge) {
        double potentialChange(BlockPos at) {
            double dx = at.getX() - this.pos.getX();
            double dy = at.getY() - this.pos.getY();
            double dz = at.getZ() - this.pos.getZ();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            return this.charge / Math.max(1.0, distance);
        }
    }
}
