/*
 * Makes ItemEntity's private isMergable check reachable through the SkeinMergeable interface.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.SkeinMergeable;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin implements SkeinMergeable {
    @Shadow
    private boolean isMergable() {
        // Mixin binds this shadow to the real ItemEntity method, so this body is not what runs.
        throw new AssertionError("shadow");
    }

    @Override
    public boolean skein$mayMerge() {
        return this.isMergable();
    }
}
