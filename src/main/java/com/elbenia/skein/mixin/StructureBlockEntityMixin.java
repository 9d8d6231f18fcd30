/*
 * While TickContext.deferring() is true, placement and saving are handed to DeferredWork as a
 * lambda that calls the same method again, and the original call is cancelled. That replay passes
 * through these hooks again, so the work runs only if deferring is false by then.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Defers a structure block's placement or save when a deferring thread asks for
 * it. A deferred save reports {@code true} to its caller.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(StructureBlockEntity.class)
public abstract class StructureBlockEntityMixin {
	@Inject(
		method = "placeStructure(Lnet/minecraft/server/level/ServerLevel;)V",
		at = @At("HEAD"),
		cancellable = true
	)
	private void skein$deferPlacement(ServerLevel level, CallbackInfo ci) {
		if (TickContext.deferring()) {
			// The cast goes through Object because this mixin class is not a subtype of
			// StructureBlockEntity at compile time.
			StructureBlockEntity self = (StructureBlockEntity) (Object) this;
			DeferredWork.defer(level, () -> self.placeStructure(level));
			ci.cancel();
		}
	}

	@Inject(
		method = "saveStructure(Z)Z",
		at = @At("HEAD"),
		cancellable = true
	)
	private void skein$deferSave(boolean writeToDisk, CallbackInfoReturnable<Boolean> cir) {
		if (TickContext.deferring()) {
			StructureBlockEntity self = (StructureBlockEntity) (Object) this;
			DeferredWork.defer(self.getLevel(), () -> self.saveStructure(writeToDisk));
			// Setting the return value cancels the call, so the caller gets true before any save
			// has happened.
			cir.setReturnValue(true);
		}
	}
}
