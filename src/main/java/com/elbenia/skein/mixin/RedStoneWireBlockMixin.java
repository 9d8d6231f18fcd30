package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.TickContext;

import net.minecraft.world.level.block.RedStoneWireBlock;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The wire's {@code shouldSignal} flag is shared instance state. While a tick context is active
 * it is read and written through the thread-local {@code TickContext.Local} instead, so each
 * thread sees its own value; otherwise the field is used as in vanilla.
 */
@Mixin(RedStoneWireBlock.class)
public abstract class RedStoneWireBlockMixin {

    @WrapOperation(method = "getBlockSignal", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD,
            target = "Lnet/minecraft/world/level/block/RedStoneWireBlock;shouldSignal:Z"))
    private void skein$writeShouldSignal(
            RedStoneWireBlock self, boolean value, Operation<Void> original) {
        // The test is any active context, not deferring. Writes and reads must use the same test,
        // or a value written to one store would be read from the other.
        if (TickContext.current() != null) TickContext.local().wireShouldSignal = value;
        else                               original.call(self, value);
    }

    @WrapOperation(method = {"getDirectSignal", "getSignal", "isSignalSource"},
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
            target = "Lnet/minecraft/world/level/block/RedStoneWireBlock;shouldSignal:Z"))
    private boolean skein$readShouldSignal(RedStoneWireBlock self, Operation<Boolean> original) {
        // This must match the condition in skein$writeShouldSignal exactly.
        return TickContext.current() != null
                ? TickContext.local().wireShouldSignal
                : original.call(self);
    }
}
