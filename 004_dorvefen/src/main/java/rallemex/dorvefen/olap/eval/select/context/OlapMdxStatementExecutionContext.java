package rallemex.dorvefen.olap.eval.select.context;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollector;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.xmla.CdXmlaCaller;
import java.util.Collections;
import rallemex.dorvefen.mdx.parser.MdxParser;
import rallemex.dorvefen.mdx.parser.MdxParsingContext;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.entity.result.model.IMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import java.util.Locale;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.dorvefen.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.dorvefen.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.dorvefen.olap.eval.cache.statement.OlapStatementCacheManager;
import rallemex.dorvefen.olap.cube.OlapSubSelectCube;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import java.util.concurrent.ConcurrentHashMap;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFStatementTupleEvaluator;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import java.util.List;
import java.util.Map;
import rallemex.dorvefen.mdx.parser.ast.expression.annotation.MdxAnnotation;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.dorvefen.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;

/**
 * State of the execution of one MDX statement: request, properties, schema, the tuple evaluator and
 * the caches of the statement, the cluster contexts, the execution permit and the statistics.
 * Shared by the evaluation contexts (and threads) of the statement.
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public abstract class OlapMdxStatementExecutionContext implements IOlapExecutionContext, IOlapEvaluationExceptionContext {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * Unique within the JVM, starting at 1. It goes into __debug, and that string names the facts
     * sub-cube ref, for example "mdx-statement-7 [excel set]".
     */
    private final long id = NEXT_ID.incrementAndGet();
    private final OlapEngineRequestContext requestContext;
    private final OlapProperties requestProperties;
    @Nullable
    private final MdxAnnotation[] annotations;
    @Nullable
    private final OlapInstrExecListener instrExecListener;
    private final OlapSchema schema;

    private final long startMS = System.currentTimeMillis();
    /**
     * Stays -1 until onAxesEvaluated runs; volatile because it is read without a lock.
     */
    private volatile long axisElapsedMS = -1;
    private final OlapMdxStatementEvalStatistics evalStatistics = new OlapMdxStatementEvalStatistics();
    private final OlapStatementCacheManager statementCacheManager = new OlapStatementCacheManager();
    private final GFStatementTupleEvaluator tupleEvaluator;
    private final List<MdxHousekeeper> housekeepers = new ArrayList<>();

    /**
     * The named sets evaluated for this statement (static ones once, dynamic ones per statement).
     */
    protected final Map<String, OlapSetEvaluation> staticSets = new ConcurrentHashMap<>();
    protected final Map<String, OlapSetEvaluation> dynamicSets = new ConcurrentHashMap<>();

    /**
     * The members shown by VisualTotals on the axes with the members of the set below them (those
     * with no descendant shown): the facts the cells of the member aggregate.
     */
    private final Map<OlapMember, List<OlapMember>> visualTotals = new ConcurrentHashMap<>();

    /**
     * Volatile because one thread sets these and other evaluation threads read them without a
     * lock.
     */
    protected volatile boolean cellsEvaluation;
    protected volatile boolean cellsEvaluationWithOrdinalOnly;
    protected volatile boolean lambdaParallelProcessingOk = true;
    @Nullable
    private volatile OlapDrillthroughCollector drillthroughCollector;
    private volatile boolean statsFrozen;
    private volatile boolean markedForDrilldownStop;
    private volatile boolean prepareExecutionMode;

    @Nullable
    private volatile OlapMdxExecutionPermit permit;
    /**
     * The statement whose extra execution capacity is used (itself unless adopted).
     */
    private OlapMdxStatementExecutionContext extraExecutionOwner = this;
    private final Object extraExecutionLOCK = new Object();
    /**
     * Guarded by the owner's extraExecutionLOCK; it is only ever 0 or 1.
     */
    private int extraExecutionLockCount;
    /**
     * Any nonzero value turns off further lambda parallelism for the statement.
     */
    private final AtomicInteger activeParallelLambdas = new AtomicInteger();

    @Nullable
    private S_MdxStatementRequestContextRef clusterContextRef;
    @Nullable
    private S_MdxRequestContextRef staticClusterContextRef;
    @Nullable
    private S_MdxRequestContextRef dynamicClusterContextRef;
    @Nullable
    private List<S_RequestSubCubeRef> factsSubCubes;

    protected OlapMdxStatementExecutionContext(OlapEngineRequestContext requestContext,
                                               OlapProperties requestProperties,
                                               @Nullable MdxAnnotation[] annotations,
                                               @Nullable OlapInstrExecListener instrExecListener,
                                               OlapSchema schema) {
        this.requestContext = requestContext;
        this.requestProperties = requestProperties;
        this.annotations = annotations;
        this.instrExecListener = instrExecListener;
        this.schema = schema;
        // One evaluator per statement, built from the request properties.
        this.tupleEvaluator = new GFStatementTupleEvaluator(requestProperties);
    }

    public abstract String getUsage();

    public String __debug() {
        return "mdx-statement-" + id + " [" + getUsage() + "]";
    }

    // request

    public OlapEngineRequestContext getRequestContext() {
        return requestContext;
    }

    public OlapEngineSessionContext getSessionContext() {
        return requestContext.getSessionContext();
    }

    public OlapEngineApplicationContext getApplicationContext() {
        return requestContext.getApplicationContext();
    }

    public OlapProperties getRequestProperties() {
        return requestProperties;
    }

    @Nullable
    public MdxAnnotation[] getAnnotations() {
        return annotations;
    }

    @Nullable
    public OlapInstrExecListener getInstrExecListener() {
        return instrExecListener;
    }

    public OlapBabylonService getBabylonService() {
        return requestContext.getBabylonService();
    }

    public boolean isReportingMF() {
        return requestContext.isReportingMF();
    }

    public boolean isForTidyEvaluation() {
        return requestContext.isForTidyEvaluation();
    }

    public OlapStatementCacheManager getStatementCacheManager() {
        return statementCacheManager;
    }

    public OlapCacheManager getCacheManager() {
        return requestContext.getCacheManager();
    }

    public OlapMdxExecutors getMdxExecutors() {
        return requestContext.getMdxExecutors();
    }

    // error context

    @Override
    public Locale getLocale() {
        return requestContext.getLocale();
    }

    /**
     * The names of the request as the permissions on the dimensions of the cube show them (e.g.
     * renamed by the perspective of the cube).
     */
    @Override
    public OlapNameContext getNameContext() {
        return getDimensionsPermissions().getNamingContext(requestContext.getNameContext());
    }

    @Nullable
    @Override
    public OlapInstrLocationRange getErrorLocation() {
        return null;
    }

    @Override
    public boolean isDimensionalityCheck() {
        return requestProperties.isDimensionalityCheck();
    }

    @Override
    public IOlapEvaluationExceptionContext snapshotForError() {
        // Returns a snapshot taken by the interface helper rather than this context.
        return IOlapEvaluationExceptionContext.snapshotForError(this);
    }

    @Override
    public IOlapEvaluationExceptionContext asExceptionContext() {
        return snapshotForError();
    }

    // schema & cube

    public OlapSchema getSchema() {
        return schema;
    }

    public String getSchemaName() {
        return schema.getName();
    }

    public long getSchemaDataTimestamp() {
        return requestContext.getSchemaLastDataUpdatedTime(schema.getName());
    }

    /**
     * The cube of the statement; statements without cube (e.g. CREATE FUNCTION) have none.
     */
    @Nullable
    public OlapCube getNullableCube() {
        return null;
    }

    public OlapCube getCube() {
        // Throws for a statement without a cube; use getNullableCube where no cube is acceptable.
        final OlapCube cube = getNullableCube();
        if (cube == null)
            throw new CdProgrammingException("internal error: no cube for [" + getUsage() + "]");
        return cube;
    }

    @Nullable
    public OlapSubSelectCube getSubSelectCube() {
        // Null when there is no cube or when the cube is not a sub-select cube.
        return getNullableCube() instanceof OlapSubSelectCube subSelectCube ? subSelectCube : null;
    }

    public IOlapSchemaPermission getSchemaPermissionsWithoutPerspective() {
        return requestContext.getSchemaPermissions(schema);
    }

    public IOlapSchemaPermission getSchemaPermissions() {
        return schema.decorateWithPerspective(getSchemaPermissionsWithoutPerspective());
    }

    public IOlapDimensionsPermission getDimensionsPermissions() {
        return getSchemaPermissions().getDimensionsPermissions(getNullableCube());
    }

    @Nullable
    public OlapMemberFilter getSchemaPermissionsDimensionFilter() {
        return getDimensionsPermissions().getMemberFilter();
    }

    /**
     * The default members the permissions give to the hierarchies of the cube (those restricting
     * the facts); null without cube.
     */
    @Nullable
    public OlapRoleDefaultMembers getDefaultsFromPermissions(@Nullable OlapCube cube) {
        // The argument takes precedence, and the statement's cube is only the fallback.
        final OlapCube defaultsCube = cube != null ? cube : getNullableCube();
        if (defaultsCube == null)
            return null;
        final IOlapDimensionsPermission permissions = getSchemaPermissions().getDimensionsPermissions(defaultsCube);
        final List<OlapMember> members = new ArrayList<>();
        for (OlapDimension dimension : defaultsCube.getDimensions()) {
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                // The default is resolved under the permission member filter. Only defaults that
                // restrict the facts are kept, and hierarchies with no default are skipped.
                final OlapMember member = hierarchy.getNullableDefaultMember(permissions.getMemberFilter());
                if (member != null && member.isForFactsSubCube())
                    members.add(member);
            }
        }
        // The list may be empty; null is returned only when there is no cube at all.
        return new OlapRoleDefaultMembers(members);
    }

    public OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle() {
        return schema.getDefinitionFactory().getHierarchyUniqueNameStyle();
    }

    @Nullable
    public String getColor(IMember member) {
        return schema.getColors().getColor(member);
    }

    public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
        final OlapCube cube = getCube();
        return new OlapMemberPropertyEvalContext(getLocale(), getNameContext(), getDimensionsPermissions(), cube.getName(getNameContext()));
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return statementCacheManager.getTupleDimensionalityCache();
    }

    public GFStatementTupleEvaluator getTupleEvaluator() {
        return tupleEvaluator;
    }

    public OlapSetEvaluationController getSetEvaluationController() {
        return schema.getSetEvaluationController();
    }

    // statement structure (overridden by the SELECT)

    public boolean isSubSelect() {
        return false;
    }

    public boolean isOnAxes() {
        return false;
    }

    @Nullable
    public OlapResSlicer getSlicer() {
        return null;
    }

    @Nullable
    public OlapSlicerFilter getSlicerTupleFilter() {
        return null;
    }

    public boolean hasEvaluatedSlicer() {
        return true;
    }

    public boolean hasEvaluatedSlicerAndSubSelect() {
        return true;
    }

    public void assertSlicerAndSubSelectEvaluated() {
        if (!hasEvaluatedSlicerAndSubSelect())
            throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Base statements have no axes, so every axis number fails with the missing-axis error.
     */
    public OlapTupleSet<OlapTuple> getAxis(int number) {
        throw new OlapEvaluationException(this, OlapErrorCode.MDX_AXIS_FUNCTION_MISSING_AXIS, number);
    }

    @Nullable
    public OlapTupleSet<OlapTuple> getSubSelectAxis(int number) {
        return null;
    }

    @Nullable
    public List<OlapTupleSet<? extends OlapTuple>> getFilterByInfo() {
        return null;
    }

    public int getMdxTimeoutS() {
        // The request timeout is passed to the executors, which return the value actually used.
        return getMdxExecutors().getTimeoutS(requestContext.getMdxTimeoutS());
    }

    // declarations

    /**
     * Sets declared in the session, then in the schema.
     */
    @Nullable
    public OlapSetDeclaration lookupSetDeclaration(OlapEntityIdentifier identifier) {
        final String name = identifier.asSingleRegularName();
        // Only a single regular name can name a set, so a qualified identifier finds nothing.
        if (name == null)
            return null;
        // Session declarations shadow schema ones. Names match ignoring case, and the first match
        // wins.
        for (OlapSetDeclaration declaration : getSessionContext().getSetDeclarations(schema)) {
            if (declaration.getSetName().equalsIgnoreCase(name))
                return declaration;
        }
        return schema.lookupSetDeclaration(name);
    }

    @Nullable
    public OlapFunction lookupFunction(String name) {
        return schema.getFunctionRepository().lookupFunction(name);
    }

    @Nullable
    public OlapDeclaredFunction lookupDeclaredFunction(String name) {
        return schema.getFunctionRepository().lookupDeclaredFunction(name);
    }

    /**
     * The calculated members that may be members of the cube: those of the statement (WITH), of
     * the session and of the cube.
     */
    public List<OlapMember> getAllCalculatedMembers(OlapCube cube) {
        final List<OlapMember> members = new ArrayList<>();
        final OlapSelectCalculatedMemberManager statementMembers = getCalcMemberManager();
        // Statement (WITH) members come first, then those of the session and the cube; duplicates
        // are not removed.
        if (statementMembers != null)
            members.addAll(statementMembers.getCalculatedMembers());
        members.addAll(getSessionContext().getCalcMemberManagerForLookup(schema, cube.getCalcMemberManager()).getCalculatedMembers());
        return members;
    }

    public Map<OlapMember, List<OlapMember>> getVisualTotals() {
        return visualTotals;
    }

    @Nullable
    public OlapSelectCalculatedMemberManager getCalcMemberManager() {
        return null;
    }

    /**
     * Compiles the MDX expression of a STRTOxxx function within this statement.
     */
    public OlapInstr compileMdxValueExpression(IOlapEvaluationExceptionContext errorContext, String mdx, String mdxName) {
        final OlapEngineComponent engine = requestContext.getOlapEngineComponent();
        final OlapSchemaFunctionRepositorySnapshot schemaFunctions = schema.getFunctionRepositorySnapshot();
        // Parsed with the request properties, the engine and schema function repositories, and an
        // empty set.
        final MdxParsingContext parsingContext = new MdxParsingContext(requestProperties, engine.getFunctionRepository(), schemaFunctions, Collections.emptySet());
        final OlapCompilationContext compilationContext = new OlapCompilationContext(CdXmlaCaller.Generic, schema.getFunctionRepository(), requestProperties,
                engine.getClassRepository(), engine.getFunctionRepository(), engine.getModuleMethodsRepository());
        try {
            return compilationContext.compile(MdxParser.parseExpression(parsingContext, mdx, mdxName));
        } catch (CdMdxException ex) {
            throw new OlapEvaluationException(ex, errorContext, OlapErrorCode.MDX_EXPRESSION_EXPECTED, mdx);
        }
    }

    // execution

    public boolean isCancelling() {
        return requestContext.isCancelling();
    }

    public void assertNotCancelling(String message) {
        requestContext.assertNotCancelling(message);
    }

    public OlapMdxExecutionPermit acquireMdxExecutionPermit() {
        final OlapMdxExecutionPermit acquired = getMdxExecutors().acquireExecutionPermit(requestContext);
        // The permit is stored so that getMdxExecutionPermit and the extra lock can find it; a
        // second acquire replaces the first.
        this.permit = acquired;
        return acquired;
    }

    public void releaseMdxExecutionPermit(OlapMdxExecutionPermit permit) {
        getMdxExecutors().releaseExecutionPermit(permit);
        // Once the permit is cleared, acquireMdxExtraExecutionLock returns null and
        // getMdxExecutionPermit throws.
        this.permit = null;
    }

    public OlapMdxExecutionPermit getMdxExecutionPermit() {
        // This reads the owner's permit, so an adopted context runs under the adopting statement's
        // permit and never under its own.
        final OlapMdxExecutionPermit res = extraExecutionOwner.permit;
        if (res == null)
            throw new CdProgrammingException("internal error: no MDX execution permit [" + getUsage() + "]");
        return res;
    }

    /**
     * The statement context uses the permit (and thread pools) of the given one, e.g. a named set
     * evaluated for a SELECT.
     */
    public void adoptMdxExtraExecutionLOCK(OlapMdxStatementExecutionContext other) {
        // This copies the other context's owner rather than the other context itself, so a chain
        // of adoptions ends at one root, which holds the permit and the extra lock count.
        this.extraExecutionOwner = other.extraExecutionOwner;
    }

    /**
     * The lock on the extra threads of the statement; null when already taken (nested parallel
     * processing is done in the current thread) or when there is no permit.
     */
    @Nullable
    public OlapMdxExtraExecutionLock acquireMdxExtraExecutionLock() {
        final OlapMdxStatementExecutionContext owner = extraExecutionOwner;
        // Without a permit there are no extra threads, and the caller runs everything in the
        // current thread.
        if (owner.permit == null)
            return null;
        // The check and the increment sit under the owner's lock, so at most one caller holds the
        // extra lock at a time and the count stays at 0 or 1.
        synchronized (owner.extraExecutionLOCK) {
            if (owner.extraExecutionLockCount > 0)
                return null;
            owner.extraExecutionLockCount++;
        }
        // The lock object keeps the owner seen at acquire time.
        return new OlapMdxExtraExecutionLock(owner);
    }

    public void releaseMdxExtraExecutionLock(OlapMdxExtraExecutionLock lock) {
        final OlapMdxStatementExecutionContext owner = extraExecutionOwner;
        synchronized (owner.extraExecutionLOCK) {
            // The count is decremented on the current owner. Call this only after an acquire that
            // returned a lock, never after a null result, or the count drops below 0.
            owner.extraExecutionLockCount--;
        }
    }

    public void onParallelLambdaStarted() {
        // Each start needs a matching completion call, or isLambdaParallelProcessingOk stays false
        // for the rest of the statement.
        activeParallelLambdas.incrementAndGet();
    }

    public void onParallelLambdaCompleted() {
        activeParallelLambdas.decrementAndGet();
    }

    /**
     * No parallel processing within the threads of another parallel lambda.
     */
    public boolean isLambdaParallelProcessingOk() {
        return lambdaParallelProcessingOk && activeParallelLambdas.get() == 0;
    }

    public boolean isCellsEvaluation() {
        return cellsEvaluation;
    }

    public void setCellsEvaluation(boolean cellsEvaluation, boolean withOrdinalOnly) {
        // Both flags are set together, so the ordinal-only flag never outlives the evaluation it
        // belongs to.
        this.cellsEvaluation = cellsEvaluation;
        this.cellsEvaluationWithOrdinalOnly = withOrdinalOnly;
    }

    public void registerHousekeeper(MdxHousekeeper housekeeper) {
        // Synchronized on the list, since contexts on several threads may register.
        synchronized (housekeepers) {
            housekeepers.add(housekeeper);
        }
    }

    /**
     * Runs the housekeepers and deletes the cluster contexts of the statement.
     */
    public void onStatementDone() {
        final List<MdxHousekeeper> done;
        synchronized (housekeepers) {
            // The list is copied and cleared under the lock, and the cleanups run outside it. Each
            // registered housekeeper runs once, and a second call finds nothing to run.
            done = new ArrayList<>(housekeepers);
            housekeepers.clear();
        }
        for (MdxHousekeeper housekeeper : done)
            housekeeper.cleanup();
        // The cluster contexts are deleted only after every housekeeper has run.
        deleteClusterContext();
    }

    /**
     * True when the statement is only prepared (e.g. XMLA prepare): nothing is changed.
     */
    public boolean isPrepareExecutionMode() {
        return prepareExecutionMode;
    }

    public void setPrepareExecutionMode(boolean prepareExecutionMode) {
        this.prepareExecutionMode = prepareExecutionMode;
    }

    // drillthrough & statistics

    public boolean isDrillthroughActive() {
        return drillthroughCollector != null;
    }

    /**
     * DRILLTHROUGH: the fact rows of the evaluated cells are reported to the collector.
     */
    public void setDrillthroughCollector(@Nullable OlapDrillthroughCollector drillthroughCollector) {
        this.drillthroughCollector = drillthroughCollector;
    }

    @Nullable
    public OlapDrillthroughCollector getDrillthroughCollector() {
        return drillthroughCollector;
    }

    public boolean isMarkedForDrilldownStop() {
        return markedForDrilldownStop;
    }

    public void markForDrilldownStop() {
        this.markedForDrilldownStop = true;
    }

    public boolean isStatsFrozen() {
        return statsFrozen;
    }

    public void freezeStats() {
        this.statsFrozen = true;
    }

    public OlapMdxStatementEvalStatistics getEvalStatistics() {
        return evalStatistics;
    }

    public void onTupleAggregate(GFFactsEvalTuple tuple, OlapMeasureMember measure) {
        evalStatistics.onTupleAggregate();
    }

    public void onTupleAggregateSet(OlapTuple iTuple, GFFactsEvalTuple tuple, OlapMeasureMember measure) {
        evalStatistics.onTupleAggregateSet();
    }

    public void onAxesEvaluated() {
        axisElapsedMS = System.currentTimeMillis() - startMS;
    }

    public long getAxisElapsedMS() {
        return axisElapsedMS;
    }

    public long getTotalElapsedMS() {
        return System.currentTimeMillis() - startMS;
    }

    // cluster

    public synchronized S_MdxStatementRequestContextRef createClusterContext() {
        // The cluster side is created before the field is set, so if the create throws, the ref
        // stays null and the next get tries again.
        final S_MdxStatementRequestContextRef ref = new S_MdxStatementRequestContextRef(this);
        requestContext.getCluster().createMdxStatementRequestContext(getSessionContext().getClusterContextRef(), ref.createObjectInitData());
        clusterContextRef = ref;
        return ref;
    }

    public synchronized S_MdxStatementRequestContextRef getClusterContextRef() {
        // Created lazily on first use, under the instance lock, so concurrent callers get the same
        // ref.
        if (clusterContextRef == null)
            createClusterContext();
        return clusterContextRef;
    }

    public synchronized void createClusterStaticContext() {
        // False marks the static context; the dynamic one passes true.
        final S_MdxRequestContextRef ref = new S_MdxRequestContextRef(this, false);
        requestContext.getCluster().createMdxRequestContext(getSessionContext().getClusterContextRef(), ref.createObjectInitData());
        staticClusterContextRef = ref;
    }

    public synchronized S_MdxRequestContextRef getStaticClusterContextRef() {
        if (staticClusterContextRef == null)
            createClusterStaticContext();
        return staticClusterContextRef;
    }

    /**
     * The cluster context seeing the slicer and the sub-select, created once they are evaluated.
     */
    public synchronized S_MdxRequestContextRef getDynamicClusterContextRef() {
        if (dynamicClusterContextRef == null) {
            final S_MdxRequestContextRef ref = new S_MdxRequestContextRef(this, true);
            requestContext.getCluster().createMdxRequestContext(getSessionContext().getClusterContextRef(), ref.createObjectInitData());
            dynamicClusterContextRef = ref;
        }
        return dynamicClusterContextRef;
    }

    /**
     * The facts sub-cube of the axes of a non-visual sub-select (a visual one and the sub-cube
     * entities are sent with the dynamic context), created once in the cluster context of the
     * statement; null without sub-select.
     */
    @Nullable
    public synchronized List<S_RequestSubCubeRef> getFactsSubCubes() {
        final OlapSubSelectCube subSelect = getSubSelectCube();
        // There is no facts sub-cube without a sub-select or for a visual sub-select.
        if (subSelect == null || subSelect.isVisual())
            return null;
        if (factsSubCubes == null) {
            subSelect.touchCategories();
            final S_RequestSubCubeDef def = new S_RequestSubCubeDef(new S_RequestSubCubeRef(__debug()),
                    M_SchemaSubCubeFactory.createForSubSelect(subSelect.getDefinition(), null));
            // Registered under the statement's cluster context, which is created here if it does
            // not exist yet.
            requestContext.getCluster().createRequestSubCube(getSessionContext().getClusterContextRef(), getClusterContextRef(), def);
            // Built once as a one-element list and reused until deleteClusterContext clears it.
            factsSubCubes = List.of(def.getRef());
        }
        return factsSubCubes;
    }

    public void deleteMdxStatementContext(@Nullable S_MdxStatementRequestContextRef ref) {
        // A null ref is ignored.
        if (ref != null)
            requestContext.getCluster().deleteMdxStatementRequestContext(getSessionContext().getClusterContextRef(), ref);
    }

    private synchronized void deleteClusterContext() {
        // The fields are cleared first, so later gets create fresh contexts. Only the statement
        // context ref is passed on for deletion.
        final S_MdxStatementRequestContextRef ref = clusterContextRef;
        clusterContextRef = null;
        staticClusterContextRef = null;
        dynamicClusterContextRef = null;
        factsSubCubes = null;
        deleteMdxStatementContext(ref);
    }
}
