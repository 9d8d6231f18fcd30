package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.SkeinSequenceRandom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomSequence;
import net.minecraft.world.RandomSequences;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes {@link RandomSequences} usable from several threads.
 *
 * <ul>
 *   <li><b>The container.</b> {@code sequences} is replaced after construction by a
 *       {@link ConcurrentHashMap} holding a copy of whatever was already registered.</li>
 *
 *   <li><b>The draws.</b> Every {@link RandomSource} handed out by {@code get} is wrapped in a
 *       {@link SkeinSequenceRandom} that shares this instance's lock.</li>
 * </ul>
 */
@Mixin(RandomSequences.class)
public abstract class RandomSequencesMixin {

    /** Swapped for a concurrent copy once the constructor returns. */
    @Shadow @Final @Mutable
    private Map<Identifier, RandomSequence> sequences;

    /** Shared by every sequence random this instance hands out. */
    @Unique
    private final ReentrantLock skein$lock = new ReentrantLock();

    /**
     * Runs at the end of every constructor, so entries the constructor already registered are
     * carried into the concurrent map rather than lost.
     */
    @Inject(method = "<init>*", at = @At("RETURN"))
    private void skein$concurrentSequenceTable(CallbackInfo ci) {
        // The field is final in the target, and @Mutable is what allows this reassignment. Copying
        // keeps every entry present at construction.
        sequences = new ConcurrentHashMap<>(sequences);
    }

    /**
     * The original lookup still runs outside skein$lock, and only the returned source is wrapped.
     * Draws from every sequence of this instance therefore contend on one lock.
     */
    @WrapMethod(method = "get(Lnet/minecraft/resources/Identifier;J)Lnet/minecraft/util/RandomSource;")
    private RandomSource skein$lockSequenceDraws(
            Identifier location, long salt, Operation<RandomSource> original) {
        return new SkeinSequenceRandom(original.call(location, salt), skein$lock);
    }
}
