package com.elbenia.skein.core;

import com.elbenia.skein.SkeinConfig;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

/**
 * The reach, in blocks, assumed for each block entity type. It is looked up by type and never by
 * instance, so equal origins always produce equal borders. Types missing from the table get the
 * standard margin.
 */
final class BlockEntityReach {
    /**
     * The map is filled completely before this volatile field is written, so a reader sees either
     * null or the finished table.
     */
    private static volatile Map<BlockEntityType<?>, Integer> table;

    private BlockEntityReach() {
    }

    /** The ticker's margin in blocks; the standard one for anything the table does not know, or when the instance is gone. */
    static int of(TickingBlockEntity ticker) {
        // A ticker that is not a SkeinTicker, or whose block entity is gone, gets the standard
        // margin.
        BlockEntity entity = ticker instanceof SkeinTicker skein ? skein.skein$blockEntity() : null;
        if (entity == null) {
            return SkeinConfig.Live.borderMargin;
        }
        Integer reach = table().get(entity.getType());
        return reach != null ? reach : SkeinConfig.Live.borderMargin;
    }

    // Built lazily on first use; a racing second build produces an identical table.
    private static Map<BlockEntityType<?>, Integer> table() {
        Map<BlockEntityType<?>, Integer> local = table;
        if (local == null) {
            // Keys are compared by reference, so a lookup matches only the very type objects put
            // here.
            local = new IdentityHashMap<>();
            local.put(BlockEntityTypes.HOPPER, 4);
            local.put(BlockEntityTypes.FURNACE, 2);
            local.put(BlockEntityTypes.BLAST_FURNACE, 2);
            local.put(BlockEntityTypes.SMOKER, 2);
            local.put(BlockEntityTypes.BREWING_STAND, 2);
            local.put(BlockEntityTypes.CAMPFIRE, 2);
            local.put(BlockEntityTypes.BEEHIVE, 3);
            local.put(BlockEntityTypes.SHULKER_BOX, 2);
            local.put(BlockEntityTypes.CRAFTER, 2);
            local.put(BlockEntityTypes.ENCHANTING_TABLE, 3);
            local.put(BlockEntityTypes.SKULL, 1);
            local.put(BlockEntityTypes.SIGN, 1);
            local.put(BlockEntityTypes.HANGING_SIGN, 1);
            local.put(BlockEntityTypes.BEACON, 4);
            local.put(BlockEntityTypes.CONDUIT, 8);
            local.put(BlockEntityTypes.END_GATEWAY, 2);
            local.put(BlockEntityTypes.BELL, 1);
            table = local;
        }
        return local;
    }
}
