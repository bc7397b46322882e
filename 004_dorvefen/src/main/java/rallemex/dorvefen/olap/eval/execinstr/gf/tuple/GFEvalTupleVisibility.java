package rallemex.dorvefen.olap.eval.execinstr.gf.tuple;

/**
 * What a tuple evaluation may see of the statement: nothing (STATIC), the slicer only
 * (DYNAMIC_SLICER) or the slicer and the sub-select (DYNAMIC).
 */
public enum GFEvalTupleVisibility {
    /**
     * STATIC evaluations are the only ones GFStaticTupleEvaluator keeps across statements.
     */
    STATIC,
    DYNAMIC_SLICER,
    DYNAMIC
}
