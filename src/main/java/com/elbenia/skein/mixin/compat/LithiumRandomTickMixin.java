/*
 * Redirects each read and write of ServerLevel.randValue inside getRandomBlockIndexForRandomTick.
 * While TickContext.deferring() is true, both use randValue on TickContext.local(); otherwise the
 * original field access on the level runs.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.TickContext;

import net.minecraft.server.level.ServerLevel;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@HookFor({})
@Mixin(value = ServerLevel.class, remap = false)
public abstract class LithiumRandomTickMixin {
    // While deferring, the random tick seed lives in the thread-local tick context instead of the level.
    @WrapOperation(method = "getRandomBlockIndexForRandomTick", at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/server/level/ServerLevel;randValue:I",
            opcode = Opcodes.GETFIELD
    ))
    private int skein$readRandValue(ServerLevel self, Operation<Integer> original) {
        // Replaces the GETFIELD, so while deferring the level's own field is not read at all.
        return TickContext.deferring() ? TickContext.local().randValue : original.call(self);
    }

    @WrapOperation(method = "getRandomBlockIndexForRandomTick", at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/server/level/ServerLevel;randValue:I",
            opcode = Opcodes.PUTFIELD
    ))
    private void skein$writeRandValue(ServerLevel self, int value, Operation<Void> original) {
        // The flag is checked again here, so the write matches the read only if deferring has not
        // changed in between.
        if (TickContext.deferring()) {
            TickContext.local().randValue = value;
        } else {
            // Performs the original PUTFIELD, storing the new seed on the level.
            original.call(self, value);
        }
    }
}
