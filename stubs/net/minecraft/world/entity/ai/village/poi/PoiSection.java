// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiSection: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** The points of interest of one section, in insertion order. */
public class PoiSection {
    /**
     * A second add at one position silently replaces the record here; Minecraft keeps an existing
     * record of the same type instead.
     */
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public Stream<PoiRecord> getRecords(Predicate<Holder<PoiType>> typePredicate, PoiManager.Occupancy occupancy) {
        return this.records.values().stream()
                .filter(record -> typePredicate.test(record.getPoiType()))
                .filter(occupancy.getTest());
    }

    public PoiRecord add(BlockPos pos, Holder<PoiType> type) {
        PoiRecord record = new PoiRecord(pos, type);
        this.records.put(pos, record);
        return record;
    }

    public boolean remove(BlockPos pos) {
        return this.records.remove(pos) != null;
    }

    public boolean release(BlockPos pos) {
        PoiRecord record = this.records.get(pos);
        return record != null && record.releaseTicket();
    }

    public boolean exists(BlockPos pos, Predicate<Holder<PoiType>> typePredicate) {
        PoiRecord record = this.records.get(pos);
        return record != null && typePredicate.test(record.getPoiType());
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        PoiRecord record = this.records.get(pos);
        return record == null ? Optional.empty() : Optional.of(record.getPoiType());
    }

    public boolean isEmpty() {
        return this.records.isEmpty();
    }

    public void clear() {
        this.records.clear();
    }
}
