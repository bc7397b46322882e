package rallemex.dorvefen.collection;

public class OlapStack {
}
