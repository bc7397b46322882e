package rallemex.common.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Creates the caches: LRU ones (bounded, the least recently used entry evicted) and plain ones
 * (sized for a known number of values, nothing evicted).
 */
public abstract class CdLRUCacheHelper {

    /**
     * An LRU cache without statistics; the name reads e.g. "LRU(100)".
     */
    public static <KEY, VALUE> CdLRUCacheI<KEY, VALUE> create(final int maxSize) {
        return new Cache<>("LRU(" + maxSize + ")", maxSize, 16, null);
    }

    /**
     * withLT only changes the type name (e.g. "LRU(100)-LT"); the caching is the same.
     */
    public static <KEY, VALUE> CdLRUCacheI<KEY, VALUE> create(final boolean withLT, final int maxSize, final CdLRUCacheStats stats) {
        return new Cache<>("LRU(" + maxSize + ")" + (withLT ? "-LT" : ""), maxSize, 16, stats);
    }

    /**
     * For at most maxUniqueMemberIndex + 1 values: no eviction.
     */
    public static <KEY, VALUE> CdLRUCacheI<KEY, VALUE> createWithoutLRU(final boolean withLT, final int maxSize, final int maxUniqueMemberIndex,
                                                                       final CdLRUCacheStats stats) {
        // Expected entries are capped by maxSize and never negative. Example: maxSize 1000,
        // maxUniqueMemberIndex 49 gives 50.
        final int expected = Math.max(0, Math.min(maxSize, maxUniqueMemberIndex + 1));
        // A maxSize of -1 is what picks the plain HashMap in newMap, so nothing is ever evicted.
        return new Cache<>("MAP(" + expected + ")" + (withLT ? "-LT" : ""), -1, expected, stats);
    }

    /**
     * Not synchronized; only the statistics counters are atomic.
     */
    private static class Cache<KEY, VALUE> implements CdLRUCacheI<KEY, VALUE> {
        private final String typeInfo;
        private final int maxSize;
        private final int initialCapacity;
        @Nullable
        private final CdLRUCacheStats stats;

        /**
         * Not final: onProcessingCompleted swaps in a new map.
         */
        private Map<KEY, VALUE> map;
        @Nullable
        private KEY prevKey;
        @Nullable
        private VALUE prevValue;

        Cache(final String typeInfo, final int maxSize, final int initialCapacity, @Nullable final CdLRUCacheStats stats) {
            this.typeInfo = typeInfo;
            this.maxSize = maxSize;
            this.initialCapacity = initialCapacity;
            this.stats = stats;
            this.map = newMap();
        }

        private Map<KEY, VALUE> newMap() {
            if (maxSize < 0) {
                // Sized so the expected entries fit under the 0.75 load factor without rehashing.
                // Example: 50 entries give max(16, 66 + 1) = 67.
                return new HashMap<>(Math.max(16, (int) (initialCapacity / 0.75f) + 1));
            }
            // Access order (true): a get moves the entry to the end, so the eldest is the least
            // recently used one.
            return new LinkedHashMap<KEY, VALUE>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<KEY, VALUE> eldest) {
                    // Checked after each put. The map never holds more than maxSize entries; with
                    // maxSize 0 every new entry is dropped at once.
                    final boolean evict = size() > maxSize;
                    if (evict && stats != null) {
                        stats.evictions.incrementAndGet();
                    }
                    return evict;
                }
            };
        }

        @Override
        @Nullable
        public VALUE get(final KEY key) {
            // A stored null value cannot be told from an absent key, so it counts as a miss.
            final VALUE value = map.get(key);
            if (stats != null) {
                (value != null ? stats.hits : stats.misses).incrementAndGet();
            }
            return value;
        }

        @Override
        public void put(final KEY key, final VALUE value) {
            map.put(key, value);
            if (stats != null) {
                // Records the largest size reached, not the current one.
                stats.maxSize.accumulateAndGet(map.size(), Math::max);
            }
        }

        @Override
        @Nullable
        public VALUE getPrev(final KEY key) {
            // A null prevValue never hits, so putPrev with a null value has no effect on lookups.
            // Keys are compared with equals, nulls included.
            if (prevValue != null && Objects.equals(prevKey, key)) {
                if (stats != null) {
                    stats.prevHits.incrementAndGet();
                }
                return prevValue;
            }
            return null;
        }

        @Override
        public void putPrev(final KEY key, final VALUE value) {
            prevKey = key;
            prevValue = value;
        }

        @Override
        public void nil() {
            if (stats != null) {
                stats.nils.incrementAndGet();
            }
        }

        @Override
        public void onProcessingCompleted() {
            // A new map rather than clear(), so the old table's memory is released too. The
            // statistics are kept.
            map = newMap();
            prevKey = null;
            prevValue = null;
        }

        @Override
        public String getTypeInfo() {
            return typeInfo;
        }
    }
}
