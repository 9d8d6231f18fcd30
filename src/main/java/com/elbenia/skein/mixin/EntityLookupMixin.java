package com.elbenia.skein.mixin;

import com.elbenia.skein.SkeinConfig;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntityTypeTest;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a per-type index beside the id map, refiled on every add and remove, so
 * {@link EntityLookup#getEntities(EntityTypeTest, AbortableIterationConsumer)} walks opened
 * for an exact {@link EntityType} visit only that type's entities. Walks with any other test
 * use the id map as before, as do all walks while {@code SkeinConfig.Live.enabled} is off.
 */
@Mixin(EntityLookup.class)
public abstract class EntityLookupMixin<T extends EntityAccess> {
    @Shadow
    @Final
    private Int2ObjectMap<T> byId;

    @Unique
    private final Reference2ObjectOpenHashMap<EntityType<?>, Int2ObjectLinkedOpenHashMap<T>> skein$byType = new Reference2ObjectOpenHashMap<>();

    @Unique
    private T skein$displaced;

    @Unique
    private static EntityType<?> skein$typeOf(final EntityAccess entity) {
        // Accesses that are not an Entity get no type, so they are never put in the type index.
        return entity instanceof final Entity e ? e.getType() : null;
    }

    /** Drop an entity from the type index if it is still the one filed under its id. */
    @Unique
    private void skein$unfile(final T entity) {
        final EntityType<?> type = skein$typeOf(entity);
        if (type == null) return;

        final Int2ObjectLinkedOpenHashMap<T> ofType = skein$byType.get(type);
        // The identity check keeps a stale entity from removing a different entity that is now
        // filed under the same id.
        if (ofType != null && ofType.get(entity.getId()) == entity) ofType.remove(entity.getId());
    }

    @Inject(method = "add", at = @At("HEAD"))
    private void skein$rememberDisplaced(final T entity, final CallbackInfo ci) {
        // The entity held under this id is recorded before the add runs, so the TAIL hook can tell
        // whether the add replaced a different entity. There is a single slot, so add calls on one
        // lookup must not nest.
        skein$displaced = byId.get(entity.getId());
    }

    @Inject(method = "add", at = @At("TAIL"))
    private void skein$fileByType(final T entity, final CallbackInfo ci) {
        final T displaced = skein$displaced;
        skein$displaced = null;
        // If the add left another entity under this id, the index is left untouched.
        if (byId.get(entity.getId()) != entity) return; // the add did not file this entity

        if (displaced != null && displaced != entity) skein$unfile(displaced); // another entity held this id before

        final EntityType<?> type = skein$typeOf(entity);
        // The linked map keeps insertion order, so index walks visit entities of a type in the
        // order they were added.
        if (type != null) skein$byType.computeIfAbsent(type, t -> new Int2ObjectLinkedOpenHashMap<>()).put(entity.getId(), entity);
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void skein$unfileByType(final T entity, final CallbackInfo ci) {
        // Unfile whatever the id map holds under this id, since the remove drops that id.
        final T held = byId.get(entity.getId());
        if (held != null) skein$unfile(held);
    }

    /** Answer exact-type walks from the type index. */
    @Inject(method = "getEntities", at = @At("HEAD"), cancellable = true)
    private <U extends T> void skein$walkOneType(final EntityTypeTest<T, U> test, final AbortableIterationConsumer<U> consumer, final CallbackInfo ci) {
        // Only a plain EntityType uses the index. Subclasses and other tests fall through to the
        // byId walk.
        if (!SkeinConfig.Live.enabled || !(test instanceof final EntityType<?> type) || test.getClass() != EntityType.class) return;

        // The walk is cancelled before the lookup, so a type with no bucket ends with no visits
        // and without touching byId.
        ci.cancel();
        final Int2ObjectLinkedOpenHashMap<T> ofType = skein$byType.get(type);
        if (ofType == null) return;

        for (final T entity : ofType.values()) {
            final U cast = test.tryCast(entity);
            // tryCast is still applied to each entity, and shouldAbort stops the walk early.
            if (cast != null && consumer.accept(cast).shouldAbort()) return;
        }
    }
}
