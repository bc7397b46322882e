package rallemex.dorvefen.olap.entity;


public abstract class OlapScalarEntityFactory {
}
