package rallemex.dorvefen.collection;

public class OlapVTuple {
}
