package com.elbenia.skein.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the {@code when} timestamp of a redstone torch's {@code Toggle} entry. Targeted by full
 * name because the nested class is not accessible.
 */
@Mixin(targets = "net.minecraft.world.level.block.RedstoneTorchBlock$Toggle")
public interface ToggleAccessor {
    /**
     * Reads the Toggle's long when value; there is no setter.
     */
    @Accessor("when")
    long skein$when();
}
