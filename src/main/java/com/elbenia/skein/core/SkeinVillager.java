package com.elbenia.skein.core;

/**
 * Exposes whether a villager levels up this tick.
 */
public interface SkeinVillager {

    /**
     * The answer holds for the current tick only and may differ on the next.
     */
    boolean skein$levelsUpThisTick();
}
