/*
 * Moves the static capturedDrops list of Block, and the level's restoringBlockSnapshots flag, onto
 * TickContext.local() state when a tick context is active. Drops use one test,
 * TickContext.current() being non-null, on every read and write, so beginCapturingDrops,
 * popResource and stopCapturingDrops all see the same context-held list; with no context they use
 * the static field as before. The restoring flag is switched on a different test,
 * TickContext.deferring(), so a context that is not deferring still reads the level's own field.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Route drop captures and the snapshot-restoring flag through {@link TickContext} on worker threads. */
@Mixin(Block.class)
public abstract class BlockMixin {

    /** Read the worker's drop capture in {@code stopCapturingDrops}. */
    @WrapOperation(method = "stopCapturingDrops",
            at = @At(value = "FIELD",
                    opcode = Opcodes.GETSTATIC,
                    target = "Lnet/minecraft/world/level/block/Block;capturedDrops:Ljava/util/List;"))
    private static List<ItemEntity> skein$readCapturedDrops(Operation<List<ItemEntity>> original) {
        // local() is only read when current() is non-null, so stopCapturingDrops returns the list
        // stored by the matching beginCapturingDrops under the same context rather than the shared
        // static one.
        return TickContext.current() != null ? TickContext.local().drops : original.call();
    }

    /** Read the worker's drop capture in {@code popResource}. */
    @WrapOperation(method = "popResource(Lnet/minecraft/world/level/Level;Ljava/util/function/Supplier;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At(value = "FIELD",
                    opcode = Opcodes.GETSTATIC,
                    target = "Lnet/minecraft/world/level/block/Block;capturedDrops:Ljava/util/List;"))
    @HookFor({})
    private static List<ItemEntity> skein$readCapturedDropsForPop(Operation<List<ItemEntity>> original) {
        // Uses the same current() test as the write path; if the two tests differed, popResource
        // could add drops to a list that stopCapturingDrops never returns.
        return TickContext.current() != null ? TickContext.local().drops : original.call();
    }

    /** Let {@code beginCapturingDrops} and {@code stopCapturingDrops} operate on the worker shadow. */
    @WrapOperation(method = {"beginCapturingDrops", "stopCapturingDrops"},
            at = @At(value = "FIELD",
                    opcode = Opcodes.PUTSTATIC,
                    target = "Lnet/minecraft/world/level/block/Block;capturedDrops:Ljava/util/List;"))
    private static void skein$writeCapturedDrops(List<ItemEntity> drops, Operation<Void> original) {
        // Both beginCapturingDrops and stopCapturingDrops write through here, so the context's
        // list is set on begin and replaced on stop while the static field is left alone.
        if (TickContext.current() != null) {
            TickContext.local().drops = drops;
        } else {
            // Without a context the static field is written unchanged.
            original.call(drops);
        }
    }

    /** Read the worker's restoring flag in {@code popResource} while deferring. */
    @WrapOperation(method = "popResource(Lnet/minecraft/world/level/Level;Ljava/util/function/Supplier;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At(value = "FIELD",
                    opcode = Opcodes.GETFIELD,
                    target = "Lnet/minecraft/world/level/Level;restoringBlockSnapshots:Z"))
    @HookFor({})
    private static boolean skein$restoringHere(Level level, Operation<Boolean> original) {
        // The test is deferring(), not current(), so inside a context that is not deferring
        // popResource still reads the level's real flag.
        return TickContext.deferring()
                ? TickContext.local().restoring
                : original.call(level);
    }

    /** Read the worker's restoring flag in {@code popExperience} while deferring. */
    @WrapOperation(method = "popExperience(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;I)V",
            at = @At(value = "FIELD",
                    opcode = Opcodes.GETFIELD,
                    target = "Lnet/minecraft/server/level/ServerLevel;restoringBlockSnapshots:Z"))
    @HookFor(Hooks.Feature.IN_LEVEL)
    private static boolean skein$restoringHereServer(ServerLevel level, Operation<Boolean> original) {
        // Same rule as popResource, applied to the ServerLevel flag read by popExperience.
        return TickContext.deferring()
                ? TickContext.local().restoring
                : original.call(level);
    }

}
