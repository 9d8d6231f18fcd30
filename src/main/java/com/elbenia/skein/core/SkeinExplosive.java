package com.elbenia.skein.core;

/**
 * Something that can report its explosion radius.
 */
public interface SkeinExplosive {
	/**
	 * The implementer reports this value; nothing here computes or stores it.
	 */
	float skein$explosionRadius();
}
