package rallemex.dorvefen.olap.eval.cache.result.store;

/**
 * Told when a stored result is removed (deleted or evicted).
 */
public interface IOlapResultStoreListener {
    /**
     * One method covers both deletion and eviction; the cause is not passed.
     */
    void onReferenceRemoved(OlapResultStoreReference reference);
}
