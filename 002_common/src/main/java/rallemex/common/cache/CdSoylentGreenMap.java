package rallemex.common.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * A map whose entries expire: an entry older than the time to live is gone (removed when the map
 * is next used).
 */
public class CdSoylentGreenMap<K, V> {

    private final long timeToLiveMS;
    private final Map<K, Entry<V>> map = new ConcurrentHashMap<>();

    private record Entry<V>(V value, long createdMS) {
    }

    public CdSoylentGreenMap(final long timeToLiveMS) {
        this.timeToLiveMS = timeToLiveMS;
    }

    public static <K, V> CdSoylentGreenMap<K, V> createMinutes(final int minutes) {
        // Example: 5 minutes gives a time to live of 300000 ms.
        return new CdSoylentGreenMap<>(TimeUnit.MINUTES.toMillis(minutes));
    }

    public void put(final K key, final V value) {
        // Every call scans all entries, so each operation costs time proportional to the map size.
        purge();
        map.put(key, new Entry<>(value, System.currentTimeMillis()));
    }

    @Nullable
    public V get(final K key) {
        purge();
        final Entry<V> entry = map.get(key);
        return entry != null ? entry.value() : null;
    }

    @Nullable
    public V remove(final K key) {
        purge();
        final Entry<V> entry = map.remove(key);
        return entry != null ? entry.value() : null;
    }

    private void purge() {
        // An entry expires when older than the time to live, counted from its put. A get does not
        // refresh it.
        final long limit = System.currentTimeMillis() - timeToLiveMS;
        for (final Iterator<Entry<V>> it = map.values().iterator(); it.hasNext(); ) {
            // Strictly older: an entry exactly timeToLiveMS old is kept. ConcurrentHashMap
            // iterators allow removal while other threads use the map.
            if (it.next().createdMS() < limit) {
                it.remove();
            }
        }
    }
}
