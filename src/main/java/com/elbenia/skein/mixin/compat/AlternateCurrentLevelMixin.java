package com.elbenia.skein.mixin.compat;

import com.elbenia.skein.core.AlternateCurrentCompat;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives each {@link ServerLevel} its own <b>Alternate Current</b> wire handlers and answers
 * Alternate Current's {@code getWireHandler} from them while a tick is deferring work — see
 * {@link AlternateCurrentCompat}.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(value = ServerLevel.class, priority = 1500)
public abstract class AlternateCurrentLevelMixin
        implements AlternateCurrentCompat.LevelAccess {

    /** Wire handlers registered for this level. */
    @Unique
    private volatile AlternateCurrentCompat.Handlers skein$wireHandlers;

    /**
     * Null until skein$setWireHandlers is called for this level.
     */
    @Override
    public AlternateCurrentCompat.Handlers skein$wireHandlers() {
        return skein$wireHandlers;
    }

    /**
     * Volatile, so a handler set on one thread is seen by the others.
     */
    @Override
    public void skein$setWireHandlers(final AlternateCurrentCompat.Handlers handlers) {
        skein$wireHandlers = handlers;
    }

    /**
     * While {@link TickContext} is deferring, answers with the handler
     * {@link AlternateCurrentCompat#handlerFor} gives for this level, if any; otherwise Alternate
     * Current's own lookup runs.
     */
    @Inject(method = "alternate_current$getWireHandler",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void skein$threadWireHandler(final CallbackInfoReturnable<Object> cir) {
        // Outside deferral, Alternate Current's own lookup always runs. The target method comes
        // from Alternate Current rather than the game, hence remap = false.
        if (TickContext.deferring()) {
            // Keyed by this level, so each level gets the handlers registered for it.
            final var own = AlternateCurrentCompat.handlerFor(this);
            // Null means no handler for this level; the hook falls through to Alternate Current's
            // lookup.
            if (own != null) cir.setReturnValue(own);
        }
    }

}
