package rallemex.dorvefen.collection;

public class OlapIterable {
}
