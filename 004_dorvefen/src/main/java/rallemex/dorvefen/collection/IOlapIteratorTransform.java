package rallemex.dorvefen.collection;

public interface IOlapIteratorTransform {
}
