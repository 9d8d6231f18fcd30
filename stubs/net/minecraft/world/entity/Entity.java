// Stand-in for Minecraft's net.minecraft.world.entity.Entity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * An entity: a position, a motion and a box in a level. It moves by its motion each tick, stops on
 * non-air blocks and against other entities' collision shapes, and tells its level callback when its
 * block position changes or when it is removed.
 */
public class Entity implements EntityAccess {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final InsideBlockEffectApplier NO_EFFECTS = new InsideBlockEffectApplier() {
    };

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private double fallDistance;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    public int tickCount;
    /** Set when the tracker must send this entity's state on its next pass. */
    public boolean needsSync;
    public PortalProcessor portalProcess;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox();
    }

    public EntityType<?> getType() {
        return type;
    }

    @Override
    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    // ---- position, box and motion ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    @Override
    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition.getX() >> 4, blockPosition.getZ() >> 4);
    }

    /** Moves the entity; the level callback hears of it when the block position changes. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBoundingBox();
        BlockPos now = BlockPos.containing(x, y, z);
        if (now.getX() != blockPosition.getX() || now.getY() != blockPosition.getY() || now.getZ() != blockPosition.getZ()) {
            this.blockPosition = now;
            this.levelCallback.onMove();
        }
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public float getBbWidth() {
        return type == null ? 0.0f : type.getDimensions().width();
    }

    public float getBbHeight() {
        return type == null ? 0.0f : type.getDimensions().height();
    }

    @Override
    public AABB getBoundingBox() {
        return bb;
    }

    private AABB makeBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public boolean onGround() {
        return onGround;
    }

    // ---- riding ----

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** A snapshot of the passengers, in boarding order. */
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean startRiding(Entity mount) {
        // This stub refuses an entity that already rides something, where Minecraft first
        // dismounts it from the old vehicle; it also skips Minecraft's checks on whether the mount
        // can take another passenger.
        if (mount == this || vehicle != null) return false;
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    // ---- life cycle ----

    @Override
    public void setLevelCallback(EntityInLevelCallback callback) {
        this.levelCallback = callback;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        for (Entity passenger : getPassengers()) passenger.stopRiding();
        stopRiding();
        levelCallback.onRemove(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void tick() {
        tickCount++;
        // Minecraft's base entity tick does not move an entity by its motion, and subclasses move
        // themselves; this stub moves every entity by its motion here and then lets the blocks it
        // is in react.
        if (!deltaMovement.equals(Vec3.ZERO)) move(deltaMovement);
        checkInsideBlocks();
        if (portalProcess != null) handlePortal();
    }

    // ---- movement ----

    /**
     * Moves by the given motion, cut short by other entities' collision shapes and by a non-air block
     * under the feet; then reacts to the block stood on.
     */
    public void move(Vec3 movement) {
        // Unlike Minecraft, which clips motion against block collision shapes on every axis as
        // well as against entity shapes, this stub lets blocks stop only a downward move, through
        // the non-air test below, so sideways and upward moves pass through blocks.
        Vec3 allowed = collide(movement);
        double oldY = y;
        double nx = x + allowed.x, ny = y + allowed.y, nz = z + allowed.z;
        // Falling, the first non-air block between the old and the new feet stops the fall on its top.
        boolean landed = false;
        if (allowed.y < 0) {
            int bx = (int) Math.floor(nx), bz = (int) Math.floor(nz);
            for (int by = (int) Math.floor(y - 1.0E-7); by >= (int) Math.floor(ny); by--) {
                if (!level.getBlockState(new BlockPos(bx, by, bz)).isAir()) {
                    ny = by + 1.0;
                    landed = true;
                    break;
                }
            }
        }
        boolean verticalCollision = landed || allowed.y != movement.y;
        setPos(nx, ny, nz);
        this.onGround = landed || (verticalCollision && movement.y < 0);
        BlockPos on = BlockPos.containing(nx, ny - 0.2, nz);
        BlockState state = level.getBlockState(on);
        checkFallDamage(ny - oldY, onGround, state, on);
        if (onGround) {
            Block block = state.getBlock();
            block.stepOn(level, on, state, this);
        }
        if (verticalCollision) {
            Block block = state.getBlock();
            block.updateEntityAfterFallOn(level, this);
        }
    }

    /** The part of the motion that no other entity's collision shape blocks, axis by axis. */
    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<VoxelShape> shapes = this.level().getEntityCollisions(this, box.expandTowards(movement));
        if (shapes.isEmpty()) return movement;
        double dy = clip(shapes, box, 1, movement.y);
        box = box.move(0, dy, 0);
        double dx = clip(shapes, box, 0, movement.x);
        box = box.move(dx, 0, 0);
        double dz = clip(shapes, box, 2, movement.z);
        return new Vec3(dx, dy, dz);
    }

    private static double clip(List<VoxelShape> shapes, AABB box, int axis, double d) {
        for (VoxelShape shape : shapes) {
            AABB o = shape.bounds();
            boolean overlapX = axis == 0 || (box.maxX > o.minX && box.minX < o.maxX);
            boolean overlapY = axis == 1 || (box.maxY > o.minY && box.minY < o.maxY);
            boolean overlapZ = axis == 2 || (box.maxZ > o.minZ && box.minZ < o.maxZ);
            if (!(overlapX && overlapY && overlapZ)) continue;
            double lo = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double hi = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double olo = axis == 0 ? o.minX : axis == 1 ? o.minY : o.minZ;
            double ohi = axis == 0 ? o.maxX : axis == 1 ? o.maxY : o.maxZ;
            if (d > 0 && hi <= olo) d = Math.min(d, olo - hi);
            else if (d < 0 && lo >= ohi) d = Math.max(d, ohi - lo);
        }
        return d;
    }

    /** Adds up the fall, and hands it to the block landed on. */
    protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0) {
                Block block = state.getBlock();
                block.fallOn(level, state, pos, this, fallDistance);
            }
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    public double getFallDistance() {
        return fallDistance;
    }

    /** Lets every block the box touches react to the entity inside it. */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox();
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    if (isRemoved()) return;
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) state.entityInside(level, pos, this, NO_EFFECTS, true);
                }
            }
        }
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith(this) && vehicle != other && other.vehicle != this;
    }

    // ---- travel ----

    /**
     * Moves this entity to the transition's position. Into another level it goes as a copy made by its
     * type, and this one is removed; null when the type makes no copies.
     */
    public Entity changeDimension(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        if (target == level) {
            setPos(transition.position());
            return this;
        }
        Entity copy = type == null ? null : type.create(target, EntitySpawnReason.DIMENSION_TRAVEL);
        if (copy == null || isRemoved()) return null;
        copy.restoreFrom(this);
        copy.setPos(transition.position());
        remove(RemovalReason.CHANGED_DIMENSION);
        target.addFreshEntity(copy);
        return copy;
    }

    /** Takes over the state of the entity this one replaces. */
    protected void restoreFrom(Entity old) {
        this.deltaMovement = old.deltaMovement;
        this.yRot = old.yRot;
        this.xRot = old.xRot;
        this.fallDistance = old.fallDistance;
        this.tickCount = old.tickCount;
    }

    /** Teleports, coordinates in {@code relative} counting from the current ones. */
    public boolean teleportTo(ServerLevel target, double tx, double ty, double tz, Set<Relative> relative, float yRot, float xRot, boolean resetCamera) {
        double nx = relative.contains(Relative.X) ? x + tx : tx;
        double ny = relative.contains(Relative.Y) ? y + ty : ty;
        double nz = relative.contains(Relative.Z) ? z + tz : tz;
        this.yRot = relative.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        this.xRot = relative.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        if (target == level) {
            setPos(nx, ny, nz);
            needsSync = true;
        } else {
            changeDimension(new TeleportTransition(target, new Vec3(nx, ny, nz)));
        }
        return true;
    }

    /** Takes the pending portal trip, if any. */
    protected void handlePortal() {
        PortalProcessor process = this.portalProcess;
        if (process == null) return;
        this.portalProcess = null;
        TeleportTransition destination = process.destination();
        if (destination != null && !isRemoved()) changeDimension(destination);
    }

    // ---- NeoForge extensions ----

    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    public MobCategory getClassification(boolean forSpawnCount) {
        return type == null ? MobCategory.MISC : type.getCategory();
    }

    @Override
    public String toString() {
        return type + "#" + id + "[" + x + ", " + y + ", " + z + "]";
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        CHANGED_DIMENSION;
    }
}
