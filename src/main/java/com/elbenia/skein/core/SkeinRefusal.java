package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

/**
 * A refusal that cuts a tick short.
 *
 * <p>The type exists so that code scanning a {@code catch} block can tell it apart from a bare
 * {@code IllegalStateException}, which out of a tick is a bug.</p>
 */
public final class SkeinRefusal extends IllegalStateException {
	public SkeinRefusal(String message) {
		super(message);
	}

	/**
	 * Whether a {@link SkeinRefusal} is in the cause chain.
	 *
	 * <p>A caller can rethrow with its own exception and keep the refusal as the cause, so the
	 * chain is walked.</p>
	 */
	public static boolean in(Throwable thrown) {
		// Bounded, so a cyclic cause chain cannot hang the check.
		for (int depth = 0; thrown != null && depth < 32; ++depth, thrown = thrown.getCause()) {
			// Links past the 32nd are never inspected, so a refusal deeper than that reads as
			// absent.
			if (thrown instanceof SkeinRefusal) {
				return true;
			}
		}

		return false;
	}

	/** Logs, at debug, a refusal that cut a tick short. */
	public static void swallowed(Object asker, Throwable refusal) {
		// Only the message is logged, at debug, with no stack trace.
		Skein.LOGGER.debug("Skein: cut the tick of {} short: {}", asker, refusal.getMessage());
	}
}
