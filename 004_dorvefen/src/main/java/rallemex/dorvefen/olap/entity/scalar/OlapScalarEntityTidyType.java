package rallemex.dorvefen.olap.entity.scalar;


public enum OlapScalarEntityTidyType {
}
