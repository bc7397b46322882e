package rallemex.dorvefen.collection.olapiterator.cache;

public class OlapCachingIterator {
}
