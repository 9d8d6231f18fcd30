package com.elbenia.skein.core;

/**
 * Something that can report whether it has been detached.
 */
public interface SkeinDetachable {
	/**
	 * Implementers report their own state; nothing here stores it.
	 */
	boolean skein$detached();
}
