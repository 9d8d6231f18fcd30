/*
 * Hands callers a ReentrantLock from the implementing object through skein$poiLock.
 */
package com.elbenia.skein.core;

import java.util.concurrent.locks.ReentrantLock;

public interface SkeinPoiIndex {
	ReentrantLock skein$poiLock();
}
