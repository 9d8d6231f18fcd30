package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Per-thread copies of Alternate Current's wire handler.
 *
 * <p>Alternate Current keeps one wire handler per level. Parallel passes that change redstone wire
 * would share it, so each pool thread gets its own copy, built with the shared handler's config.
 */
public final class AlternateCurrentCompat {

	/** The per-thread handlers stored on a level. */
	public interface LevelAccess {
		/** The record for this level, or null if none was built. */
		Handlers skein$wireHandlers();
		void skein$setWireHandlers(Handlers handlers);
	}

	/** Exposes the vanilla storage source Alternate Current needs to build its handler. */
	public interface StorageAccess {
		LevelStorageSource.LevelStorageAccess skein$storageSource();
	}

	/** One handler per thread for a level, under the pool it was built for. The map is immutable
	 *  (copied before publish), so reading it is safe across threads. */
	public record Handlers(SkeinPool pool, Map<Thread, Object> byThread) {}

	/**
	 * Shared by both warnings in this class, so only the first failure of either kind is logged.
	 */
	private static volatile boolean warned;

	private AlternateCurrentCompat() {}

	/**
	 * Resolved once, on first use. A failure is kept in FAILURE instead of being thrown, and the
	 * fields after the failing step stay null. prepare checks FAILURE before it uses any of them.
	 */
	private static final class Reflect {
		static final Method GETTER;

		static final Constructor<?> CONSTRUCTOR;
		static final Method GET_CONFIG;
		static final Field CONFIG;
		static final Throwable FAILURE;

		static {
			Method getter = null;
			Constructor<?> constructor = null;
			Method getConfig = null;
			Field config = null;
			Throwable failure = null;
			try {
				getter = ServerLevel.class.getMethod("alternate_current$getWireHandler");
				Class<?> handler = getter.getReturnType();
				constructor = handler.getConstructor(ServerLevel.class, LevelStorageSource.LevelStorageAccess.class);
				getConfig = handler.getMethod("getConfig");
				config = handler.getDeclaredField("config");
				config.setAccessible(true);
			} catch (Throwable t) {
				failure = t;
			}
			GETTER = getter;
			CONSTRUCTOR = constructor;
			GET_CONFIG = getConfig;
			CONFIG = config;
			FAILURE = failure;
		}
	}

	public static void prepare(MinecraftServer server, ServerLevel[] levels) {
		SkeinPool pool = Skein.pool();
		// Only the first level's type is checked. The cast below assumes every level in the array
		// implements LevelAccess.
		if (pool == null || levels.length == 0 || !(levels[0] instanceof LevelAccess)) {
			return;
		}
		for (ServerLevel level : levels) {
			LevelAccess access = (LevelAccess) level;
			Handlers existing = access.skein$wireHandlers();
			// Handlers built under the current pool are kept. A different pool instance causes a
			// rebuild.
			if (existing != null && existing.pool() == pool) {
				continue;
			}
			if (Reflect.FAILURE != null) {
				warnOnce("Skein: Alternate Current's wire handler has a layout Skein does not recognise ({}); "
						+ "redstone wire changes made from parallel passes share one handler per level, as without this compatibility",
					Reflect.FAILURE);
				// An empty map under this pool marks the level as done, so it is not retried until
				// the pool changes. handlerFor then returns null for every thread.
				access.skein$setWireHandlers(new Handlers(pool, Map.of()));
				continue;
			}
			Map<Thread, Object> byThread = new HashMap<>();
			try {
				// The live handler is read only for its config; every copy is built from that config
				// and the server's storage source.
				Object shared = Reflect.GETTER.invoke(level);
				Object config = Reflect.GET_CONFIG.invoke(shared);
				LevelStorageSource.LevelStorageAccess storage = ((StorageAccess) server).skein$storageSource();
				// The calling thread gets a handler too, alongside every pool thread.
				byThread.put(Thread.currentThread(), copy(level, storage, config));
				for (Thread thread : pool.threads()) {
					byThread.put(thread, copy(level, storage, config));
				}
			} catch (Throwable t) {
				warnOnce("Skein: could not build per-thread Alternate Current wire handlers ({}); "
						+ "redstone wire changes made from parallel passes share one handler per level",
					t);
				// Cleared so that a partly built set is never published. All threads then get
				// null, as in the layout-failure case.
				byThread.clear();
			}
			// Published once fully built; readers only ever see the immutable map.
			access.skein$setWireHandlers(new Handlers(pool, Map.copyOf(byThread)));
		}
	}

	/**
	 * A fresh handler whose config field is set to the live handler's config object.
	 */
	private static Object copy(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, Object config)
	throws ReflectiveOperationException {
		Object handler = Reflect.CONSTRUCTOR.newInstance(level, storage);
		Reflect.CONFIG.set(handler, config);
		return handler;
	}

	/** The current thread's own handler for this level, or null if the level has no handlers or
	 *  none was built for this thread. */
	public static Object handlerFor(LevelAccess level) {
		Handlers handlers = level.skein$wireHandlers();
		// Any thread not in the map gets null. This includes a pool thread started after prepare
		// ran.
		return (handlers == null) ? null : handlers.byThread().get(Thread.currentThread());
	}

	private static void warnOnce(String message, Throwable t) {
		if (!warned) {
			warned = true;
			Skein.LOGGER.warn(message, t.toString());
		}
	}
}
