package com.elbenia.skein.core;

import com.elbenia.skein.SkeinConfig;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;

/**
 * Helpers for entity collision queries: which entity classes override the collision methods, and the
 * wrappers that mark predicates and consumers passed to such queries.
 */
public final class CollisionQueries {
    private CollisionQueries() {
    }

    /**
     * Whether an entity class overrides {@code canBeCollidedWith} or {@code isMultipartEntity} below
     * {@link Entity}.
     */
    private static final ClassValue<Boolean> CANDIDATE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // ClassValue computes this once per class and caches it.
            return declaresBelowEntity(type, "canBeCollidedWith", Entity.class)
                || declaresBelowEntity(type, "isMultipartEntity");
        }
    };

    /**
     * Whether any class from {@code type} up to, but not including, {@link Entity} declares the method.
     * A class whose methods cannot be read counts as declaring it.
     */
    private static boolean declaresBelowEntity(Class<?> type, String name, Class<?>... params) {
        // Stops at Entity or Object, so the base declarations themselves never count.
        for (Class<?> c = type; c != null && c != Entity.class && c != Object.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod(name, params);
                return true;
            } catch (NoSuchMethodException ignored) {
                // keep climbing
            } catch (LinkageError | TypeNotPresentException | SecurityException unknown) {
                // Unreadable classes are treated as overriding, which keeps them out of the plain
                // path.
                return true;
            }
        }
        return false;
    }

    /** True for an entity class that does not override {@code canCollideWith(Entity)}. */
    private static final ClassValue<Boolean> PLAIN_ASKER = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return !CollisionQueries.declaresBelowEntity(type, "canCollideWith", Entity.class);
        }
    };

    public static boolean candidate(EntityAccess member) {
        // Anything that is not an Entity is always a candidate.
        return !(member instanceof Entity) || CANDIDATE.get(member.getClass());
    }

    /** Whether a collision query from {@code source} is marked with it as the thread's source. */
    public static boolean marks(Entity source) {
        return SkeinConfig.Live.collisionIndex && source != null && PLAIN_ASKER.get(source.getClass());
    }

    public static Predicate<? super Entity> mark(Entity source, Predicate<? super Entity> original) {
        // Wraps only when the collision index is on and the source is null or does not override
        // canCollideWith; otherwise the predicate is returned as given.
        return SkeinConfig.Live.collisionIndex && (source == null || PLAIN_ASKER.get(source.getClass()))
            ? new Filter(original) : original;
    }

    /** Marks a predicate from a query whose source does not override {@code canCollideWith}. */
    public record Filter(Predicate<? super Entity> original) implements Predicate<Entity> {
        @Override
        public boolean test(Entity entity) {
            // Delegates unchanged; the wrapper's type is the mark.
            return original.test(entity);
        }
    }

    /** Marks a consumer passed to a candidate scan. */
    public record Candidates<T>(Consumer<T> original) implements Consumer<T> {
        @Override
        public void accept(T entity) {
            // Delegates unchanged; the wrapper's type is the mark.
            original.accept(entity);
        }
    }

    /** Adapts a consumer to an iteration that never aborts and passes on only the candidates. */
    public record Targets<T>(Consumer<T> original) implements AbortableIterationConsumer<T> {
        @Override
        public AbortableIterationConsumer.Continuation accept(T entity) {
            // An entity that cannot be collided with at all fails every marked predicate.
            if (candidate((EntityAccess) entity)) original.accept(entity);
            // Always continues, so the whole iteration runs.
            return AbortableIterationConsumer.Continuation.CONTINUE;
        }
    }
}
