package com.elbenia.skein.mixin;

import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.ClassInstanceMultiMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the per-class index of a {@link ClassInstanceMultiMap} with a
 * {@link ConcurrentHashMap}, so cluster tasks can look up and add class lists
 * of the same section concurrently.
 *
 * <p>Gated as {@link Hooks.Feature#IN_LEVEL}.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(ClassInstanceMultiMap.class)
public abstract class ClassInstanceMultiMapMixin {
    @Shadow
    @Final
    @Mutable
    private Map<Class<?>, List> byClass;

    /** Applied at {@code <init>} return, after the constructor has filled the index. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void skein$concurrentClassIndex(final Class<?> baseClass, final CallbackInfo ci) {
        // The map is copied rather than started empty, so the entries the constructor already
        // added carry over. @Mutable is what allows this final field to be reassigned.
        byClass = new ConcurrentHashMap<>(byClass);
    }
}
