package rallemex.dorvefen.olap.eval.filter.dimension;

import rallemex.dorvefen.collection.IOlapIteratorFilter;
import rallemex.dorvefen.collection.OlapAbstractIteratorFilter;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;

import org.jetbrains.annotations.Nullable;

/**
 * Which members are visible (permissions, perspective, sub-select); a tuple is visible when all
 * its members are.
 */
public interface OlapMemberFilter extends OlapTupleFilter {
    String getName();

    boolean isAccepting(OlapMember member);

    /**
     * False when no member of the level can be visible.
     */
    default boolean isAccepting(OlapLevel level) {
        // Default: no level is excluded, so callers must still test each member.
        return true;
    }

    /**
     * A member property of the level is visible when the level is.
     */
    default boolean isAccepting(OlapUserDefinedMemberProperty property, OlapLevel level) {
        return isAccepting(level);
    }

    /**
     * True when every member of the hierarchy is visible.
     */
    default boolean isNotFiltering(OlapHierarchy hierarchy) {
        // Default false: callers cannot skip testing the members of any hierarchy.
        return false;
    }

    /**
     * The default member this filter sets for the hierarchy, null when it keeps the hierarchy's.
     */
    @Nullable
    default OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
        return null;
    }

    @Override
    default boolean isAccepting(IOlapTuple tuple) {
        // A tuple with no member is accepted. The first hidden member rejects the tuple.
        for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
            if (!isAccepting(tuple.getMember(ii))) {
                return false;
            }
        }
        return true;
    }

    default IOlapIteratorFilter<OlapMember> asOlapMemberIteratorFilter() {
        final OlapMemberFilter filter = this;
        return new OlapAbstractIteratorFilter<OlapMember>() {
            @Override
            public boolean accept(OlapMember member) {
                return filter.isAccepting(member);
            }

            @Override
            public IOlapIteratorFilter<OlapMember> newInstance() {
                // The same instance is returned instead of a copy, since it keeps no state between
                // calls.
                return this;
            }
        };
    }
}
