package rallemex.dorvefen.collection;

public class OlapIteratorTransform {
}
