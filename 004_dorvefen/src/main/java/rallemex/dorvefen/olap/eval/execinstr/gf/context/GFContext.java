package rallemex.dorvefen.olap.eval.execinstr.gf.context;

/**
 * Evaluation state of one GF tree evaluation: the evaluation context it runs for, the stack of
 * tuples being evaluated (current members), the current instruction (error location) and the
 * instruction listening state. Not thread safe: parallel lambda processing works on forks.
 */
public class GFContext implements IOlapPrepareContext {
    protected final OlapEvaluationContext evalContext;
    protected final OlapMdxStatementExecutionContext sContext;

    @Nullable
    private OlapPreparedInstr currentInstr;
    @Nullable
    private GFTupleEvaluationFrame frame;

    private boolean instrExecListening;

    /**
     * AS named sets ([set] AS name) declared while evaluating; visible until reset to a mark.
     */
    private final List<GFAsNamedSetNode> asNamedSets = new ArrayList<>();

    @Nullable
    private List<OlapCellPropertyValue> calcMemberCellPropertyValues;

    private final Deque<GFFactsEvalTuple> drillthroughTuples = new ArrayDeque<>();

    public GFContext(OlapEvaluationContext evalContext) {
        this.evalContext = evalContext;
        this.sContext = evalContext.getStatementExecutionContext();
        this.instrExecListening = sContext.getInstrExecListener() != null;
    }

    public OlapEvaluationContext getEvalContext() {
        return evalContext;
    }

    @Override
    public OlapMdxStatementExecutionContext getStatementExecutionContext() {
        return sContext;
    }

    public IOlapPrepareContext getPrepareContext() {
        return this;
    }

    public OlapProperties getRequestProperties() {
        return sContext.getRequestProperties();
    }

    @Override
    public OlapSchema getSchema() {
        return sContext.getSchema();
    }

    public OlapCube getCube() {
        return evalContext.getCube();
    }

    public OlapEngineSessionContext getSessionContext() {
        return sContext.getSessionContext();
    }

    // ---- error context ------------------------------------------------------------------------

    @Override
    public Locale getLocale() {
        return sContext.getLocale();
    }

    @Override
    public OlapNameContext getNameContext() {
        return sContext.getNameContext();
    }

    @Nullable
    @Override
    public OlapInstrLocationRange getErrorLocation() {
        return currentInstr != null ? currentInstr.getLocationRange() : null;
    }

    @Override
    public boolean isDimensionalityCheck() {
        return evalContext.isDimensionalityCheck();
    }

    @Override
    public IOlapEvaluationExceptionContext snapshotForError() {
        return IOlapEvaluationExceptionContext.snapshotForError(this);
    }

    // ---- prepare context ------------------------------------------------------------------------

    @Override
    public IOlapDimensionsPermission getDimensionsPermissions() {
        return evalContext.getDimensionsPermissions();
    }

    @Nullable
    @Override
    public OlapMemberFilter getMemberFilter() {
        return evalContext.getMemberFilter();
    }

    @Nullable
    public OlapTupleFilter getTupleFilter() {
        return evalContext.getTupleFilter();
    }

