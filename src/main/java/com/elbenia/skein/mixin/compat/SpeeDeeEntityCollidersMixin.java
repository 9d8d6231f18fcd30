package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SpeeDeeCompat;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Routes SpeeDee's {@code EntityColliders.candidates} through the level's own {@code SpeeDeeCache},
 * keyed by the level's game time and the shared collider epoch, when {@code IN_LEVEL} hooks are
 * allowed; otherwise the original runs unchanged.
 */
@HookFor({})
@Mixin(targets = "com.elbenia.speedeeentity.ofem.EntityColliders", remap = false)
public abstract class SpeeDeeEntityCollidersMixin {

    @WrapMethod(method = "candidates")
    private static List<Entity> skein$sharedColliders(Level level, @Coerce Object shared,
            Operation<List<Entity>> original) {
        // Without IN_LEVEL the original runs with the caller's own shared argument.
        if (!Hooks.allows(Hooks.Feature.IN_LEVEL)) {
            return original.call(level, shared);
        }
        // The cache is keyed by game time and EPOCH, so time 200 with epoch 3 does not reuse an
        // entry built at time 200 with epoch 2. The original is handed the cache's builder in
        // place of shared.
        return ((SpeeDeeCompat.LevelAccess) level).skein$speedeeCaches().colliders(
                level.getGameTime(), SpeeDeeEpochAccessor.skein$epoch().get(),
                builder -> original.call(level, builder));
    }
}
