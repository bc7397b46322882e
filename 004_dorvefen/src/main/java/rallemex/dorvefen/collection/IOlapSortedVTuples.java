package rallemex.dorvefen.collection;

public interface IOlapSortedVTuples {
}
