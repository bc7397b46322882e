package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A measure group whose facts decide whether a cell is empty, restricted to some of its measures
 * (null: any row of the measure group).
 */
public class S_NonEmptyBehaviorNode {
    private final OlapFactMeasureGroupBaseManager measureGroup;
    @Nullable
    private final List<OlapMeasureMember> measures;

    public S_NonEmptyBehaviorNode(OlapFactMeasureGroupBaseManager measureGroup) {
        this.measureGroup = measureGroup;
        // Without measures, any row of the group counts, and the rollup check covers every measure
        // of the group.
        this.measures = null;
    }

    public S_NonEmptyBehaviorNode(OlapFactMeasureGroupBaseManager measureGroup, List<OlapMeasureMember> measures) {
        this.measureGroup = measureGroup;
        // The list is kept as given, without a copy. An empty list differs from null: the rollup
        // check then looks at no measure at all.
        this.measures = measures;
    }

    public S_NonEmptyBehaviorNode(OlapFactMeasureGroupBaseManager measureGroup, OlapMeasureMember measure) {
        this(measureGroup, Collections.singletonList(measure));
    }

    public OlapFactMeasureGroupBaseManager getMeasureGroupRef() {
        return measureGroup;
    }

    @Nullable
    public List<OlapMeasureMember> getMeasures() {
        return measures;
    }

    /**
     * True when one of the measures (all of the group without measures) aggregates along a rollup
     * hierarchy, which the facts alone cannot answer; the first such measure is logged.
     */
    public boolean hasAggregationWithRollupHierarchy(@Nullable Logger logger, @Nullable String prefix) {
        // An empty list checks nothing and returns false. A null list checks all the measures of
        // the group.
        List<OlapMeasureMember> checked = measures != null ? measures : measureGroup.getMeasures();
        for (OlapMeasureMember measure : checked) {
            if (measure.getHierarchyAggregationType().isRollupHierarchyRequired()) {
                // The debug check keeps the message from being built when debug is off. A null
                // prefix is printed as empty.
                if (logger != null && logger.isDebugEnabled()) {
                    logger.debug((prefix != null ? prefix : "") + " measure [" + measure.getNameX() + "] aggregation ["
                            + measure.getHierarchyAggregationType() + "] requires a rollup hierarchy");
                }
                // The loop stops at the first match, so only that measure is logged.
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(measureGroup.getMeasureGroupName());
        // An empty list prints just the group name, the same as null.
        if (measures != null && !measures.isEmpty()) {
            sb.append("(");
            for (int ii = 0; ii < measures.size(); ii++) {
                if (ii > 0) {
                    sb.append(",");
                }
                sb.append(measures.get(ii).getNameX());
            }
            sb.append(")");
        }
        return sb.toString();
    }
}
