package rallemex.dorvefen.collection.olapiterator;

public class OlapEmptyIterator {
}
