package rallemex.dorvefen.collection.olapiterator.fastcj;

public class CjFastTwoAutoBaseBuilder {
}
