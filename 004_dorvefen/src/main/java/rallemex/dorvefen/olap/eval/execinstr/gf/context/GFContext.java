package rallemex.dorvefen.olap.eval.execinstr.gf.context;
import java.util.HashMap;
import rallemex.dorvefen.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.dorvefen.cluster.node.context.N_CellDrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_RegularAggrContext;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import java.util.Locale;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFAsNamedSetNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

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
    private final List<Map.Entry<GFAsNamedSetNode, OlapTupleSet<? extends OlapTuple>>> asNamedSets = new ArrayList<>();

    private final Map<String, OlapAsNamedSetPreparedInstr> preparedAsNamedSets = new HashMap<>();

    @Nullable
    private List<OlapCellPropertyValue> calcMemberCellPropertyValues;

    private final Deque<GFFactsEvalTuple> drillthroughTuples = new ArrayDeque<>();

    /**
     * The arguments of the declared function whose body is being evaluated.
     */
    @Nullable
    private OlapEntity[] declaredFunctionArguments;

    public GFContext(OlapEvaluationContext evalContext) {
        this.evalContext = evalContext;
        this.sContext = evalContext.getStatementExecutionContext();
        // Listening starts on exactly when the statement has a listener.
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

    /**
     * Static evaluations share the evaluator (and cached values) of the schema; the others use the
     * one of the statement.
     */
    public GFTupleEvaluator getTupleEvaluator() {
        // A static evaluation gets the evaluator of the cache manager for these schema permissions
        // and schema, so its cached values outlive this statement.
        if (evalContext.isStatic())
            return sContext.getCacheManager().getOrCreateStaticTupleEvaluator(evalContext.getSchemaPermissions(), getSchema());
        return sContext.getTupleEvaluator();
    }

    // error context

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
        // This is the location of the innermost instruction pushed, or null outside any
        // instruction.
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

    // prepare context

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
        // A GF context is never constrained.
        return false;
    }

    @Override
    public Object onConstrainedViolation() {
        // Always throws; the Object return type is never produced here.
        throw new OlapEvaluationException(this, OlapErrorCode.CONSTRAINED_VIOLATED);
    }

    /**
     * The member of the hierarchy in the tuples being evaluated, else its default member for this
     * evaluation (e.g. from the slicer).
     */
    @Nullable
    @Override
    public OlapMember getNullableCurrentMember(OlapHierarchy hierarchy) {
        // The frames come first; without a frame, or when none holds the hierarchy, the
        // evaluation's default member is used.
        if (frame != null) {
            final OlapMember member = frame.lookupMember(hierarchy);
            if (member != null)
                return member;
        }
        return evalContext.getNullableDefaultMember(hierarchy);
    }

    /**
     * The "set AS name" prepared so far are known by their name to the identifiers prepared after.
     */
    public void declareAsNamedSet(OlapAsNamedSetPreparedInstr asNamedSet) {
        // Names are keyed in lower case, and lookups lower-case them too, so matching ignores
        // case. A later declaration with the same name replaces the earlier one.
        preparedAsNamedSets.put(asNamedSet.getName().toLowerCase(), asNamedSet);
    }

    @Override
    public OlapEntity lookupEntity(OlapIdentifierInstr instr) {
        final OlapEntityIdentifier id = instr.getId();
        // Only a single regular name can denote an AS named set or a given entity; other
        // identifiers go straight to the MDX lookup.
        final String name = id.asSingleRegularName();
        if (name != null) {
            // Lookup order: prepared AS named sets shadow the given current entities, which shadow
            // the given sets, which shadow the cube entities.
            final OlapAsNamedSetPreparedInstr asNamedSet = preparedAsNamedSets.get(name.toLowerCase());
            if (asNamedSet != null)
                return asNamedSet.asEntityForLookup();
            // the entities and sets given by name to the expression (e.g. $current of an authorization)
            final OlapEntity current = evalContext.lookupCurrent(name);
            if (current != null)
                return current;
            final OlapTupleSet givenSet = evalContext.lookupAsNamedSet(name);
            if (givenSet != null)
                return givenSet;
        }
        final OlapNonScalarEntity entity = evalContext.lookupEntityByMdxIdentifier(id);
        // A dynamic category member is returned only after its usage is asserted.
        if (entity instanceof OlapMember member && member.isDynamicCategory())
            evalContext.assertDynamicCategoryUsage(id, entity);
        return entity;
    }

    // tuples being evaluated

    public GFTupleEvaluationFrame pushEvaluatedTuple(OlapTuple tuple) {
        // The previous frame is returned and must be passed back to the matching pop, normally in
        // a finally. Each push creates a new frame linked to the previous one, so the old chain is
        // never modified.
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
        // This frame has a null tuple.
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

    // instructions & listener

    @Nullable
    public OlapPreparedInstr pushCurrentInstruction(OlapPreparedInstr instr) {
        // Same pairing rule as the frames: the returned value must be handed back to
        // popCurrentInstruction.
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
        // Asking for listening without a listener leaves it off.
        this.instrExecListening = instrExecListening && hasInstrExecListener();
    }

    public void stopInstrExecListening() {
        this.instrExecListening = false;
    }

    // AS named sets

    public Object markAsNamedSet_() {
        // The mark is the current list size. For example, with a mark of 2 and three sets added
        // (size 5), a reset removes the last three.
        return asNamedSets.size();
    }

    public void resetAsNamedSetToMark_(Object mark) {
        final int size = (Integer) mark;
        while (asNamedSets.size() > size)
            asNamedSets.removeLast();
    }

    public void addAsNamedSet(GFAsNamedSetNode node, OlapTupleSet<? extends OlapTuple> set) {
        asNamedSets.add(Map.entry(node, set));
    }

    @Nullable
    public OlapTupleSet<? extends OlapTuple> lookupAsNamedSet(GFAsNamedSetNode node) {
        // The search runs from the end, so the latest binding wins when the same node was added
        // more than once.
        for (int ii = asNamedSets.size() - 1; ii >= 0; ii--) {
            if (asNamedSets.get(ii).getKey() == node)
                return asNamedSets.get(ii).getValue();
        }
        return null;
    }

    // declared functions

    @Nullable
    public OlapEntity[] pushDeclaredFunctionArguments(@Nullable OlapEntity[] arguments) {
        // Same pairing rule as the frames; null stands for no declared function.
        final OlapEntity[] prev = declaredFunctionArguments;
        declaredFunctionArguments = arguments;
        return prev;
    }

    public void popDeclaredFunctionArguments(@Nullable OlapEntity[] prev) {
        declaredFunctionArguments = prev;
    }

    public OlapEntity lookupDeclaredFunctionArgument(int index) {
        // Asking outside a declared function body, or past its argument count, is an internal
        // error.
        if (declaredFunctionArguments == null || index >= declaredFunctionArguments.length)
            throw new CdProgrammingException("internal error: missing declared function argument [" + index + "]");
        return declaredFunctionArguments[index];
    }

    // cells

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

    // facts

    @Nullable
    public List<S_RequestSubCubeRef> getFactsSubCubes() {
        return evalContext.getFactsSubCubes();
    }

    public boolean isStatsFrozen() {
        return sContext.isStatsFrozen();
    }

    /**
     * DRILLTHROUGH: only the evaluation of the cells reports its fact rows.
     */
    public boolean isDrillthroughActive() {
        // Only cell contexts override isCellEvaluation, so other evaluations never collect fact
        // rows.
        return isCellEvaluation() && sContext.isDrillthroughActive();
    }

    /**
     * Without DRILLTHROUGH, the one that only aggregates the fact rows.
     */
    public N_DrillthroughContext drillthroughContext() {
        if (!isDrillthroughActive())
            return N_RegularAggrContext.INSTANCE;
        // Each call gets a new context bound to the statement's collector and to this context.
        return new N_CellDrillthroughContext(sContext.getDrillthroughCollector(), this);
    }

    public void pushCurrentTupleForDrillthrough(GFFactsEvalTuple tuple) {
        // The pushes and pops must pair, because a pop on an empty deque throws.
        drillthroughTuples.push(tuple);
    }

    public void popCurrentTupleForDrillthrough() {
        drillthroughTuples.pop();
    }

    // native (Java) functions

    public boolean isJavaMdxNativesActivated() {
        return sContext.getRequestContext().isJavaMdxNativesActivated();
    }

    public ClassLoader getNativeFunctionsClassLoader() {
        return getSchema().getNativeFunctionsCL();
    }

    // non empty behavior

    /**
     * The context computing the non empty behavior of tuples crossed with the given
     * dimensionality (and the one of the slicer).
     */
    public S_NonEmptyBehaviorFactoryContext createNonEmptyBehaviorContext(OlapTupleDimensionality crossjoinDimensionality) {
        final OlapResSlicer slicer = evalContext.getSlicer();
        // An absent or empty slicer gives no slicer dimensionality; otherwise it is read from any
        // one slicer tuple.
        return new S_NonEmptyBehaviorFactoryContext(sContext, crossjoinDimensionality, null,
                slicer != null && slicer.getTupleCount() > 0 ? slicer.getAnyTuple().getTupleDimensionality() : null, null);
    }

    // execution

    public void assertNotCancelling(String message) {
        sContext.assertNotCancelling(message);
    }

    public boolean isLambdaParallelProcessingEnabled(GFTupleEvaluator evaluator) {
        // Both the statement and the evaluator must allow parallel lambdas.
        return sContext.isLambdaParallelProcessingOk() && evaluator.isAcceptingParallelLambdaProcessing();
    }

    /**
     * A context of the same kind over a fork of the evaluation context, with the current tuples
     * and named sets copied, for one thread of a parallel lambda.
     */
    public GFContext forkForParallelLambdaProcessing() {
        // The fork is created by the evaluation context, so it has that context's subclass. The
        // frame chain and argument array are shared, but the fork's pushes only replace its own
        // fields. The named sets are copied into the fork's own list.
        final GFContext fork = evalContext.forkForParallelLambdaProcessing().createGFContext();
        fork.frame = frame;
        fork.currentInstr = currentInstr;
        fork.asNamedSets.addAll(asNamedSets);
        fork.declaredFunctionArguments = declaredFunctionArguments;
        // Listening is turned off in forks, so the listener gets no events from worker threads.
        fork.instrExecListening = false;
        return fork;
    }
}
