/*
 * Carries the state shared while computing non-empty behaviors for one statement: the statement
 * context, the union of the tuple dimensionalities in play, and a stack of calculated members
 * currently being expanded. The factory calls pushCalcMember before evaluating a calculated
 * member's formula and popCalcMember afterwards. The stack walk on each push reports a repeated
 * member as a cycle.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.common.utils.CdMutableBoolean;
import rallemex.dorvefen.collection.OlapStack;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class S_NonEmptyBehaviorFactoryContext {
    /**
     * Accessed only under its own lock, so a push and the walk that follows it happen as one step
     * with respect to a pop.
     */
    private final OlapStack<OlapCalculatedMember> walkedCalcMembers = new OlapStack<>();
    private final OlapTupleDimensionality         wholeDimensionality;
    private final OlapMdxStatementExecutionContext
                                                  sContext;

    /**
     * Starts from the crossjoin dimensionality and unions in each optional one that is not null,
     * so the result covers every dimensionality supplied.
     */
    public S_NonEmptyBehaviorFactoryContext(final OlapMdxStatementExecutionContext sContext,
                                            final OlapTupleDimensionality crossjoinDimensionality,
                                            @Nullable final S_TupleDimensionality subSelectDimensionality,
                                            @Nullable final OlapTupleDimensionality slicerDimensionality,
                                            @Nullable final OlapTupleDimensionality defaultsNonAllDimensionality) {
        this.sContext = sContext;
        OlapTupleDimensionality dim = crossjoinDimensionality;
        dim = (subSelectDimensionality != null) ? dim.union(subSelectDimensionality) : dim;
        dim = (slicerDimensionality != null) ? dim.union(slicerDimensionality) : dim;
        dim = (defaultsNonAllDimensionality != null) ? dim.union(defaultsNonAllDimensionality) : dim;
        this.wholeDimensionality = dim;
    }

    public OlapEngineRequestContext getRequestContext() {
        return this.sContext.getRequestContext();
    }

    public OlapMdxStatementExecutionContext getStatementContext() {
        // Only a select statement context can supply a setup copy; any other kind is an internal
        // error, thrown unchecked.
        if (this.sContext instanceof OlapSelectStatementExecutionContext) {
            return ((OlapSelectStatementExecutionContext) this.sContext).copyForNonEmptyBehaviorSetup();
        }
        else {
            throw new RuntimeException("internal error: unexpected statement context : " + this.sContext.getUsage());
        }
    }

    public boolean isAuto() {
        // Read from the request properties on each call; any mode other than AUTO, including
        // MANUAL, returns false.
        final OlapProperties props = this.sContext.getRequestProperties();
        final S_NonEmptyBehaviorSetupMode mode = props.getNonEmptyBehaviorSetupMode();
        return mode == S_NonEmptyBehaviorSetupMode.AUTO;
    }

    public OlapTupleDimensionality getWholeDimensionality() {
        return this.wholeDimensionality;
    }

    @Nullable
    public List<OlapCalculatedMember> pushCalcMember(OlapCalculatedMember member) {
        final CdMutableBoolean hasCycle = new CdMutableBoolean();
        final List<OlapCalculatedMember> cycle = new ArrayList<>();
        synchronized (this.walkedCalcMembers) {
            this.walkedCalcMembers.push(member);
            // Walks the stack, recording each frame; the callback returns false at the first frame
            // already recorded, adding it once more. Frames visited as A, B, A yield the list A,
            // B, A and a cycle; with no repeat the method returns null.
            this.walkedCalcMembers.process(frame -> {
                if (cycle.contains(frame)) {
                    cycle.add(frame);
                    hasCycle.value = true;
                    return false;
                }
                else {
                    cycle.add(frame);
                    return true;
                }
            });
        }
        if (hasCycle.value) {
            return cycle;
        }
        return null;
    }

    public void popCalcMember() {
        synchronized (this.walkedCalcMembers) {
            this.walkedCalcMembers.pop();
        }
    }
}
