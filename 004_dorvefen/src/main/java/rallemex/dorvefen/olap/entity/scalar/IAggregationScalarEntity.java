package rallemex.dorvefen.olap.entity.scalar;


public interface IAggregationScalarEntity {
}
