package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Aggregates the values as entities, with the entity aggregation rules of the aggregation type;
 * distinct count only needs the set of values.
 */
public final class OlapFactColumnGenericAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private static final OlapMember[] NO_MEMBERS = new OlapMember[0];

    @Nullable
    private final OlapMember measure;
    private final OlapAggregationType aggregationType;

    @Nullable
    private OlapScalarEntity aggregated;
    @Nullable
    private Set<Object> distincts;

    public OlapFactColumnGenericAggregator(@Nullable OlapMember measure, OlapAggregationType aggregationType) {
        this.measure = measure;
        this.aggregationType = aggregationType;
        // Only distinct count collects values. Every other type folds entities one by one, so a
        // null distincts tells the two modes apart.
        if (aggregationType == OlapAggregationType.DISTINCT_COUNT) {
            distincts = new HashSet<>();
        }
    }

    @Override
    public void aggregate(long value) {
        if (distincts != null) {
            // Boxed values keep their class in the set, so 1L and 1.0 count as two distinct
            // values.
            distincts.add(value);
        } else {
            aggregate(new OlapNumericEntity(value));
        }
    }

    @Override
    public void aggregate(double value) {
        if (distincts != null) {
            distincts.add(value);
        } else {
            aggregate(new OlapNumericEntity(value));
        }
    }

    @Override
    public void aggregateComparable(Comparable value) {
        if (distincts != null) {
            distincts.add(value);
        } else {
            // Without distinct count, comparables take the Aggregator default.
            super.aggregateComparable(value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void aggregate(OlapScalarEntity value) {
        if (distincts != null) {
            // Entities are compared through their asValue results, so equal values from different
            // entity objects count once.
            distincts.add(value.asValue());
        } else if (aggregated == null) {
            // The first entity seeds the result and later ones fold into it, with no members as
            // context.
            aggregated = value.asInitialValueFor(NO_MEMBERS, measure, aggregationType);
        } else {
            aggregated = aggregated.aggregate(NO_MEMBERS, measure, value, aggregationType);
        }
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (distincts != null) {
            // No value gives empty rather than 0. Otherwise the result is the number of distinct
            // values: 3, 3 and 5 give 2.
            return distincts.isEmpty() ? OlapEmptyEntity.INSTANCE : new OlapNumericEntity(distincts.size());
        }
        return aggregated != null ? aggregated : OlapEmptyEntity.INSTANCE;
    }
}
