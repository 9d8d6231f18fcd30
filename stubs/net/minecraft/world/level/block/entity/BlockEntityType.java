// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of block entity; compared by identity and registered by id. */
public class BlockEntityType<T extends BlockEntity> {
    @Override
    public String toString() {
        return "BlockEntityType{" + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this) + "}";
    }
}
