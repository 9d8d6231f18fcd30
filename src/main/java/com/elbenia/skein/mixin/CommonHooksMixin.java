package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import java.util.ArrayList;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes {@link CommonHooks#onPlaceItemIntoWorld} cluster-safe by giving every
 * deferred task its own block-snapshot capture state.
 *
 * <p>The two flag writes and the snapshot-list read in that method are redirected
 * to task-local state ({@link TickContext.Local#capturing},
 * {@link TickContext.Local#restoring}, {@link TickContext.Local#captured}), so
 * tasks don't share the level's fields. The redirects are gated on
 * {@link TickContext#deferring()}; otherwise the level's fields are used as usual.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(CommonHooks.class)
public abstract class CommonHooksMixin {

    /**
     * While deferring, the capture flag goes to the task's own state, so one task switching
     * capture on does not make other tasks on the same level capture.
     */
    @WrapOperation(
                   method = "onPlaceItemIntoWorld",
                   at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, target = "Lnet/minecraft/world/level/Level;captureBlockSnapshots:Z"))
    private static void skein$setCapturing(final Level level, final boolean capture, final Operation<Void> original) {
        if (TickContext.deferring()) {
            TickContext.local().capturing = capture;
        } else {
            original.call(level, capture);
        }
    }

    /**
     * The restore flag follows the same rule as the capture flag, so a task restoring its
     * snapshots leaves other tasks' writes unaffected.
     */
    @WrapOperation(
                   method = "onPlaceItemIntoWorld",
                   at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, target = "Lnet/minecraft/world/level/Level;restoringBlockSnapshots:Z"))
    private static void skein$setRestoring(final Level level, final boolean restoring, final Operation<Void> original) {
        if (TickContext.deferring()) {
            TickContext.local().restoring = restoring;
        } else {
            original.call(level, restoring);
        }
    }

    /**
     * The read is gated exactly like the two writes, so the list the method fills and replays
     * always belongs to the same owner as the flags: the task's list while deferring, otherwise
     * the level's.
     */
    @WrapOperation(
                   method = "onPlaceItemIntoWorld",
                   at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, target = "Lnet/minecraft/world/level/Level;capturedBlockSnapshots:Ljava/util/ArrayList;"))
    private static ArrayList<BlockSnapshot> skein$captured(final Level level, final Operation<ArrayList<BlockSnapshot>> original) {
        return TickContext.deferring() ? TickContext.local().captured : original.call(level);
    }
}
