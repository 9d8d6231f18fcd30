package com.elbenia.skein.mixin;

import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Covers entity classes that override {@code changeDimension} directly: a move that crosses a
 * ticking level is deferred past the {@link DimensionTicker} barrier instead of running mid-tick.
 * A move that does not cross a ticking level, or that cannot be deferred, runs as vanilla does.
 */
@HookFor(Hooks.Feature.DIMENSIONS)
@Mixin({ItemEntity.class, FallingBlockEntity.class, PrimedTnt.class, AbstractVillager.class})
public abstract class TeleportOverridesMixin {

    // Runs before the overridden body. When the move is deferred, vanilla's body is skipped and
    // the entity itself is returned in place of the moved one.
    @Inject(method = "changeDimension(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"), cancellable = true)
    private void skein$deferForeignMove(TeleportTransition transition,
                                        CallbackInfoReturnable<Entity> cir) {
        // The mixin class is not an Entity at compile time, so the cast goes through Object.
        Entity self = (Entity) (Object) this;
        // Only a move touching a ticking level is deferred; everything else keeps vanilla's
        // inline path.
        if (DimensionTicker.crossesTickingLevel(self.level(), transition.newLevel())) {
            // The deferred call re-enters this hook. It runs inline then only if the move no
            // longer crosses a ticking level or the barrier declines it.
            if (DimensionTicker.deferPastBarrier(() -> self.changeDimension(transition))) {
                // Set only when the barrier took the move. Otherwise vanilla's body runs now.
                cir.setReturnValue(self);
            }
        }
    }
}
