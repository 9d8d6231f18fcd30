package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.TickContext;

import net.minecraft.world.level.Level;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lithium's {@code Level.lithium$getLoadedExistingBlockEntity} compares the current thread against
 * {@code Level.thread}. When {@link TickContext#owns} says the current context owns the level, the
 * read of that field reports the current thread instead.
 */
@HookFor({})
@Mixin(value = Level.class, remap = false)
public abstract class LithiumBlockEntityRetrievalMixin {

    // Only this one GETFIELD in this one Lithium method is replaced; reads of Level.thread
    // elsewhere still see the real thread. When the context does not own self, the original read
    // runs unchanged.
    @WrapOperation(
            method = "lithium$getLoadedExistingBlockEntity",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lnet/minecraft/world/level/Level;thread:Ljava/lang/Thread;"))
    private Thread skein$levelOwner(Level self, Operation<Thread> original) {
        return TickContext.owns(self) ? Thread.currentThread() : original.call(self);
    }
}
