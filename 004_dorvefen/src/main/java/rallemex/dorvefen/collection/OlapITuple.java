package rallemex.dorvefen.collection;

public class OlapITuple {
}
