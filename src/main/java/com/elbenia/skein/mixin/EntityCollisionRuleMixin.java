/*
 * Places a pair of hooks around canBeCollidedWith and around canCollideWith: a start at HEAD whose
 * HookFor names its matching end hook and the COLLISION_QUERIES feature, and an end at RETURN. The
 * hook bodies do nothing and hand back the original result, so vanilla's answers are unchanged.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Marks collision-rule entity predicates as collision queries. */
@Mixin(value = Entity.class, priority = 10000)
public abstract class EntityCollisionRuleMixin {
  /**
   * Empty and never cancels, so vanilla's body always runs after it.
   */
  @Inject(method = "canBeCollidedWith", at = @At("HEAD"))
    @HookFor(value = {}, yieldsUntil = "skein$collidedWithEnd", yields = Hooks.Feature.COLLISION_QUERIES)
    private void skein$collidedWithStart(Entity other, CallbackInfoReturnable<Boolean> cir) {}

  /**
   * Returns the value unchanged; it serves as the end named by the start hook.
   */
  @ModifyReturnValue(method = "canBeCollidedWith", at = @At("RETURN"))
  @HookFor({})
    private boolean skein$collidedWithEnd(boolean original) { return original; }

  /**
   * Same pattern as the canBeCollidedWith pair above.
   */
  @Inject(method = "canCollideWith", at = @At("HEAD"))
    @HookFor(value = {}, yieldsUntil = "skein$collideWithEnd", yields = Hooks.Feature.COLLISION_QUERIES)
    private void skein$collideWithStart(Entity other, CallbackInfoReturnable<Boolean> cir) {}

  @ModifyReturnValue(method = "canCollideWith", at = @At("RETURN"))
  @HookFor({})
    private boolean skein$collideWithEnd(boolean original) { return original; }
}
