package rallemex.dorvefen.collection;

public class OlapSortedVTuplesMT {
}
