package com.elbenia.skein.mixin;

import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.HazardWatch;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Parks {@code entityInside} for configured hazard blocks during a clustered
 * tick, and reports to {@link HazardWatch} whether the parked body wrote to
 * the world.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(targets = "net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase")
public abstract class BlockStateBaseMixin {
  /**
   * When the body is parked, the vanilla call is cancelled and runs later through DeferredWork;
   * otherwise vanilla runs now.
   */
  @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
  private void skein$parkEntityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean inside, CallbackInfo ci) {
    // Outside a clustered tick vanilla runs unchanged.
    if (!TickContext.clustered()) return;

    // The mixin target is BlockStateBase, so this is the state being entered.
    BlockState state = (BlockState) (Object) this;
    if (!SkeinConfig.Live.hazardBlocks.contains(state.getBlock())) return;

    // Immutable copy survives any mutable-cursor reuse after HEAD.
    BlockPos key = pos.immutable();
    boolean parked = DeferredWork.park(() -> {
      TickContext.Local local = TickContext.local();
      // Write count before and after the body on the same thread shows whether this call wrote to
      // the world.
      long before = local.worldWrites;
      state.entityInside(level, key, entity, effectApplier, inside);
      HazardWatch.observe(state.getBlock(), local.worldWrites != before);
    });
    if (parked) ci.cancel();
  }
}
