package rallemex.dorvefen.olap.eval.select.context;

/**
 * What the preparation of instructions and the conversions of entities (to member, tuple, set) need
 * to know about the evaluation in progress.
 */
public interface IOlapPrepareContext extends IOlapEvaluationExceptionContext {
    OlapMdxStatementExecutionContext getStatementExecutionContext();

    OlapSchema getSchema();

    IOlapDimensionsPermission getDimensionsPermissions();

    @Nullable
    OlapMemberFilter getMemberFilter();

    OlapTupleDimensionalityCache getTupleDimensionalityCache();

    /**
     * True while evaluating a STRTOxxx(..., CONSTRAINED) expression: only plain member names are
     * then allowed.
     */
    boolean isConstrained();

    Object onConstrainedViolation();

    @Nullable
    OlapMember getNullableCurrentMember(OlapHierarchy hierarchy);
}
