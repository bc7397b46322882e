/*
 * Holds the per-crossjoin state for a fast crossjoin evaluation and forwards its steps to the
 * local cluster, tagging each call with the session, statement and crossjoin references. A caller
 * runs fastcrossjoin_init or fastcrossjoin_initReduce first: each creates the cluster-side
 * crossjoin context on first use, and fastcrossjoin_reduce relies on that context already
 * existing. Cancellation, properties, caches and housekeeping are delegated to the statement
 * context. An optional parallel executor is held through a statement-level lock between acquire
 * and release calls. A map of set indexes to hierarchies records which sets use a reverse index
 * for non-empty checks.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.collection.CdPair;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef_;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef_;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.cache.nonempty.OlapCubeNonEmptyCache;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.select.parallel.OlapExecutableTaskExecutor;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapFastCrossjoinContext implements IOlapCancellingContext {

    /**
     * Built from this instance in the constructor and passed to every cluster call, so the cluster
     * can find the state belonging to this crossjoin; it also serves as the monitor in
     * createClusterContext.
     */
    private final S_FastCrossjoinContextRef i_clusterContextRef;
    private final OlapMdxStatementExecutionContext sContext;
    private final IOlapEvaluationExceptionContext eContext;
    private final S_NonEmptyBehavior nonEmptyBehavior;
    @Nullable
    private final OlapCubeNonEmptyCache nonEmptyCache;
    /**
     * When false, acquireParallelExecutor never takes a lock, so evaluation stays on the calling
     * thread.
     */
    private final boolean parallelProcessing;

    /**
     * Non-null only between a successful acquireParallelExecutor and the matching
     * releaseParallelExecutor.
     */
    @Nullable
    private OlapMdxExtraExecutionLock mtEvalLock;

    /**
     * Filled by setUsingReverseIndexForNonEmpty and read by bothUsingReverseIndexForEmpty; a later
     * put for the same set index replaces the earlier hierarchy.
     */
    private HashMap<Integer,OlapHierarchy> usingReverseIndexForEmpty = new HashMap<>();

    public OlapFastCrossjoinContext(final OlapMdxStatementExecutionContext sContext, final IOlapEvaluationExceptionContext eContext,
                                    final S_NonEmptyBehavior nonEmptyBehavior,boolean parallelProcessing) {
        this.parallelProcessing= parallelProcessing;
        this.i_clusterContextRef = new S_FastCrossjoinContextRef(this);
        this.sContext = sContext;
        this.eContext = eContext;
        this.nonEmptyBehavior = nonEmptyBehavior;

        // The non-empty cache is looked up for the cube's non-empty cube rather than for the
        // statement cube itself, and is created if the cache manager has none yet.
        final OlapRegularCube cube = sContext.getCube().getNonEmptyCube();
        final OlapCacheManager cacheManager = sContext.getCacheManager();
        this.nonEmptyCache = cacheManager.getOrCreateNonEmptyCache(cube);
    }
    /**
     * Same as the main constructor with parallel processing enabled.
     */
    public OlapFastCrossjoinContext(final OlapMdxStatementExecutionContext sContext, final IOlapEvaluationExceptionContext eContext,
                                    final S_NonEmptyBehavior nonEmptyBehavior) {
        this(sContext,eContext,nonEmptyBehavior,true);
    }



    public OlapProperties getRequestProperties() {
        return sContext.getRequestProperties();
    }

    /**
     * Repeated calls keep the lock already held instead of taking a second one. The result is true
     * only while a lock is held; if the statement context returns no lock, or parallel processing
     * is off, it is false and getParallelExecutor must not be called.
     */
    public boolean acquireParallelExecutor() {
        if (this.parallelProcessing && mtEvalLock == null) {
            this.mtEvalLock = sContext.acquireMdxExtraExecutionLock();
        }
        return this.mtEvalLock != null;
    }

    /**
     * Gives the lock back to the statement context and clears it, so a later
     * acquireParallelExecutor takes a new one; calling it without a held lock does nothing.
     */
    public void releaseParallelExecutor() {
        if (this.mtEvalLock != null) {
            this.sContext.releaseMdxExtraExecutionLock(this.mtEvalLock);
            this.mtEvalLock = null;
        }
    }

    /**
     * Requires a prior successful acquireParallelExecutor; without a held lock it throws instead
     * of returning an executor.
     */
    public OlapExecutableTaskExecutor getParallelExecutor() {
        if (mtEvalLock == null) {
            throw new RuntimeException("internal error: inconsistent context usage");
        }
        return mtEvalLock.getParallelExecutor();
    }

    @Override
    public boolean isCancelling() {
        return sContext.isCancelling();
    }

    public boolean isForTidyEvaluation() {
        return sContext.isForTidyEvaluation();
    }

    @Override
    public void assertNotCancelling(String message) {
        sContext.assertNotCancelling(message);
    }

    public void registerHousekeeper(final MdxHousekeeper housekeeper) {
        sContext.registerHousekeeper(housekeeper);
    }

    /**
     * The new context has parallel processing on, its own cluster reference, no held lock and an
     * empty reverse-index map; it shares only the statement context, error context and non-empty
     * behavior with this one.
     */
    public OlapFastCrossjoinContext newInstanceForCrossjoinIterator() {
        return new OlapFastCrossjoinContext(sContext,eContext,nonEmptyBehavior);

    }

    public String __debug() {
        return "";
    }

    public S_FastCrossjoinContextRef getClusterContextRef() {
        return i_clusterContextRef;
    }

    public OlapMdxStatementExecutionContext getStatementContext() {
        return this.sContext;
    }

    public IOlapEvaluationExceptionContext getErrorContext() {
        return this.eContext;
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return sContext.getTupleDimensionalityCache();

    }

    @Nullable
    public OlapInstrExecListener getInstrExecListener() {
        return sContext.getInstrExecListener();
    }

    /**
     * Makes sure the cluster-side context exists, then sends the tuple lists to the cluster
     * together with this crossjoin's non-empty behavior, and returns the bitmaps the cluster
     * computes. The tuple list, canNeverBeFilterOut and limitSize are passed through unchanged.
     */
    public List<OlapBitmap> fastcrossjoin_init(List<List<OlapTuple>> tuples, final List<Boolean> canNeverBeFilterOut,
                                               final OlapTupleDimensionality cjTupleDimensionality , final int limitSize) {
        createClusterContext();
        // Each inner tuple list becomes one cluster tuple-list definition, keeping the outer
        // order, so the cluster sees the same list indexes as the caller.
        List<S_FactTuplesDef> clusterTuples  = tuples.stream().map(OlapFastCrossjoinContext::tranform).collect(Collectors.toList());

        OlapMdxStatementExecutionContext sContext = getStatementContext();
        S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
        S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
        OlapEngineRequestContext requestContext = sContext.getRequestContext();
        M_LocalCluster cluster = requestContext.getCluster();
        List<OlapBitmap> bitmaps = cluster.fastcrossjoin_init(
                sessionContextRef,
                mdxStatementContextRef,
                i_clusterContextRef,
                nonEmptyBehavior,
                cjTupleDimensionality,
                clusterTuples,
                canNeverBeFilterOut,
                limitSize
        );
        return bitmaps;
    }

    /**
     * Also creates the cluster-side context on first use, so it may be called before
     * fastcrossjoin_init; the isNotEmpty bitmap and the start and end bounds for the given tuple
     * list index go to the cluster as given.
     */
    public void fastcrossjoin_initReduce(OlapBitmap isNotEmpty, int tupleListindex, int start, int end){
        createClusterContext();
        OlapMdxStatementExecutionContext sContext = getStatementContext();
        S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
        S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
        OlapEngineRequestContext requestContext = sContext.getRequestContext();
        M_LocalCluster cluster = requestContext.getCluster();
        cluster.fastcrossjoin_initReduce(
                sessionContextRef,
                mdxStatementContextRef,
                i_clusterContextRef,
                nonEmptyBehavior,
                isNotEmpty,
                tupleListindex,
                start,
                end
        );
    }

    /**
     * Unlike the init calls this does not create the cluster-side context, so one of them must
     * have run earlier on this instance.
     */
    public CdPair<List<OlapBitmap>,Integer> fastcrossjoin_reduce(int tupleListindex, List<OlapBitmap> tuplesReducer, OlapTuple filterMembers) {
        // Calculated and All filter tuples are never sent to the cluster.
        if ( ! filterMembers.isCalculated() && ! filterMembers.isAll() ) {
            OlapMdxStatementExecutionContext sContext = getStatementContext();
            S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
            S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
            OlapEngineRequestContext requestContext = sContext.getRequestContext();
            M_LocalCluster cluster = requestContext.getCluster();
            S_FactTupleDef_ s_filterMembers = new S_FactTupleDef_(filterMembers);
            CdPair<List<OlapBitmap>,Integer> bitmaps = cluster.fastcrossjoin_reduce(
                    sessionContextRef,
                    mdxStatementContextRef,
                    i_clusterContextRef,
                    nonEmptyBehavior,
                    tupleListindex,
                    tuplesReducer,
                    s_filterMembers
            );
            return bitmaps;

        }
        // For a calculated or All filter the reducers come back unchanged with a count of 0, for
        // example three bitmaps in gives the same three bitmaps and 0.
        return new CdPair<>(tuplesReducer, 0);

    }

    private static S_FactTuplesDef tranform(List<? extends S_FactTupleDef> tuples){
        return new S_FactTuplesDef_(tuples);
    }

    /**
     * Synchronizing on the cluster reference keeps concurrent callers from interleaving the
     * isCreated check with the creation request.
     */
    private void createClusterContext() {
        synchronized (i_clusterContextRef) {
            if ( i_clusterContextRef.isCreated()) {
                return;
            }

            OlapMdxStatementExecutionContext sContext = getStatementContext();
            S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
            S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
            OlapEngineRequestContext requestContext = sContext.getRequestContext();
            M_LocalCluster cluster = requestContext.getCluster();
            cluster.createFastCrossjoinContext(
                    sessionContextRef,
                    new S_FastCrossjoinContextInitData(mdxStatementContextRef, i_clusterContextRef)
            );
        }
    }

    public OlapDimensionality toDimensionality(OlapTupleDimensionality iterTupleDimensionality) {
        return getStatementContext().getSchema().toDimensionality(iterTupleDimensionality);
    }

    public boolean isNonEmptyZero() {
        return nonEmptyBehavior.isZero();
    }

    /**
     * A transparent non-empty behavior is rejected here with an exception; otherwise the result is
     * true when the behavior has at least one node.
     */
    public boolean hasNonEmpty() {
        if (nonEmptyBehavior.isTransparent()) {
            throw new RuntimeException("internal error: crossjoin w/ transparent non-empty behavior!");
        }
        return !nonEmptyBehavior.getNodes().isEmpty();
    }

    public String logNonEmptyBehavior() {
        return nonEmptyBehavior.toString();
    }

    public void setUsingReverseIndexForNonEmpty(Integer setIndex, OlapHierarchy hierarchy) {
        usingReverseIndexForEmpty.put(setIndex,hierarchy);
    }
    /**
     * Returns false when no set uses a reverse index or when either index has no entry. When both
     * have entries, they must be the very same hierarchies passed in, compared by reference; any
     * other pairing throws with both hierarchy pairs named in the message.
     */
    public boolean bothUsingReverseIndexForEmpty(int i, int j, OlapHierarchy hierI, OlapHierarchy hierJ) {
        if ( usingReverseIndexForEmpty.isEmpty()) {
            return false;
        }
        OlapHierarchy hierForI = usingReverseIndexForEmpty.get(i);
        OlapHierarchy hierForJ = usingReverseIndexForEmpty.get(j);
        if ( hierForI == null || hierForJ == null ) {
            return false;
        }
        if ( hierForI == hierI && hierForJ == hierJ ) {
            return true;
        }
        throw new CdShouldNotBeHereProgrammingException(hierI.getNameX() + "-" + hierJ.getNameX() +
                  "  != " + hierForI.getNameX() + "-" + hierForJ.getNameX());
    }
    /**
     * Returns the field itself, so changes made through it show up in later
     * bothUsingReverseIndexForEmpty calls.
     */
    public HashMap<Integer, OlapHierarchy> reverseIndexMap() {
        return usingReverseIndexForEmpty;
    }
}
