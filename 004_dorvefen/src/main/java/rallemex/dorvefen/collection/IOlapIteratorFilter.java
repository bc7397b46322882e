package rallemex.dorvefen.collection;

public interface IOlapIteratorFilter {
}
