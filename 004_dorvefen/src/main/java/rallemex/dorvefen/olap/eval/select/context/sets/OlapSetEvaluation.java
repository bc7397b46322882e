package rallemex.dorvefen.olap.eval.select.context.sets;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.eval.set.OlapSetInfo;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * The result of the evaluation of a named set declaration: the set, or the error it gave.
 */
public class OlapSetEvaluation {
    private final OlapSetDeclaration declaration;
    @Nullable
    private final OlapTupleSet<? extends OlapTuple> set;
    @Nullable
    private final RuntimeException error;

    /**
     * getSet checks the error first, so when both are given, the error wins.
     */
    public OlapSetEvaluation(OlapSetDeclaration declaration, @Nullable OlapTupleSet<? extends OlapTuple> set, @Nullable RuntimeException error) {
        this.declaration = declaration;
        this.set = set;
        this.error = error;
    }

    /**
     * The evaluated set; the evaluation error is thrown again when it failed.
     */
    public OlapTupleSet<? extends OlapTuple> getSet() {
        // The same exception instance is rethrown on every call, so each user of the set sees the
        // original failure.
        if (error != null)
            throw error;
        return set;
    }

    @Nullable
    public OlapSetInfo getInfo() {
        // A failed evaluation has no info; the size estimate is recomputed from the set on each
        // call.
        if (set == null)
            return null;
        return new OlapSetInfo(declaration.getSetName(), set.getTupleDimensionality(), set.fastEstimatedSize());
    }
}
