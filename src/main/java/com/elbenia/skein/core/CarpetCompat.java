package com.elbenia.skein.core;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

/**
 * Bridges to fabric-carpet's settings. Carpet is an optional dependency, discovered at runtime and
 * read by name: without it, its settings read as off.
 */
public final class CarpetCompat {

	private CarpetCompat() {}

	/** Whether a handler, by its name, is Carpet's {@code explosionNoBlockDamage} redirect. */
	public static boolean isBlockDamageRedirect(String handlerName) {
		// Matches the name alone or as the last $-separated segment.
		return handlerName.equals("noBlockCalcsWithNoBLockDamage")
			|| handlerName.endsWith("$noBlockCalcsWithNoBLockDamage");
	}

	/**
	 * Whether Carpet's {@code explosionNoBlockDamage} rule is on. The rule's field is looked up
	 * once; if Carpet is present but the field cannot be read, the rule counts as on.
	 */
	public static boolean explosionNoBlockDamage() {
		VarHandle handle = Rule.NO_BLOCK_DAMAGE;
		// The field is read on every call, so changes to the rule take effect at once.
		return (handle != null) ? (boolean) handle.get() : Rule.UNREADABLE;
	}

	/** The rule's lookup, done once on first use. */
	private static final class Rule {
		/** The rule's static field, or null if Carpet is absent or the field cannot be found. */
		static final VarHandle NO_BLOCK_DAMAGE = find();

		/** Whether Carpet is present but its rule could not be read. */
		static final boolean UNREADABLE = NO_BLOCK_DAMAGE == null && present();

		private static boolean present() {
			try {
				// Loaded without initialising, so this presence test does not run Carpet's static
				// initialiser.
				Class.forName("carpet.CarpetSettings", false, CarpetCompat.class.getClassLoader());
				return true;
			} catch (ClassNotFoundException exception) {
				return false;
			}
		}

		private static VarHandle find() {
			try {
				Class<?> settings = Class.forName("carpet.CarpetSettings", true, CarpetCompat.class.getClassLoader());
				return MethodHandles.publicLookup().findStaticVarHandle(settings, "explosionNoBlockDamage", boolean.class);
			} catch (ReflectiveOperationException | LinkageError unavailable) {
				return null;
			}
		}
	}

}
