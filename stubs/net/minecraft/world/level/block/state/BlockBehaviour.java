// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.redstone.Orientation;

/**
 * The overridable reactions of a block. The defaults do nothing; a block that reacts overrides them
 * (Skein looks for such overrides by reflection).
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean intersects) {
    }

    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return this.properties.randomTicks;
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** A scheduled tick. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            Orientation orientation, boolean movedByPiston) {
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    public float getExplosionResistance() {
        return this.properties.explosionResistance;
    }

    /** What a block is made of: resistance, random ticking, air, redstone conduction. */
    public static class Properties {
        float explosionResistance;
        boolean randomTicks;
        boolean air;
        /**
         * Every block conducts redstone unless air() or noRedstoneConductor() clears this; in
         * Minecraft the default test is whether the block's collision shape is a full block.
         */
        boolean redstoneConductor = true;

        public static Properties of() {
            return new Properties();
        }

        /**
         * Only explosion resistance is set, unlike Minecraft, where strength(float) sets both
         * destroy time and explosion resistance to the value.
         */
        public Properties strength(float explosionResistance) {
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties randomTicks() {
            this.randomTicks = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.redstoneConductor = false;
            return this;
        }

        public Properties noRedstoneConductor() {
            this.redstoneConductor = false;
            return this;
        }
    }

    /** One state of a block; here every block has a single state. */
    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) {
            this.owner = owner;
        }

        /** The first entityInside of this class: Skein's hook selects it by name. */
        public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier,
                boolean intersects) {
            this.owner.entityInside(this.asState(), level, pos, entity, effectApplier, intersects);
        }

        public Block getBlock() {
            return this.owner;
        }

        public boolean isAir() {
            return this.owner.properties.air;
        }

        public FluidState getFluidState() {
            return this.owner.getFluidState(this.asState());
        }

        public boolean isRandomlyTicking() {
            return this.owner.isRandomlyTicking(this.asState());
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            this.owner.randomTick(this.asState(), level, pos, random);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            this.owner.tick(this.asState(), level, pos, random);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, Orientation orientation,
                boolean movedByPiston) {
            this.owner.neighborChanged(this.asState(), level, pos, neighborBlock, orientation, movedByPiston);
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            // Level and pos are ignored and the block's fixed flag is returned, whereas Minecraft
            // evaluates a per-block predicate on the state, level and position.
            return this.owner.properties.redstoneConductor;
        }

        public boolean isSignalSource() {
            return this.owner.isSignalSource(this.asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return this.owner.getSignal(this.asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return this.owner.getDirectSignal(this.asState(), level, pos, direction);
        }

        protected abstract BlockState asState();

        @Override
        public String toString() {
            return "Block{" + this.owner + "}";
        }
    }
}
