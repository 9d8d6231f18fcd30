/*
 * Runs the stats and advancements lookups of a PlayerList one at a time under a lock held per
 * PlayerList instance; the vanilla methods still compute each result, which is returned unchanged.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Serializes the player stats and advancements lookups behind one shared lock so parallel callers
 * don't race on the per-player maps behind them.
 */
@HookFor({})
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    // Shared by both wrappers, so a stats lookup and an advancements lookup on the same list also
    // exclude each other.
    @Unique
    private final Object skein$lock = new Object();

    @WrapMethod(method = "getPlayerStats")
    private ServerStatsCounter skein$getPlayerStats(Player player, Operation<ServerStatsCounter> original) {
        synchronized (skein$lock) {
            return original.call(player);
        }
    }

    @WrapMethod(method = "getPlayerAdvancements")
    private PlayerAdvancements skein$getPlayerAdvancements(ServerPlayer player, Operation<PlayerAdvancements> original) {
        // The lock is released when the vanilla call returns or throws.
        synchronized (skein$lock) {
            return original.call(player);
        }
    }
}
