/*
 * Describes the measure groups on which a value is non-empty, and optionally which measures within
 * them, as a list of nodes kept sorted by measure group name. Three shared instances with no nodes
 * stand for the special cases transparent, one and zero, each by overriding a single flag method
 * and toString. A general instance can be queried per measure group with getNode and tested for
 * rollup aggregation across its nodes. It can be rendered either as an MDX string result or as a
 * debug string.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class S_NonEmptyBehavior {
    /**
     * The three singletons share an empty node list; they differ only in which is-method returns
     * true.
     */
    private final static S_NonEmptyBehavior TRANSPARENT = new S_NonEmptyBehavior() {
        @Override
        public boolean isTransparent() {
            return true;
        }

        @Override
        public String toString() {
            return "(transparent)";
        }
    };

    private final static S_NonEmptyBehavior ONE = new S_NonEmptyBehavior() {
        @Override
        public boolean isOne() {
            return true;
        }

        @Override
        public String toString() {
            return "(one)";
        }
    };

    private final static S_NonEmptyBehavior ZERO = new S_NonEmptyBehavior() {
        @Override
        public boolean isZero() {
            return true;
        }

        @Override
        public String toString() {
            return "(zero)";
        }
    };

    /**
     * Sorted by measure group name at construction, which makes asMdxResult and toString
     * independent of the order the nodes were supplied in, for example when they come from a hash
     * map.
     */
    private final List<S_NonEmptyBehaviorNode> nodes;

    S_NonEmptyBehavior() {
        this(Collections.emptyList());
    }

    S_NonEmptyBehavior(final S_NonEmptyBehaviorNode node) {
        this(Arrays.asList(node));
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered and must allow reordering.
     */
    S_NonEmptyBehavior(final List<S_NonEmptyBehaviorNode> nodes) {
        this.nodes = nodes;
        this.nodes.sort((o1, o2) -> o1.getMeasureGroupRef().getMeasureGroupName().compareTo(o2.getMeasureGroupRef().getMeasureGroupName()));
    }

    public static S_NonEmptyBehavior transparent() {
        return TRANSPARENT;
    }

    public static S_NonEmptyBehavior one() {
        return ONE;
    }

    public static S_NonEmptyBehavior zero() {
        return ZERO;
    }

    public boolean isTransparent() {
        return false;
    }

    public boolean isOne() {
        return false;
    }

    public boolean isZero() {
        return false;
    }

    /**
     * Returns true as soon as any node reports it; the special instances have no nodes and so
     * always return false.
     */
    public boolean hasAggregationWithRollupHierarchy(@Nullable final Logger logger,
                                                     @Nullable final String prefix) {
        for (final S_NonEmptyBehaviorNode node : this.nodes) {
            if (node.hasAggregationWithRollupHierarchy(logger, prefix)) {
                return true;
            }
        }
        return false;
    }

    public List<S_NonEmptyBehaviorNode> getNodes() {
        return this.nodes;
    }

    /**
     * Matches the cluster reference of each node's measure group against the definition's
     * reference; a group without a node is an internal error rather than a null result.
     */
    public S_NonEmptyBehaviorNode getNode(final S_MeasureGroupDef measureGroupDef) {
        for (final S_NonEmptyBehaviorNode node: this.nodes) {
            final S_MeasureGroupRef ref = node.getMeasureGroupRef().getClusterRef();
            if (ref.equals(measureGroupDef.getRef())) {
                return node;
            }
        }
        throw new RuntimeException("internal error: missing measure group [" + measureGroupDef.getMeasureGroupName() + "]");
    }

    /**
     * Special instances render as fixed markers. Otherwise each node gives its group name,
     * followed by its measures in parentheses when it has any, with nodes separated by commas, for
     * example G1(M1,M2),G2.
     */
    public OlapStringEntity asMdxResult() {
        if (this.isTransparent()) {
            return new OlapStringEntity<>("$transparent$");
        }
        if (this.isOne()) {
            return new OlapStringEntity<>("$one$");
        }
        if (this.isZero()) {
            return new OlapStringEntity<>("$zero$");
        }
        final StringBuilder sb = new StringBuilder();
        for (final S_NonEmptyBehaviorNode nonEmptyBehavior : this.nodes) {
            if (!sb.isEmpty()) {
                sb.append(",");
            }
            final OlapFactMeasureGroupBaseManager measureGroupRef = nonEmptyBehavior.getMeasureGroupRef();
            sb.append(measureGroupRef.getMeasureGroupName());
            final List<OlapMeasureMember> measures = nonEmptyBehavior.getMeasures();
            if (measures != null && !measures.isEmpty()) {
                sb.append(asMdxResult(measures));
            }
        }
        return new OlapStringEntity<>(sb.toString());
    }

    private static String asMdxResult(final List<OlapMeasureMember> measures) {
        StringBuilder sb = new StringBuilder("(");
        for (int ii = 0; ii < measures.size(); ii++) {
            final OlapMeasureMember measure = measures.get(ii);
            if (ii > 0) {
                sb.append(",");
            }
            sb.append(measure.getNameX());
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int ii = 0; ii < this.nodes.size(); ii++) {
            final S_NonEmptyBehaviorNode nonEmptyBehavior = this.nodes.get(ii);
            // The builder already holds the opening parenthesis, so a length above one means a
            // previous node was written; two nodes A and B give (A,B).
            if (sb.length() > 1) {
                sb.append(",");
            }
            sb.append(nonEmptyBehavior);
        }
        sb.append(")");
        return sb.toString();
    }

}
