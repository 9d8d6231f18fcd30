/*
 * Puts each wrapped read, write and eviction call of Create's tick-based cache behind
 * CreateCompat.LOCK, the monitor the other Create wrappers share, so two threads never run these
 * cache operations at the same time. Arguments pass through unchanged and results are returned as
 * the original produced them. get and both forms of invalidateAll are named by full descriptor so
 * that each wrapper binds to exactly one overload.
 */
package com.elbenia.skein.mixin.compat;

import com.google.common.collect.ImmutableMap;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;

import java.util.Map;
import java.util.concurrent.Callable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Wraps every entry point of Create's {@code TickBasedCache} under {@link CreateCompat#LOCK};
 * {@code @Pseudo} makes this a no-op when Create is absent.
 */
@Pseudo
@HookFor({})
@Mixin(targets = "com.simibubi.create.foundation.utility.TickBasedCache", remap = false)
public abstract class CreateTickBasedCacheMixin {

    @WrapMethod(method = "getIfPresent")
    private Object skein$getIfPresent(Object key, Operation<Object> original) {
        synchronized (CreateCompat.LOCK) {
            // Reads take the lock too, so a lookup never runs concurrently with a put or
            // invalidate made through these wrappers.
            return original.call(key);
        }
    }

    @WrapMethod(method = "get(Ljava/lang/Object;Ljava/util/concurrent/Callable;)Ljava/lang/Object;")
    private Object skein$get(Object key, Callable<?> loader, Operation<Object> original) {
        synchronized (CreateCompat.LOCK) {
            // If the original invokes the loader, it does so while the lock is held. The loader
            // must not wait on another thread that needs CreateCompat.LOCK, although re-entry on
            // the same thread is fine.
            return original.call(key, loader);
        }
    }

    @WrapMethod(method = "getAllPresent")
    private ImmutableMap<?, ?> skein$getAllPresent(Iterable<?> keys,
                                                   Operation<ImmutableMap<?, ?>> original) {
        synchronized (CreateCompat.LOCK) {
            // The ImmutableMap is built inside the original under the lock and returned after the
            // lock is released.
            return original.call(keys);
        }
    }

    @WrapMethod(method = "put")
    private void skein$put(Object key, Object value, Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(key, value);
        }
    }

    @WrapMethod(method = "putAll")
    private void skein$putAll(Map<?, ?> values, Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(values);
        }
    }

    @WrapMethod(method = "invalidate")
    private void skein$invalidate(Object key, Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(key);
        }
    }

    @WrapMethod(method = "invalidateAll(Ljava/lang/Iterable;)V")
    private void skein$invalidateSome(Iterable<?> keys, Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(keys);
        }
    }

    @WrapMethod(method = "invalidateAll()V")
    private void skein$invalidateAll(Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            // The no-argument clear runs under the lock, so a put through these wrappers cannot
            // land while it is in progress.
            original.call();
        }
    }

    @WrapMethod(method = "cleanUp")
    private void skein$cleanUp(Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call();
        }
    }
}
