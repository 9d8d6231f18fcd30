// Stand-in for Minecraft's net.minecraft.world.ticks.ScheduledTick: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.ticks;

import it.unimi.dsi.fastutil.Hash;
import java.util.Comparator;
import java.util.Objects;
import net.minecraft.core.BlockPos;

/** A tick of a block or fluid type due at a position; subTickOrder breaks ties in schedule order. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
    /** Runs ticks by due time, then priority, then the order they were scheduled in. */
    public static final Comparator<ScheduledTick<?>> DRAIN_ORDER = Comparator
            .<ScheduledTick<?>>comparingLong(ScheduledTick::triggerTick)
            .thenComparing(ScheduledTick::priority)
            .thenComparingLong(ScheduledTick::subTickOrder);

    /** Equal when type and position are equal; at most one such tick is kept per container. */
    public static final Hash.Strategy<ScheduledTick<?>> UNIQUE_TICK_HASH = new Hash.Strategy<>() {
        @Override
        public int hashCode(ScheduledTick<?> tick) {
            return tick == null ? 0 : 31 * tick.pos().hashCode() + Objects.hashCode(tick.type());
        }

        @Override
        public boolean equals(ScheduledTick<?> a, ScheduledTick<?> b) {
            if (a == b) return true;
            if (a == null || b == null) return false;
            return a.type() == b.type() && a.pos().equals(b.pos());
        }
    };

    /** A lookup key holding only a type and a position. */
    public static <T> ScheduledTick<T> probe(T type, BlockPos pos) {
        return new ScheduledTick<>(type, pos, 0L, TickPriority.NORMAL, 0L);
    }
}
