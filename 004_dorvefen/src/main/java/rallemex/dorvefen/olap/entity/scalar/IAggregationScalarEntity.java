package rallemex.dorvefen.olap.entity.scalar;

/**
 * An accumulator of an aggregation (MIN/MAX, COUNT, DISTINCT COUNT, AVERAGE): it is updated in
 * place while the facts are aggregated, unless constant.
 */
public interface IAggregationScalarEntity {
}
