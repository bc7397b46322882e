package rallemex.dorvefen.olap.eval.execinstr.gf.context.impl;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * One level of the stack of tuples being evaluated: the current members seen by the expressions
 * come from the top-most frame holding a member of the asked hierarchy.
 */
public class GFTupleEvaluationFrame {
    @Nullable
    private final GFTupleEvaluationFrame previous;
    @Nullable
    private final OlapTuple tuple;

    /**
     * Both fields are final, so a chain of frames never changes once built and can be referenced
     * from several contexts.
     */
    public GFTupleEvaluationFrame(@Nullable GFTupleEvaluationFrame previous, @Nullable OlapTuple tuple) {
        this.previous = previous;
        this.tuple = tuple;
    }

    @Nullable
    public GFTupleEvaluationFrame getPrevious() {
        return previous;
    }

    /**
     * Null for the mini tuple frame pushed by a lambda call before any tuple of its set is known.
     */
    @Nullable
    public OlapTuple getTuple() {
        return tuple;
    }

    @Nullable
    public OlapMember lookupMember(OlapHierarchy hierarchy) {
        // Walks from the newest frame to the oldest, so an inner frame's member hides an outer
        // member of the same hierarchy; frames with a null tuple are skipped.
        for (GFTupleEvaluationFrame frame = this; frame != null; frame = frame.previous) {
            final OlapTuple frameTuple = frame.tuple;
            if (frameTuple != null) {
                final int pos = frameTuple.getMemberPos(hierarchy);
                if (pos >= 0)
                    return frameTuple.getMember(pos);
            }
        }
        // Null when no frame in the chain holds a member of this hierarchy.
        return null;
    }
}
