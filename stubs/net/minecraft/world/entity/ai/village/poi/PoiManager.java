// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.village.poi;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.SectionStorage;

/** A level's points of interest (beds, job sites, bells), by section. */
public class PoiManager extends SectionStorage<PoiSection> {
    /** How far, in sections, sectionsToVillage looks. */
    private static final int VILLAGE_SECTION_REACH = 6;

    public PoiManager(LevelHeightAccessor levelHeightAccessor) {
        super(levelHeightAccessor, PoiSection::new);
    }

    private int minSection() {
        return this.levelHeightAccessor.getMinY() >> 4;
    }

    private int maxSection() {
        return this.minSection() + (this.levelHeightAccessor.getHeight() >> 4);
    }

    public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> typePredicate, ChunkPos pos, Occupancy occupancy) {
        List<PoiRecord> found = new ArrayList<>();
        for (int y = this.minSection(); y < this.maxSection(); y++) {
            this.getOrLoad(SectionPos.asLong(pos.x(), y, pos.z()))
                    .ifPresent(section -> section.getRecords(typePredicate, occupancy).forEach(found::add));
        }
        return found.stream();
    }

    public Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int radius, Occupancy occupancy) {
        int chunkRadius = Math.floorDiv(radius, 16) + 1;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        List<PoiRecord> found = new ArrayList<>();
        for (int x = cx - chunkRadius; x <= cx + chunkRadius; x++) {
            for (int z = cz - chunkRadius; z <= cz + chunkRadius; z++) {
                this.getInChunk(typePredicate, new ChunkPos(x, z), occupancy)
                        .filter(record -> Math.abs(record.getPos().getX() - pos.getX()) <= radius
                                && Math.abs(record.getPos().getZ() - pos.getZ()) <= radius)
                        .forEach(found::add);
            }
        }
        return found.stream();
    }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int radius, Occupancy occupancy) {
        long radiusSqr = (long) radius * radius;
        return this.getInSquare(typePredicate, pos, radius, occupancy)
                .filter(record -> distSqr(record.getPos(), pos) <= radiusSqr);
    }

    public long getCountInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int radius, Occupancy occupancy) {
        return this.getInRange(typePredicate, pos, radius, occupancy).count();
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int radius, Occupancy occupancy) {
        return this.getInRange(typePredicate, pos, radius, occupancy)
                .map(PoiRecord::getPos)
                .min(Comparator.comparingLong(at -> distSqr(at, pos)));
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
            BlockPos pos, int radius, Occupancy occupancy) {
        return this.getInRange(typePredicate, pos, radius, occupancy)
                .map(PoiRecord::getPos)
                .filter(posPredicate)
                .min(Comparator.comparingLong(at -> distSqr(at, pos)));
    }

    public Optional<Pair<Holder<PoiType>, BlockPos>> findClosestWithType(Predicate<Holder<PoiType>> typePredicate,
            BlockPos pos, int radius, Occupancy occupancy) {
        return this.getInRange(typePredicate, pos, radius, occupancy)
                .min(Comparator.comparingLong(record -> distSqr(record.getPos(), pos)))
                .map(record -> Pair.of(record.getPoiType(), record.getPos()));
    }

    public Optional<BlockPos> find(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
            BlockPos pos, int radius, Occupancy occupancy) {
        return this.getInRange(typePredicate, pos, radius, occupancy)
                .map(PoiRecord::getPos)
                .filter(posPredicate)
                .findFirst();
    }

    /** Claims a ticket of the closest matching point with space. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> typePredicate,
            BiPredicate<Holder<PoiType>, BlockPos> combinedTypePosPredicate, BlockPos pos, int radius) {
        Optional<PoiRecord> closest = this.getInRange(typePredicate, pos, radius, Occupancy.HAS_SPACE)
                .filter(record -> combinedTypePosPredicate.test(record.getPoiType(), record.getPos()))
                .min(Comparator.comparingLong(record -> distSqr(record.getPos(), pos)));
        closest.ifPresent(record -> {
            record.acquireTicket();
            this.setDirty(SectionPos.asLong(record.getPos()));
        });
        return closest.map(PoiRecord::getPos);
    }

    public Optional<BlockPos> getRandom(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
            Occupancy occupancy, BlockPos pos, int radius, RandomSource random) {
        List<BlockPos> candidates = this.getInRange(typePredicate, pos, radius, occupancy)
                .map(PoiRecord::getPos)
                .filter(posPredicate)
                .collect(Collectors.toList());
        return candidates.isEmpty() ? Optional.empty() : Optional.of(candidates.get(random.nextInt(candidates.size())));
    }

    public boolean release(BlockPos pos) {
        long key = SectionPos.asLong(pos);
        // An unknown position gives false here; Minecraft's release returns nothing and throws
        // when no point was registered at the position.
        boolean released = this.getOrLoad(key).map(section -> section.release(pos)).orElse(false);
        if (released) {
            this.setDirty(key);
        }
        return released;
    }

    public PoiRecord add(BlockPos pos, Holder<PoiType> type) {
        long key = SectionPos.asLong(pos);
        PoiRecord record = this.getOrCreate(key).add(pos, type);
        this.setDirty(key);
        return record;
    }

    public void remove(BlockPos pos) {
        long key = SectionPos.asLong(pos);
        this.getOrLoad(key).ifPresent(section -> {
            if (section.remove(pos)) {
                this.setDirty(key);
            }
        });
    }

    public boolean exists(BlockPos pos, Predicate<Holder<PoiType>> typePredicate) {
        return this.getOrLoad(SectionPos.asLong(pos)).map(section -> section.exists(pos, typePredicate)).orElse(false);
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return this.getOrLoad(SectionPos.asLong(pos)).flatMap(section -> section.getType(pos));
    }

    /** Distance in sections (Chebyshev, up to the reach) to the nearest section holding a point. */
    public int sectionsToVillage(SectionPos sectionPos) {
        int best = VILLAGE_SECTION_REACH;
        for (int dx = -VILLAGE_SECTION_REACH; dx <= VILLAGE_SECTION_REACH; dx++) {
            for (int dy = -VILLAGE_SECTION_REACH; dy <= VILLAGE_SECTION_REACH; dy++) {
                for (int dz = -VILLAGE_SECTION_REACH; dz <= VILLAGE_SECTION_REACH; dz++) {
                    int distance = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
                    // Any non-empty section counts and the cube is scanned on each call; Minecraft
                    // counts only sections holding village-tagged points and reads this distance
                    // from a tracker it keeps updated.
                    if (distance < best && this.get(SectionPos.asLong(sectionPos.x() + dx, sectionPos.y() + dy,
                            sectionPos.z() + dz)).map(section -> !section.isEmpty()).orElse(false)) {
                        best = distance;
                    }
                }
            }
        }
        return best;
    }

    @Override
    protected void setDirty(long sectionKey) {
        // Only marks the section; Minecraft's override also updates its village-distance tracker
        // for it.
        super.setDirty(sectionKey);
    }

    @Override
    public void tick(BooleanSupplier haveTime) {
        // Only ticks the storage; Minecraft also runs the pending updates of its village-distance
        // tracker here.
        super.tick(haveTime);
    }

    /** An all-air section holds no point-of-interest blocks, so its points are dropped. */
    public void checkConsistencyWithBlocks(SectionPos sectionPos, LevelChunkSection levelChunkSection) {
        long key = sectionPos.asLong();
        // Only all-air sections are handled, by clearing their points; Minecraft instead rebuilds
        // a section's points from its block states when it may hold such states.
        if (levelChunkSection.hasOnlyAir()) {
            this.getOrLoad(key).ifPresent(section -> {
                if (!section.isEmpty()) {
                    section.clear();
                    this.setDirty(key);
                }
            });
        }
    }

    /** Lithium's variant of take: the exact position only. */
    public Optional<BlockPos> lithium$takeAt(Predicate<Holder<PoiType>> typePredicate,
            BiPredicate<Holder<PoiType>, BlockPos> combinedTypePosPredicate, BlockPos pos) {
        return this.take(typePredicate, (type, at) -> at.equals(pos) && combinedTypePosPredicate.test(type, at), pos, 0);
    }

    /** Lithium's variant of findClosestWithType: the limit closest points, nearest first. */
    public Collection<Pair<Holder<PoiType>, BlockPos>> lithium$getNClosestFirstWithType(Predicate<Holder<PoiType>> typePredicate,
            Predicate<BlockPos> posPredicate, BlockPos pos, int radius, Occupancy occupancy, long limit) {
        return this.getInRange(typePredicate, pos, radius, occupancy)
                .filter(record -> posPredicate.test(record.getPos()))
                .sorted(Comparator.comparingLong(record -> distSqr(record.getPos(), pos)))
                .limit(limit)
                .map(record -> Pair.of(record.getPoiType(), record.getPos()))
                .collect(Collectors.toList());
    }

    private static long distSqr(BlockPos a, BlockPos b) {
        long dx = a.getX() - b.getX();
        long dy = a.getY() - b.getY();
        long dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Which points a query accepts by their free tickets. */
    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace),
        IS_OCCUPIED(PoiRecord::isOccupied),
        ANY(record -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) {
            this.test = test;
        }

        public Predicate<? super PoiRecord> getTest() {
            return this.test;
        }
    }
}
