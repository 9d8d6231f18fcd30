package com.elbenia.skein.core;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A raid with its own lock.
 */
public interface SkeinRaid {
	ReentrantLock skein$raidLock();
}
