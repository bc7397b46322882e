package rallemex.dorvefen.collection;

public class OlapDistinctIterableTupleSet {
}
