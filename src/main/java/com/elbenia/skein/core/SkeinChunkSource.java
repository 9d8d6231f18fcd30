package com.elbenia.skein.core;

/**
 * Accessor mixed into the server chunk source.
 */
public interface SkeinChunkSource {
    /** Bind the chunk source to the given thread and return the thread bound before. */
    Thread skein$rebindThread(Thread newOwner);
}
