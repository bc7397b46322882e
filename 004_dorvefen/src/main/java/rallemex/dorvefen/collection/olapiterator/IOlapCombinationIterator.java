package rallemex.dorvefen.collection.olapiterator;

public interface IOlapCombinationIterator {
}
