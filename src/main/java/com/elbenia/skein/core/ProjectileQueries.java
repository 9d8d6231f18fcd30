package com.elbenia.skein.core;

import com.elbenia.skein.SkeinConfig;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;

/**
 * Marks the entity queries of plain snowballs and eggs, so they can be recognised by their
 * {@link Filter}. Other throwables keep their vanilla queries.
 */
public final class ProjectileQueries {

    private ProjectileQueries() {
    }

    /** The vanilla types only, never a subclass an addon adds. */
    public static boolean ordinaryThrowable(final EntityAccess owner) {
        // Exact class comparison, so a subclass never matches.
        final Class<?> type = owner.getClass();
        return type == Snowball.class || type == ThrownEgg.class;
    }

    /**
     * Wrap a snowball's or egg's entity filter in a {@link Filter} when threaded projectile queries
     * are on and the level is client side or owned by this deferring thread; otherwise return the
     * filter unchanged.
     */
    public static Predicate<Entity> mark(final Entity projectile, final Predicate<Entity> original) {
        final Level level = projectile.level();
        // && binds tighter than ||: a client-side level always qualifies, while a server level
        // needs both deferring and ownership.
        if (SkeinConfig.Live.enabled && SkeinConfig.Live.threadedProjectileQueries && ordinaryThrowable(projectile)
                && (level.isClientSide() || TickContext.deferring() && TickContext.owns(level))) {
            return new Filter(level, original);
        }
        return original;
    }

    /** A marked filter, answering exactly as the original. */
    public record Filter(Level level, Predicate<Entity> original) implements Predicate<Entity> {
        @Override
        public boolean test(Entity entity) {
            return original.test(entity);
        }
    }

    /** A candidate consumer passing every entity on to the original. */
    public record Candidates<T>(Consumer<T> original) implements Consumer<T> {
        @Override
        public void accept(T entity) {
            original.accept(entity);
        }
    }

    /** An iteration consumer passing every entity on to the original and never aborting. */
    public record Targets<T>(Consumer<T> original) implements AbortableIterationConsumer<T> {
        @Override
        public AbortableIterationConsumer.Continuation accept(T entity) {
            original.accept(entity);
            // Always continues, so the original sees every entity offered.
            return AbortableIterationConsumer.Continuation.CONTINUE;
        }
    }
}
