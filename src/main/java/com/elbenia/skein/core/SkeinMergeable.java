package com.elbenia.skein.core;

/**
 * Something that can report whether it may be merged.
 */
public interface SkeinMergeable {
	/**
	 * Implementers report their own state; nothing here decides merging.
	 */
	boolean skein$mayMerge();
}