    @Override
    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return sContext.getTupleDimensionalityCache();
    }

    @Override
    public boolean isConstrained() {
        return false;
    }

    @Override
    public Object onConstrainedViolation() {
        throw new OlapEvaluationException(this, OlapErrorCode.CONSTRAINED_VIOLATED);
    }

    /**
     * The member of the hierarchy in the tuples being evaluated, else its default member for this
     * evaluation (e.g. from the slicer).
     */
    @Nullable
    @Override
    public OlapMember getNullableCurrentMember(OlapHierarchy hierarchy) {
        if (frame != null) {
            final OlapMember member = frame.lookupMember(hierarchy);
            if (member != null)
                return member;
        }
        return evalContext.getNullableDefaultMember(hierarchy);
    }

    // ---- tuples being evaluated -----------------------------------------------------------------

    public GFTupleEvaluationFrame pushEvaluatedTuple(OlapTuple tuple) {
        final GFTupleEvaluationFrame prev = frame;
        frame = new GFTupleEvaluationFrame(prev, tuple);
        return prev;
    }

    public void popEvaluatedTuple(@Nullable GFTupleEvaluationFrame prev) {
        frame = prev;
    }

    /**
     * A lambda call has no evaluated tuple yet: a frame without tuple stands for it until the
     * tuples of the set are pushed.
     */
    public GFTupleEvaluationFrame pushMiniTupleAsEvaluatedTuple() {
        final GFTupleEvaluationFrame prev = frame;
        frame = new GFTupleEvaluationFrame(prev, null);
        return prev;
    }

    public void popMiniTupleAsEvaluatedTuple(@Nullable GFTupleEvaluationFrame prev) {
        frame = prev;
    }

    @Nullable
    public GFTupleEvaluationFrame getEvaluationFrame() {
        return frame;
    }

    // ---- instructions & listener ----------------------------------------------------------------

    @Nullable
    public OlapPreparedInstr pushCurrentInstruction(OlapPreparedInstr instr) {
        final OlapPreparedInstr prev = currentInstr;
        currentInstr = instr;
        return prev;
    }

    public void popCurrentInstruction(@Nullable OlapPreparedInstr prev) {
        currentInstr = prev;
    }

    @Nullable
    public OlapInstrExecListener getInstrExecListener() {
        return sContext.getInstrExecListener();
    }

    public boolean hasInstrExecListener() {
        return getInstrExecListener() != null;
    }

    public boolean isInstrExecListening() {
        return instrExecListening;
    }

    public void setInstrExecListening(boolean instrExecListening) {
        this.instrExecListening = instrExecListening && hasInstrExecListener();
    }

    public void stopInstrExecListening() {
        this.instrExecListening = false;
    }

    // ---- AS named sets --------------------------------------------------------------------------

    public Object markAsNamedSet_() {
        return asNamedSets.size();
    }

    public void resetAsNamedSetToMark_(Object mark) {
        final int size = (Integer) mark;
        while (asNamedSets.size() > size)
            asNamedSets.removeLast();
    }

    public void addAsNamedSet(GFAsNamedSetNode node) {
        asNamedSets.add(node);
    }

    // ---- cells ----------------------------------------------------------------------------------

    public boolean isCellEvaluation() {
        return false;
    }

    @Nullable
    public List<OlapCellPropertyValue> getCalcMemberCellPropertyValues() {
        return calcMemberCellPropertyValues;
    }

    public void setCalcMemberCellPropertyValues(@Nullable List<OlapCellPropertyValue> properties) {
        this.calcMemberCellPropertyValues = properties;
    }

    // ---- facts ----------------------------------------------------------------------------------

    @Nullable
    public List<S_RequestSubCubeRef> getFactsSubCubes() {
        return evalContext.getFactsSubCubes();
    }

    public boolean isStatsFrozen() {
        return sContext.isStatsFrozen();
    }

    public boolean isDrillthroughActive() {
        return sContext.isDrillthroughActive();
    }

    @Nullable
    public GFFactsEvalTuple drillthroughContext() {
        return drillthroughTuples.peek();
    }

    public void pushCurrentTupleForDrillthrough(GFFactsEvalTuple tuple) {
        drillthroughTuples.push(tuple);
    }

    public void popCurrentTupleForDrillthrough() {
        drillthroughTuples.pop();
    }

    // ---- execution ------------------------------------------------------------------------------

    public void assertNotCancelling(String message) {
        sContext.assertNotCancelling(message);
    }

    public boolean isLambdaParallelProcessingEnabled(GFTupleEvaluator evaluator) {
        return sContext.isLambdaParallelProcessingOk() && evaluator.isAcceptingParallelLambdaProcessing();
    }

    /**
     * A context of the same kind over a fork of the evaluation context, with the current tuples
     * and named sets copied, for one thread of a parallel lambda.
     */
    public GFContext forkForParallelLambdaProcessing() {
        final GFContext fork = evalContext.forkForParallelLambdaProcessing().createGFContext();
        fork.frame = frame;
        fork.currentInstr = currentInstr;
        fork.asNamedSets.addAll(asNamedSets);
        fork.instrExecListening = false;
        return fork;
    }
}
