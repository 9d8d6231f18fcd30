package com.elbenia.skein.core;

/**
 * Reports whether effects are still waiting to be played.
 */
public interface SkeinEffects {
    /**
     * Only reports the pending state; nothing is played here.
     */
    boolean skein$effectsPending();
}
