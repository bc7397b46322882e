package rallemex.common.cache;

import org.jetbrains.annotations.Nullable;

/**
 * A cache of resolved values, with a first level remembering the previous key looked up (the
 * consecutive lookups of a same key are frequent, e.g. sorted rows).
 */
public interface CdLRUCacheI<KEY, VALUE> {

    /**
     * Null both when the key is absent and when null was stored.
     */
    @Nullable
    VALUE get(KEY key);

    void put(KEY key, VALUE value);

    /**
     * The value of the previous key when it is the same key.
     */
    @Nullable
    VALUE getPrev(KEY key);

    /**
     * Only one key is remembered: each call replaces the previous pair.
     */
    void putPrev(KEY key, VALUE value);

    /**
     * Records a lookup that could not use the cache (null key).
     */
    void nil();

    /**
     * The processing is over: the cached values are released.
     */
    void onProcessingCompleted();

    /**
     * The kind of cache (for the statistics).
     */
    String getTypeInfo();
}
