/*
 * Tracks the smallest double seen. min starts at positive infinity so that the first value always
 * replaces it.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnMinAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private double min = Double.POSITIVE_INFINITY;

    /**
     * This flag separates "no input", which reports the empty entity, from input whose minimum
     * really is infinity.
     */
    private boolean hit = false;

    @Override
    public void aggregate(double value) {
        // Math.min returns NaN if either argument is NaN, so a single NaN input makes the result
        // NaN.
        min = Math.min(min, value);
        hit = true;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return hit ? new OlapNumericEntity(min) : OlapEmptyEntity.INSTANCE;
    }
}
