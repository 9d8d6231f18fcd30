// Stand-in for Create's com.simibubi.create.foundation.utility.TickBasedCache: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.foundation.utility;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/** A cache whose entries expire a fixed number of ticks after they were written. */
public class TickBasedCache<K, V> {
    /** The one tick clock every cache reads; advanced by {@link #tick()}. */
    private static final AtomicLong TICKS = new AtomicLong();

    private record Entry<V>(V value, long expires) {
    }

    private final int ticksToLive;
    private final Map<K, Entry<V>> entries = new HashMap<>();

    public TickBasedCache(int ticksToLive) {
        this.ticksToLive = ticksToLive;
    }

    /** Advances the clock by one tick. */
    public static void tick() {
        TICKS.incrementAndGet();
    }

    private boolean live(Entry<V> entry) {
        return entry != null && entry.expires() > TICKS.get();
    }

    public V getIfPresent(Object key) {
        Entry<V> entry = entries.get(key);
        return live(entry) ? entry.value() : null;
    }

    /** The cached value, or the loader's, which is then cached. */
    public V get(K key, Callable<? extends V> loader) throws ExecutionException {
        Entry<V> entry = entries.get(key);
        if (live(entry)) {
            return entry.value();
        }
        V value;
        try {
            value = loader.call();
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
        put(key, value);
        return value;
    }

    public ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
        ImmutableMap.Builder<K, V> found = ImmutableMap.builder();
        for (Object key : keys) {
            Entry<V> entry = entries.get(key);
            if (live(entry)) {
                @SuppressWarnings("unchecked") K typed = (K) key;
                found.put(typed, entry.value());
            }
        }
        return found.buildKeepingLast();
    }

    public void put(K key, V value) {
        entries.put(key, new Entry<>(value, TICKS.get() + ticksToLive));
    }

    public void putAll(Map<? extends K, ? extends V> values) {
        values.forEach(this::put);
    }

    public void invalidate(Object key) {
        entries.remove(key);
    }

    public void invalidateAll(Iterable<?> keys) {
        for (Object key : keys) {
            entries.remove(key);
        }
    }

    public void invalidateAll() {
        entries.clear();
    }

    /** Drops the expired entries. */
    public void cleanUp() {
        for (Iterator<Entry<V>> it = entries.values().iterator(); it.hasNext(); ) {
            if (!live(it.next())) {
                it.remove();
            }
        }
    }
}
