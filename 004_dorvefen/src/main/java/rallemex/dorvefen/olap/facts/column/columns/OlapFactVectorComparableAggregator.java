package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapListScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps every value, in arrival order, duplicates included.
 */
public final class OlapFactVectorComparableAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private final List<Comparable> values = new ArrayList<>();

    @Override
    public void aggregate(long value) {
        // Longs and doubles stay boxed and only become entities in asScalarEntity.
        values.add(value);
    }

    @Override
    public void aggregate(double value) {
        values.add(value);
    }

    @Override
    public void aggregateComparable(Comparable value) {
        values.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (values.isEmpty()) {
            return OlapEmptyEntity.INSTANCE;
        }
        // Nothing aggregated gives empty. Otherwise there is one entity per value, duplicates
        // kept.
        return toList(values);
    }

    /**
     * Each value is converted as a Java object, whatever the column's own type.
     */
    static OlapScalarEntity toList(Collection<Comparable> values) {
        List<OlapScalarEntity<?>> entities = new ArrayList<>(values.size());
        for (Comparable value : values) {
            entities.add(OlapBuilderInputType.JAVA_OBJECT.toScalarEntity(value));
        }
        return new OlapListScalarEntity(entities);
    }
}
