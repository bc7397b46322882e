/*
 * Turns table rows of one measure group into cube facts. It resolves each row's dimension members
 * from its key columns, reads its measure values and hands both to the cube's fact manager. The
 * constructor resolves the non-alias measures, orders the many-to-many definitions into Solver
 * objects and works out the hierarchy indices used for indexing. onNewRow only forwards to the
 * view builder. onNewRows picks one of two paths: a row-by-row path (needed for many-to-many, cell
 * aggregation or rows that already carry members) or a batch path that fills an
 * N_FactPageBatchInfo using per-thread LRU member caches. withData and partitionsWithData record
 * whether rows landed, overall and per partition, and hasData reads them.
 */
package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.common.cache.CdLRUCacheI;
import rallemex.common.collection.CdCollections;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderContextMode;
import rallemex.dorvefen.builder.OlapBuilderM2M;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.builders.bridge.IOlapBridgeResolver;
import rallemex.dorvefen.builder.model.builders.facts.cache.N_FactPageMembers;
import rallemex.dorvefen.builder.model.builders.facts.cache.N_FactPageResolvedMembersCache;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchInfoLP;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchInfoNP;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchInfoTP;
import rallemex.dorvefen.builder.model.builders.facts.view.OlapBuilderFactBuilderForView;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapFactsLookupTableRowDecorator;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderMeasure;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.configuration.component.properties.OlapProcessingFactsMode;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.facts.OlapFactMemberLineHelper;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFullLoadStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the facts of a single measure group; every field is assigned once in the constructor
 * except the contents of withData and partitionsWithData, which change as rows are added and are
 * guarded by an atomic and by locking on the set.
 */
@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
public class OlapBuilderFactBuilder extends OlapBuilderBaseFactBuilder {

    public static final boolean FACTS_BATCH_PROCESSING_ACTIVATED = true;

    /**
     * Cube whose measures dimension, schema and partitioning supply the lookups below.
     */
    private final OlapRegularCube cube;
    /**
     * Fact manager of the cube for this measure group's name; every resolved row or batch ends up
     * in it.
     */
    private final OlapFactMeasureGroupBaseManager facts;
    @Nullable
    private final AtomicBoolean withData = new AtomicBoolean(false);
    /**
     * Partition keys that received at least one row; every read and write synchronizes on the set
     * itself.
     */
    private final Set<IOlapBuilderTablePartitionKey> partitionsWithData = new HashSet<>();

    /**
     * Null when the measure group has no many-to-many definitions; otherwise one Solver per
     * definition, in an order where each definition's 'from' dimensions are already solved. A
     * non-null list forces rows through the one-by-one path in onNewRows.
     */
    @Nullable
    private final List<Solver> solverList;

    /**
     * Parallel to resolvedMeasureMembers: entry i gives the column whose value goes to measure
     * member i. Alias measures are left out of both.
     */
    private final IOlapBuilderMeasureDef[] resolvedMeasureDefs;
    private final OlapMeasureMember[]       resolvedMeasureMembers;

    /**
     * Ascending hierarchy indices handed to the batch info; with solvers it also holds the
     * hierarchies of every many-to-many 'to' dimension, otherwise it is the base list itself.
     */
    private final List<Integer> indexingHierarchyIndicesAndM2M;

    /**
     * When NONE, rows are only counted in stats and never reach the fact manager.
     */
    private final OlapProcessingFactsMode factsProcessingMode;

    public OlapBuilderFactBuilder(
            OlapBuilderContext context,
            OlapRegularCube cube,
            OlapBuilderFacts builderFacts) {
        // Stats are built by a static helper because they must exist before the base constructor
        // runs.
        super(
                context,
                setupStats(context,cube, builderFacts),
                builderFacts.getMeasureGroupName(),
                builderFacts.getDimensionMap());
        this.cube = cube;
        // The fact manager must be set before initialize, which calls initLazyVariables on it.
        this.facts = cube.getFactManager(builderFacts.getMeasureGroupName());
        // initialize relies on resolvedDimensions and dimensions already filled by the base
        // constructor.
        this.solverList = initialize(context, builderFacts);
        // The cluster context is created for the fact manager only after initialize has set up its
        // lazy variables with the full dimension list.
        this.context.createClusterContext(this.facts);

        List<IOlapBuilderMeasureDef> resolvedMeasureDefs = new ArrayList<>();
        List<OlapMeasureMember> resolvedMeasureMembers = new ArrayList<>();
        List<IOlapBuilderMeasureDef> resolvedMeasures = builderFacts.getMeasures();
        // Each declared measure must exist in the measures dimension or construction fails with
        // FACTS_MEASURE_KEY_NOT_FOUND; aliases are dropped. Example: defs [A, B(alias), C] give
        // arrays [A, C] and their two members, so a row later yields two values.
        for (IOlapBuilderMeasureDef measureDef : resolvedMeasures){
            OlapMeasureMember measure = lookupMeasure(measureDef);
            if (measure == null){
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_MEASURE_KEY_NOT_FOUND,
                        getFactName(),measureDef.getKey());
            }
            S_MeasureIndex index = measure.getMeasureIndex();
            if (!index.isAlias()){
                resolvedMeasureDefs.add(measureDef);
                resolvedMeasureMembers.add(measure);
            }
        }
        this.resolvedMeasureDefs = resolvedMeasureDefs.toArray(new OlapBuilderMeasure[0]);
        this.resolvedMeasureMembers = resolvedMeasureMembers.toArray(new OlapMeasureMember[0]);

        // With solvers, a copy of the base indices is extended through addIndexingHierarchy with
        // every hierarchy of every 'to' dimension, then sorted so the batch info sees ascending
        // indices.
        if (this.solverList!=null ){
            this.indexingHierarchyIndicesAndM2M = new ArrayList<>(this.indexingHierarchyIndices);
            S_SchemaDef schemaDef = this.schema.getClusterSchemaDef();
            int hierarchyIndexArraySize = schemaDef.getIndexingHierarchyArraySize();
            this.solverList.stream().map(Solver::getTo).flatMap(Collection::stream)
                    .map(OlapDimension::getHierarchies).flatMap(Collection::stream)
                    .forEach(hier -> addIndexingHierarchy(this.indexingHierarchyIndicesAndM2M, hier,
                            hierarchyIndexArraySize));
            this.indexingHierarchyIndicesAndM2M.sort(Integer::compareTo);
        }
        else {
            // Without many-to-many the base list is shared, not copied.
            this.indexingHierarchyIndicesAndM2M = this.indexingHierarchyIndices;
        }

        OlapEngineRequestContext engineContext = context.getEngineContext();
        OlapProperties props = engineContext.getOlapEngineProperties();
        // The processing mode is read once from the engine properties, so later property changes
        // do not affect this builder.
        this.factsProcessingMode = props.getLoadProcessingFactsMode();

        // The view builder keeps a reference to this builder and receives every row passed to
        // onNewRow.
        this.viewBuilder = new OlapBuilderFactBuilderForView(this);
        // The decorator exists only when the base class has lookup tables; it is sized by the
        // resolved dimension count and applied to each row in the batch path.
        if (factsLookupTables != null){
            this.rowDecorator = OlapFactsLookupTableRowDecorator.create(this.resolvedDimensions.length, factsLookupTables);
        }
        else{
            this.rowDecorator = null;
        }
    }

    //--------------------------------------------------------------------------
    // Stats
    //--------------------------------------------------------------------------

    private final OlapBuilderFactBuilderForView viewBuilder;

    /**
     * Null when no lookup tables are defined, in which case batch rows are used undecorated.
     */
    @Nullable
    private final OlapFactsLookupTableRowDecorator rowDecorator;

    /**
     * Reuses the full-load stats object when the context carries one, so all measure groups report
     * into it; otherwise builds standalone stats whose configuration string comes from the engine
     * properties.
     */
    private static OlapSchemaFactsBuilderStats setupStats(OlapBuilderContext context,
                                                          OlapRegularCube cube,
                                                          OlapBuilderFacts builderFacts) {
        OlapSchemaFullLoadStats fullLoadStats = context.getFullLoadStats();
        if (fullLoadStats != null){
            return fullLoadStats.createStats(cube,builderFacts);
        }

        //---
        OlapEngineRequestContext rContext = context.getRequestContext();
        OlapProperties props = rContext.getOlapEngineProperties();
        String configuration = OlapSchemaFullLoadStats.setupConfiguration(props);
        return new OlapSchemaFactsBuilderStats(configuration,cube,builderFacts);
    }

    /**
     * Base completion runs first, then the view builder's, then the stats report, which is skipped
     * when stats are absent.
     */
    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingCompleted(context, tabularData);
        this.viewBuilder.onTableProcessingCompleted(context);
        if (this.stats != null) {
            this.stats.onFactsProcessingCompleted(context.getLoggers());
        }
    }

    //--------------------------------------------------------------------------
    // Initialize
    //--------------------------------------------------------------------------

    @Nullable
    private OlapMeasureMember lookupMeasure(IOlapBuilderMeasureDef measureDef) {
        // Unfiltered lookup by key in the current name context; a null result is turned into an
        // error by the constructor.
        OlapMeasuresDimension measuresDim = this.cube.getMeasuresDimension();
        return measuresDim.unfilteredLookupMeasureByKey(this.nameContext,measureDef);
    }

    /**
     * Orders many-to-many definitions so that every 'from' dimension is known before a definition
     * is used. Example: base dims {D1,D2}, X from {D3} to {D4}, Y from {D1} to {D3}: the first
     * pass finds only Y ready and marks D3 solved, the next pass takes X, giving order Y, X. Any
     * pass that finds nothing ready (a cycle or an unknown 'from') throws
     * FACTS_MANY_TO_MANY_TREE_BUILDER_ISSUE.
     */
    @Nullable
    private List<Solver> initialize(OlapBuilderContext context,
                                    OlapBuilderFacts builderFacts) {
        //------------
        //Step 1) Collect many-to-many definitions
        //------------
        List<OlapBuilderM2MDef> m2m = new ArrayList<>(builderFacts.getM2mDefList());
        List<OlapDimension> resolvedDims = Arrays.asList(this.resolvedDimensions);
        // Without definitions the fact manager is initialized with the resolved dimensions only,
        // and null tells the rest of the class there is no many-to-many.
        if (m2m.isEmpty()){
            this.facts.initLazyVariables(resolvedDims);
            return null;
        }
        //------------
        //Step 2) Order them so that the 'from' dimensions of each one are already solved
        //------------
        HashSet<IOlapBuilderDimensionDef> solvedDimensions = new HashSet<>(this.dimensions.keySet());
        List<OlapBuilderM2MDef> solvedM2m = new ArrayList<>();
        // After each pick the scan restarts from the first remaining definition; removing by index
        // is safe because the loop breaks right after.
        while (!m2m.isEmpty()){
            boolean found = false;
            for (int i=0;i<m2m.size();i++){
                OlapBuilderM2MDef m2mDef = m2m.get(i);
                if (solvedDimensions.containsAll(m2mDef.getFrom())){
                    solvedM2m.add(m2mDef);
                    solvedDimensions.addAll(m2mDef.getTo());
                    m2m.remove(i);
                    found = true;
                    break;
                }
            }
            if (!found){
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_MANY_TO_MANY_TREE_BUILDER_ISSUE,
                        this.facts.getName());
            }
        }
        //------------
        //Step 3) Collects solved dims
        //------------
        List<OlapDimension> allDimension = new ArrayList<>(resolvedDims);
        for (OlapBuilderM2MDef m2mDef : solvedM2m){
            for (IOlapBuilderDimensionDef dimensionDef : m2mDef.getTo()){
                allDimension.add(lookupDimension(dimensionDef.getName()));
            }
        }
        this.facts.initLazyVariables(allDimension);
        //------------
        //Step 4) Create solvers
        //------------
        List<Solver> solvers = new ArrayList<>();
        // Each solver carries its 'from' and 'to' dimensions looked up by name and sorted with the
        // many-to-many builder's comparator, plus the schema's many-to-many object for the
        // definition.
        for (OlapBuilderM2MDef m2mDef : solvedM2m){
            List<OlapDimension> from = m2mDef.getFrom().stream()
                    .map(t->lookupDimension(t.getName())).collect(Collectors.toList());
            List<OlapDimension> to =  m2mDef.getTo().stream()
                    .map(t->lookupDimension(t.getName())).collect(Collectors.toList());
            OlapBuilderM2M m2M = this.schema.getMany2Many(m2mDef);
            from.sort(OlapBuilderManyToManyBuilder.Builder.M2M_COMPARATOR_D);
            to.sort(OlapBuilderManyToManyBuilder.Builder.M2M_COMPARATOR_D);
            Solver solver = new Solver(m2mDef,from,to,m2M);
            solvers.add(solver);
        }
        return solvers;
    }

    //--------------------------------------------------------------------------
    // Cube / Facts
    //--------------------------------------------------------------------------

    public String getBuildingCube() { return this.cube.getName(OlapNameContext.DEFAULT_VALUES); }
    /**
     * Fact manager that receives the rows; also exposes the measure group name and definition used
     * below.
     */
    public OlapFactMeasureGroupBaseManager getFacts() { return this.facts; }

    //--------------------------------------------------------------------------
    // Life cycle and states
    //--------------------------------------------------------------------------

    //clear only for incremental load
    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingInit(context, tabularData);
        OlapFactRowAggregationType aggr = this.facts.rowFactAggregationType();
        if (aggr == OlapFactRowAggregationType.ADD_ROW_CLEAR_ON_INCR_LOAD &&
                context.getMode() == OlapBuilderContextMode.INCR_LOAD){
            this.facts.clearOnIncrLoadFullReload(context);
        }
    }

    /**
     * Only the fact manager is told a partition is finished; the view builder is not notified
     * here.
     */
    @Override
    public void onTableProcessingPartitionCompleted(OlapBuilderContext context,
                                                    IOlapBuilderTabularDataDef tabularData,
                                                    IOlapBuilderTablePartitionKey partition) {
        this.facts.onProcessingTablePartitionCompleted(context,partition);
    }

    /**
     * A null partition asks whether any row was added at all; otherwise whether that specific
     * partition received one.
     */
    public boolean hasData(@Nullable IOlapBuilderTablePartitionKey partition) {
        if (partition == null){
            return this.withData.get();
        }
        synchronized (this.partitionsWithData) {
            return this.partitionsWithData.contains(partition);
        }
    }

    /**
     * Skipped in offline-write-only mode; otherwise records an empty fact row for the partition,
     * which may be null.
     */
    public void onNewEmptyRow(OlapBuilderContext builderContext,
                              @Nullable IOlapBuilderTablePartitionKey partitionKey) {
        if (builderContext.isOfflineWriteOnly()){
            return;
        }
        this.facts.addFactEmptyRow(this.context,partitionKey);
    }

    //--------------------------------------------------------------------------
    // Load rows : row processing
    //--------------------------------------------------------------------------

    @Override
    public boolean onNewRow(OlapBuilderContext builderContext,
                            IOlapBuilderTabularDataDef originalTable,
                            IOlapBuilderTabularDataDef tabularData,
                            List<IOlapBuilderDataColumnDef> columns,
                            @Nullable IOlapBuilderTablePartitionKey partitionKey,
                            int rowNb,
                            IOlapBuilderTableRow row) {
        //1) Add row to views
        this.viewBuilder.onNewRow(builderContext,originalTable, tabularData,columns,partitionKey,rowNb,row);
        // Always true: this entry only feeds the view builder, while fact rows reach the fact
        // manager through onNewRows.
        return true;
    }

    /**
     * In NONE mode the row is counted in stats with zero time and nothing is added; otherwise
     * doOnSingleRow is timed and the elapsed nanoseconds recorded.
     */
    private boolean onSingleRow(OlapBuilderContext builderContext,
                                IOlapBuilderTabularDataDef originalTable,
                                IOlapBuilderTabularDataDef tabularData,
                                List<IOlapBuilderDataColumnDef> columns,
                                @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                int rowNb,
                                IOlapBuilderTableRow row) {
        if (this.factsProcessingMode == OlapProcessingFactsMode.NONE){
            if (this.stats != null) {
                this.stats.onFullProcessed(builderContext,1, 0L);
            }
            return true;
        }

        //--- processing
        long startNS = System.nanoTime();
        boolean ret = doOnSingleRow(builderContext,tabularData,partitionKey,row);
        if (this.stats != null) {
            this.stats.onFullProcessed(builderContext,1, System.nanoTime() - startNS);
        }
        return ret;
    }

    /**
     * Resolves the row's members (through the base class and the many-to-many solvers), reads its
     * measures and adds one fact row. Unresolved rows are either rethrown or logged, reported and
     * skipped, and the method still returns true so loading continues.
     */
    private boolean doOnSingleRow(OlapBuilderContext builderContext,
                                  IOlapBuilderTabularDataDef tabularData,
                                  @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                  IOlapBuilderTableRow row) {
        if (builderContext.isOfflineWriteOnly()){
            return true;
        }
        builderContext.assertNotCancelling("add-facts-row");

        // Resolver cache of the row-processing kind, one per builder and thread, so concurrent
        // loaders do not share cache state.
        N_FactPageResolvedMembersCache<OlapMember[]> resolverCache = builderContext.getOrCreateResolverCacheRP(this, Thread.currentThread());
        IOlapBuilderFactMemberLineSolver members = null;

        long startNS_resolve = System.nanoTime();
        // An unresolved key raises OlapBuilderFactSolveRowError; when unresolved rows are
        // accepted, members stays null and the report below handles the row.
        try {
            members = resolveMembers(builderContext, resolverCache, row);
        }
        catch (OlapBuilderFactSolveRowError error){
            if (!isAcceptUnresolvedRows()){
                throw error.getError();
            }
            logUnresolvedRows(builderContext,error.getDimension(),
                    ()->error.getError().getMessage());
        }
        // Reporting and returning true skips the row without failing the load.
        if (members == null){
            builderContext.reportUnresolvedRow(
                this.cube,
                this.facts.getFactsDefinition(),
                tabularData,
                partitionKey,
                row);
            return true;
        }

        // Solvers run in their solved order; each one extends the current line solver with its
        // 'to' dimensions, and the result replaces members so the next solver sees them.
        if (this.solverList!=null ){
            int m2mCount = this.solverList.size();
            for (int ii=0;ii<m2mCount;ii++){
                Solver m2mSolver = this.solverList.get(ii);
                IOlapBuilderFactMemberLineSolver lmembers = members.newLineSolver(builderContext,this,m2mSolver);
                // A many-to-many miss fails with FACTS_MEMBER_M2M_UNRESOLVED unless unresolved
                // rows are accepted, in which case it is logged, reported and the row skipped.
                if (lmembers.isUnresolved()){
                    String message = lmembers.unresolvedMessage();
                    members.newLineSolver(builderContext,this,m2mSolver);
                    if (!isAcceptUnresolvedRows()){
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_MEMBER_M2M_UNRESOLVED,
                                getFactName(),message);
                    }
                    logUnresolvedRows(builderContext,null,
                            ()->"facts ["+getFactName()+"] unresolved row [m2m] : " + message );
                    builderContext.reportUnresolvedRow(
                            this.cube,
                            this.facts.getFactsDefinition(),
                            tabularData,
                            partitionKey,
                            row);
                    return true;
                }
                members = lmembers;
            }
        }

        // Values are read in resolvedMeasureDefs order so index i lines up with
        // resolvedMeasureMembers[i]; the resolve timing therefore covers member resolution plus
        // measure reading.
        Object[] measures = new Object[this.resolvedMeasureDefs.length];
        for (int idx=0;idx<measures.length;idx++){
            IOlapBuilderMeasureDef measureDef = this.resolvedMeasureDefs[idx];
            IOlapBuilderDataColumnDef measureColumn = measureDef.getColumn();
            measures[idx] = row.getJavaNativeDataValue(measureColumn);
        }
        if (this.stats != null) {
            this.stats.onResolveProcessed(System.nanoTime() - startNS_resolve);
        }

        // Data flags are set before the row is added, so hasData reports true even if addFactRow
        // then fails.
        this.withData.set(true);
        if (partitionKey != null){
            synchronized (this.partitionsWithData){
                this.partitionsWithData.add(partitionKey);
            }
        }

        // Time spent in addFactRow is recorded separately as page time.
        long startNS_bitmaps = System.nanoTime();
        this.facts.addFactRow(
            this.context,
            partitionKey,
                members,
            this.resolvedMeasureMembers,
            measures
        );
        if (this.stats != null){
            this.stats.onPageProcessed(System.nanoTime()-startNS_bitmaps);
        }
        return true;
    }

    /**
     * Chooses the path per batch: only when there is no many-to-many, no cell aggregation and the
     * first row has no pre-resolved members does the batch path run. Example: a plain measure
     * group whose rows carry no members goes to onMultipleRows; the same rows with a solver list
     * go row by row.
     */
    @Override
    public boolean onNewRows(OlapBuilderContext builderContext,
                             IOlapBuilderTabularDataDef originalTable,
                             IOlapBuilderTabularDataDef tabularData,
                             List<IOlapBuilderDataColumnDef> columns,
                             @Nullable IOlapBuilderTablePartitionKey partitionKey,
                             int batchRowOffset,
                             List<IOlapBuilderTableRow> rows) {
        boolean oldM2M = this.solverList!=null;

        //------- Row aggregation :  not compatible with batch processing
        OlapFactRowAggregationType rowAggregationType = this.facts.getFactsDefinition().rowFactAggregationType();
        // A null aggregation type counts as no aggregation.
        boolean factsAggregation = ((rowAggregationType!=null) && rowAggregationType.aggregatesOverCell());

        //1) Rows with already resolved members are added one by one
        boolean resolvedMembers;
        // Only the first row is inspected, so every row of a batch is taken to share its kind; an
        // empty list counts as unresolved and takes the batch path, which returns at once.
        if (rows.size() > 0){
            Object[] firstRowMembers  = rows.get(0).hasMembers();
            resolvedMembers = (firstRowMembers!=null);
        }
        else{
            resolvedMembers = false;
        }

        if (    !oldM2M                 //not M2M
                && !factsAggregation    //no aggregation
                && !resolvedMembers) {  //no members
            return this.onMultipleRows(builderContext,originalTable, tabularData,
                    columns,partitionKey,batchRowOffset,rows);
        }

        //---------------------------------------------------------
        //2) Add row 1 by 1
        //---------------------------------------------------------
        int batchRowCount = rows.size();
        // The context's row number is absolute (offset plus index) so errors point at the source
        // row; the loop stops on the first false result.
        for (int batchRowIdx=0;batchRowIdx<batchRowCount;batchRowIdx++) {
            builderContext.setProcessingRowNumber(batchRowOffset + batchRowIdx);
            IOlapBuilderTableRow row = rows.get(batchRowIdx);
            int rowNb = batchRowOffset + batchRowIdx;
            boolean ok = this.onSingleRow(builderContext,originalTable, tabularData,columns,partitionKey,rowNb,row);
            if (!ok){
                return false;
            }
        }
        return true;
    }


    /**
     * Batch counterpart of onSingleRow: NONE mode counts all rows with zero time, otherwise the
     * whole batch is timed.
     */
    private boolean onMultipleRows(OlapBuilderContext builderContext,
                                   IOlapBuilderTabularDataDef originalTable,
                                   IOlapBuilderTabularDataDef tabularData,
                                   List<IOlapBuilderDataColumnDef> columns,
                                   @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                   int batchRowOffset,
                                   List<IOlapBuilderTableRow> rows) {

        if (this.factsProcessingMode == OlapProcessingFactsMode.NONE){
            if (this.stats != null) {
                this.stats.onFullProcessed(builderContext,rows.size(), 0L);
            }
            return true;
        }

        //--- processing
        long startNS = System.nanoTime();
        boolean ret = doOnMultipleRows(builderContext,tabularData,partitionKey,batchRowOffset,rows);
        if (this.stats != null) {
            this.stats.onFullProcessed(builderContext,rows.size(), System.nanoTime() - startNS);
        }
        return ret;
    }

    /**
     * Fills a batch info row by row with members and measures, marks the data flags if any row
     * made it, then hands the whole batch to the fact manager in one call.
     */
    private boolean doOnMultipleRows(OlapBuilderContext builderContext,
                                     IOlapBuilderTabularDataDef tabularData,
                                     @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                     int batchRowOffset,
                                     List<IOlapBuilderTableRow> rows) {
        if (builderContext.isOfflineWriteOnly()){
            return true;
        }
        if (rows.isEmpty()){
            return true;
        }

        //-----------
        //Step 1) Prepare the batch
        //-----------
        builderContext.assertNotCancelling("add-facts-rows");
        // Resolver cache of the batch kind, one per builder and thread, holding per-dimension LRU
        // caches.
        N_FactPageResolvedMembersCache resolverCache = builderContext.getOrCreateResolverCacheBP(this, Thread.currentThread());
        // The info is sized to the row count and its variant follows the fact manager's
        // partitioning.
        N_FactPageBatchInfo info = setupBatchInformation(rows.size(),partitionKey);

        //-----------
        //Step 2) Add all rows, computing member and add members / measures
        //-----------
        long startNS_resolve = System.nanoTime();
        int batchRowCount = rows.size();
        for (int batchRowIdx=0;batchRowIdx<batchRowCount;batchRowIdx++) {
            builderContext.setProcessingRowNumber(batchRowOffset + batchRowIdx);
            IOlapBuilderTableRow row = rows.get(batchRowIdx);
            addRowMembersAndMeasures(builderContext, tabularData,
                    partitionKey, resolverCache, info, row);
        }
        // Reset to -1 so later errors are not attributed to the last batch row.
        builderContext.setProcessingRowNumber(-1);
        if (this.stats != null) {
            this.stats.onResolveProcessed(System.nanoTime()-startNS_resolve);
        }
        // When every row was unresolved nothing is flagged and the fact manager is not called.
        if (!info.hasData()){
            return true;
        }

        this.withData.set(true);
        if (partitionKey != null){
                synchronized (this.partitionsWithData){
                    this.partitionsWithData.add(partitionKey);
                }
        }

        //-----------
        //Step 3) Add the batch to the facts
        //-----------
        OlapFactRowAggregationType rowAggregationType = this.facts.getFactsDefinition().rowFactAggregationType();
        // These checks mirror the routing in onNewRows; reaching them with aggregation or solvers
        // throws a RuntimeException.
        if ( (rowAggregationType!=null) && rowAggregationType.aggregatesOverCell()){
            throw new RuntimeException("internal error: facts aggregation not supported in batch processing");
        }
        if (this.solverList!=null){
            throw new RuntimeException("internal error: m2m not supported in batch processing");
        }

        long startNS_bitmaps = System.nanoTime();
        this.facts.addFactRows(context,info);
        if (this.stats != null) {
            this.stats.onPageProcessed(System.nanoTime() - startNS_bitmaps);
        }
        return true;
    }

    /**
     * Picks the batch-info variant: NONE gives the unpartitioned one, DATA_TABLE_DEFINED one bound
     * to the partition key, OLAP_LEVEL_DEFINED one bound to the partitioning level and its
     * dimension's position; any other value throws.
     */
    private N_FactPageBatchInfo setupBatchInformation(int batchMaxRowCount,
                                                      @Nullable IOlapBuilderTablePartitionKey partitionKey) {
        S_SchemaDef schemaDef = this.cube.getSchema().getClusterSchemaDef();
        int hierarchyCount = schemaDef.getIndexingHierarchyArraySize();
        IOlapBuilderBaseFactsDef factsDefinition = getFactsDefinition();
        OlapPartitioningType partitioningType = this.facts.getPartitionType();
        switch (partitioningType){
            case NONE:
                return new N_FactPageBatchInfoNP(batchMaxRowCount,
                        this.indexingHierarchyIndicesAndM2M /*may add m2m*/,
                        this.resolvedMeasureMembers,hierarchyCount);
            case DATA_TABLE_DEFINED:
                return new N_FactPageBatchInfoTP(batchMaxRowCount,
                        this.indexingHierarchyIndicesAndM2M,
                        this.resolvedMeasureMembers,
                        partitionKey,hierarchyCount);
            case OLAP_LEVEL_DEFINED: {
                OlapLevel partitioningLevel = factsDefinition.getPartitioningLevel();
                OlapDimension partitioningDimension = partitioningLevel.getDimension();
                int partitioningDimensionIndex = -1;
                int dimensionCount = this.dimensions.size();
                // Example: resolved dimensions [Time, Product] with the partitioning level in
                // Product give index 1; a dimension not found leaves -1 and throws below.
                for (int dimensionIndex = 0; dimensionIndex < dimensionCount; dimensionIndex++) {
                    OlapDimension dimension = this.resolvedDimensions[dimensionIndex];
                    if (partitioningDimension.equals(dimension)) {
                        partitioningDimensionIndex = dimensionIndex;
                        break;
                    }
                }
                if (partitioningDimensionIndex == -1) {
                    throw new RuntimeException("internal error: unexpected missing partitioning level [" + partitioningLevel.getNameX() + "] dimension");
                }

                return new N_FactPageBatchInfoLP(batchMaxRowCount,
                        this.indexingHierarchyIndicesAndM2M,
                        this.resolvedMeasureMembers,
                        partitioningDimension,
                        partitioningDimensionIndex,
                        partitioningLevel,hierarchyCount);
            }
            default:
                throw new RuntimeException("internal error: unexpected facts partitioning ["+partitioningType+"]");
        }
    }

    /**
     * Adds one row to the batch; a row that fails on any dimension leaves no members, no measures
     * and no completed row in the batch.
     */
    private void addRowMembersAndMeasures(OlapBuilderContext builderContext,
                                          IOlapBuilderTabularDataDef tabularData,
                                          @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                          N_FactPageResolvedMembersCache resolverCache,
                                          N_FactPageBatchInfo info,
                                          IOlapBuilderTableRow row) {
        Object levelPartition;
        // With level partitioning the partitioning dimension is resolved first so its members can
        // select the partition; if they cannot be resolved the row is dropped before onRowStarted.
        if (info.isLevelPartitioning()){
            int dimensionIndex = info.getLevelPartitioningDimensionIndex();
            OlapDimension dimension = this.resolvedDimensions[dimensionIndex];
            OlapLevel[] levels = this.resolvedLevels[dimensionIndex];
            IOlapBridgeResolver bridge = this.resolvedBridges[dimensionIndex];
            IOlapBuilderDataViewLinksDef links = this.resolvedLinks[dimensionIndex];

            OlapMember[] members = resolveLevelPartitionMembers(builderContext, tabularData, partitionKey,
                    dimension, dimensionIndex, links, levels, bridge, row);
            if (members==null){
                return; //row not added
            }
            levelPartition = info.resolveLevelPartition(this, members);
        }
        else{
            levelPartition = null;
        }

        //----- row
        int rowIndex = info.onRowStarted(levelPartition);

        //----- members
        int dimensionCount = this.dimensions.size();
        boolean resolved = true;

        // The decorator is applied after the partition choice, so the partition comes from the
        // undecorated row while members and measures come from the decorated one.
        row = (this.rowDecorator != null) ? this.rowDecorator.decorateRow(row) : row;

        // The index advances only on success; a failure breaks out, so the loop never repeats a
        // dimension.
        for (int dimensionIndex = 0; dimensionIndex < dimensionCount; ) {
            OlapDimension dimension = this.resolvedDimensions[dimensionIndex];
            OlapLevel[] levels = this.resolvedLevels[dimensionIndex];
            IOlapBridgeResolver bridge = this.resolvedBridges[dimensionIndex];
            IOlapBuilderDataViewLinksDef links = this.resolvedLinks[dimensionIndex];

            boolean added = addRowMembers(
                    builderContext,
                    tabularData, partitionKey,
                    resolverCache,
                    info, levelPartition,
                    dimension, dimensionIndex,
                    links, levels, bridge, row,
                    rowIndex);
            if (added){
                dimensionIndex++;
            }
            else{
                resolved = false;
                // Members already placed for earlier dimensions are cleared. Example: a failure on
                // dimension 2 clears dimensions 0 and 1 at this rowIndex.
                for (int dimIdx=0;dimIdx<dimensionIndex;dimIdx++){
                    info.clearMember(levelPartition, this.resolvedDimensions[dimIdx],rowIndex);
                }
                break;
            }
        }

        //----- measures if resolved members
        if (resolved){
            Object[] measures = extractMeasures(row);
            info.addMeasures(levelPartition,measures,rowIndex);
            info.onRowAdded(levelPartition);
        }
    }

    /**
     * Builds the member key with the base class's createMemberKey; a key error is logged, reported
     * and gives null when unresolved rows are accepted, otherwise it is rethrown. Key lookup then
     * goes through resolveRowMembersFromKey, which may also return null.
     */
    @Nullable
    public OlapMember[] resolveLevelPartitionMembers(OlapBuilderContext builderContext,
                                                     IOlapBuilderTabularDataDef tabularData,
                                                     @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                                     OlapDimension dimension, int dimensionIndex,
                                                     IOlapBuilderDataViewLinksDef links,
                                                     OlapLevel[] levels, IOlapBridgeResolver bridge,
                                                     IOlapBuilderTableRow row) {

        Object key;
        try {
            key = createMemberKey(dimension, bridge, row,links);
        }
        catch (OlapBuilderFactSolveRowError error){
            if (isAcceptUnresolvedRows()){
                logUnresolvedRows(builderContext,error.getDimension(),
                        ()->error.getError().getMessage());
                builderContext.reportUnresolvedRow(
                        this.cube,
                        this.facts.getFactsDefinition(),
                        tabularData,
                        partitionKey,
                        row);
                return null;
            }
            throw error.getError();
        }
        return resolveRowMembersFromKey(
                builderContext,tabularData,partitionKey,dimension,links,levels,row,key);
    }


    /**
     * Resolves one dimension of a row into the batch using a per-dimension LRU cache, returning
     * false when the row must be dropped. On a cache miss the members are resolved and, when
     * valid, stored for the next rows with the same key.
     */
    @SuppressWarnings("unchecked")
    private boolean addRowMembers(OlapBuilderContext builderContext,
                                  IOlapBuilderTabularDataDef tabularData,
                                  @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                  N_FactPageResolvedMembersCache resolverCache,
                                  N_FactPageBatchInfo info,
                                  @Nullable Object levelPartition,
                                  OlapDimension dimension, int dimensionIndex,
                                  IOlapBuilderDataViewLinksDef links,
                                  OlapLevel[] levels,
                                  @Nullable IOlapBridgeResolver bridge,
                                  IOlapBuilderTableRow row,
                                  int rowIndex) {
        List<IOlapBuilderDataColumnDef> keyColumns = links.getToColumns();
        Comparable nativeKeyValue = row.getJavaNativeDataValueForResolveMembers(dimensionIndex,keyColumns);
        // Key adaptation only applies to single-column keys; with a bridge, a value replaced by
        // adaptKeyValue (an identity change) is rejected as UNEXPECTED_ERROR.
        if (keyColumns.size()==1) {
            Comparable newKey = dimension.adaptKeyValue(nativeKeyValue);
            if ((bridge!=null) && (newKey != nativeKeyValue)){
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR,
                        "Dimension ["+dimension.getNameX()+"] :  Bridge not supported when adapting a Time column to a Date (please change input column to DATE)");
            }
            nativeKeyValue = newKey;
        }
        try {
            CdLRUCacheI<Object, N_FactPageMembers> resolverCacheD = resolverCache.getCache(dimensionIndex);
            N_FactPageMembers cached;
            Comparable keyValueForCache;
            // getPrev is tried with the raw value first; on a miss the cache key is the bridge's
            // value (or the raw value without a bridge), and a hit there is also stored with
            // putPrev under the raw value. A null raw value or null cache key calls nil() and
            // skips the cache.
            if (nativeKeyValue != null) {
                cached = resolverCacheD.getPrev(nativeKeyValue);
                if (cached == null){
                    keyValueForCache = (bridge != null) ?
                            bridge.getValuesForCache(nativeKeyValue,useUnknownMembers) :
                            nativeKeyValue;
                    if (keyValueForCache != null) {
                        cached = resolverCacheD.get(keyValueForCache);
                        if (cached != null){
                            resolverCacheD.putPrev(nativeKeyValue, cached);
                        }
                    }
                    else {
                        resolverCacheD.nil();
                        keyValueForCache = null;
                        cached = null;
                    }
                }
                else{
                    keyValueForCache = null;
                }
            } else {
                resolverCacheD.nil();
                keyValueForCache = null;
                cached = null;
            }
            // Cache hit: the stored members are replayed into the batch without any lookup.
            if (cached!=null){
                return addRowMembersFromKeyFromCache_NG(info,levelPartition, cached,rowIndex);
            }
            // Cache miss: the key is built from the already read value so the row is not read
            // twice.
            Object key = createMemberKeyFromNativeKeyValue(dimension,bridge,links,nativeKeyValue);
            return addRowMembersFromKeyAndCache_NG(
                    builderContext,tabularData,partitionKey,resolverCacheD,
                    info,levelPartition, dimension,
                    links,levels,nativeKeyValue,keyValueForCache,key,row,rowIndex);
        }
        catch (OlapBuilderFactSolveRowError error){
            // Returning false makes addRowMembersAndMeasures clear the earlier dimensions and drop
            // the row.
            if (isAcceptUnresolvedRows()){
                logUnresolvedRows(builderContext,error.getDimension(),
                        ()->error.getError().getMessage());
                builderContext.reportUnresolvedRow(
                        this.cube,
                        this.facts.getFactsDefinition(),
                        tabularData,
                        partitionKey,
                        row);
                return false;
            }
            throw error.getError();
        }
    }

    private boolean addRowMembersFromKeyFromCache_NG(N_FactPageBatchInfo info,
                                                     @Nullable Object levelPartition,
                                                     N_FactPageMembers members,
                                                     int rowIndex) {
        // Replays every cached member into the batch at this row; never fails.
        members.forEachMember(member->info.addMember(levelPartition,member, rowIndex));
        return true;
    }

    /**
     * Resolves members for a key, adds each one to the batch while recording it in a new cache
     * entry, and stores that entry under the raw and cache keys only when isValid says it can be
     * reused.
     */
    private boolean addRowMembersFromKeyAndCache_NG(OlapBuilderContext builderContext,
                                                    IOlapBuilderTabularDataDef tabularData,
                                                    @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                                    CdLRUCacheI<Object,N_FactPageMembers> resolverCache,
                                                    N_FactPageBatchInfo info,
                                                    @Nullable Object levelPartition,
                                                    OlapDimension dimension,
                                                    IOlapBuilderDataViewLinksDef links,
                                                    OlapLevel[] levels,
                                                    @Nullable Comparable nativeKeyValue,
                                                    @Nullable Comparable keyValueForCache,
                                                    @Nullable Object key,
                                                    IOlapBuilderTableRow row,
                                                    int rowIndex) {
        OlapMember[] members = resolveRowMembersFromKey(
                builderContext,tabularData,partitionKey,dimension,links,levels,row,key);
        // Null means the row was already reported as unresolved.
        if (members == null){
            return false;
        }

        N_FactPageMembers cachedMembers = new N_FactPageMembers(links);
        // Members go through OlapFactMemberLineHelper so each produced member is both cached and
        // added to the batch in one action.
        OlapFactMemberLineHelper.resolveMembersWithAction(builderContext, members,member->
                addRowMemberAndCache(info,cachedMembers,levelPartition,member, rowIndex)
        );
        if (cachedMembers.isValid()){
            if (nativeKeyValue!=null){
                resolverCache.putPrev(nativeKeyValue, cachedMembers);
            }
            if (keyValueForCache!=null){
                resolverCache.put(keyValueForCache, cachedMembers);
            }
        }
        return true;
    }

    /**
     * A non-null solver list routes to the many-to-many variant, which throws.
     */
    private void addRowMemberAndCache(N_FactPageBatchInfo info,
                                      N_FactPageMembers cachedMembers,
                                      @Nullable Object levelPartition,
                                      OlapMember member, int rowIndex) {
        if (this.solverList!=null){
            addRowMemberAndCacheWithM2M(info,cachedMembers,levelPartition,member, rowIndex);
        }
        else{
            addRowMemberAndCacheWithoutM2M(info,cachedMembers,levelPartition,member, rowIndex);
        }
    }

    private void addRowMemberAndCacheWithM2M(N_FactPageBatchInfo info,
                                             N_FactPageMembers cachedMembers,
                                             @Nullable Object levelPartition,
                                             OlapMember member, int rowIndex) {
        // The batch path has no many-to-many support, so this always throws.
        throw new RuntimeException("internal error: m2m not supported in batch processing");
    }

    private void addRowMemberAndCacheWithoutM2M(N_FactPageBatchInfo info,
                                                N_FactPageMembers cachedMembers,
                                                @Nullable Object levelPartition,
                                                OlapMember member, int rowIndex) {
        // Recorded in the cache entry first, then in the batch at the row's index.
        cachedMembers.addMember(member);
        info.addMember(levelPartition,member, rowIndex);
    }

    /**
     * Turns a member key into members, in this order: a null key needs the unknown member
     * (useUnknownMembers on and the dimension supplying one) or throws; a found key returns its
     * members; a missing key falls back to the unknown member, then to logging and reporting with
     * null when unresolved rows are accepted, and otherwise throws a not-found error.
     */
    @Nullable
    private OlapMember[] resolveRowMembersFromKey(OlapBuilderContext builderContext,
                                                  IOlapBuilderTabularDataDef tabularData,
                                                  @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                                  OlapDimension dimension,
                                                  IOlapBuilderDataViewLinksDef links,
                                                  OlapLevel[] levels, IOlapBuilderTableRow row,
                                                  @Nullable Object key) {
        if (key == null) {
            OlapMember member = this.useUnknownMembers ? dimension.getUnknownMemberForFacts() : null;
            if (member == null) {
                throw new RuntimeException("internal error: unexpected missing unknown member");
            }
            return new OlapMember[]{member};
        }
        OlapMember[] members = lookupMemberByKey(dimension, levels, links, key);
        if (members != null) {
            return members;
        }
        OlapMember member = this.useUnknownMembers ? dimension.getUnknownMemberForFacts() : null;
        if (member != null) {
            return new OlapMember[]{member};
        }
        if (isAcceptUnresolvedRows()){
            logUnresolvedRows(builderContext,dimension,
                        ()->"facts ["+getFactName()+"] unresolved row for dimension ["
                            +dimension.getName(OlapNameContext.DEFAULT_VALUES)+"] ( reporting first row only : unresolved member key ["+key+"] )");
                builderContext.reportUnresolvedRow(
                        this.cube,
                        this.facts.getFactsDefinition(),
                        tabularData,
                        partitionKey,
                        row);
                return null;
        }
        // The error names the key, the dimension and its link columns; without levels it uses
        // FACTS_MEMBER_KEY_NOT_FOUND with a range-indexing note, otherwise the level-aware code
        // with the level names.
        OlapMemberKey memberKey = buildKey(links,key);
        String keyColumns = CdCollections.toString(links.getToColumns(),"");
        if (levels==null){
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.FACTS_MEMBER_KEY_NOT_FOUND,
                    getFactName(),
                    memberKey.toString(),
                    dimension.getName(this.nameContext),
                    keyColumns,
                    dimension.isIndexingByRange() ? ", is Indexing by Range" : ""
            );
        }
        String names = ONames.name4Log(Arrays.asList(levels));
        throw new OlapBuilderErrorException(
                OlapBuilderErrorCode.FACTS_MEMBER_KEY_NOT_FOUND_WITH_LEVEL,
                getFactName(),
                memberKey.toString(),
                dimension.getName(this.nameContext),
                names,
                keyColumns
        );
    }

    /**
     * Same ordering as in doOnSingleRow: slot i holds the value for resolvedMeasureMembers[i],
     * possibly null if the row has no value.
     */
    private Object[] extractMeasures(IOlapBuilderTableRow row) {
        Object[] values = new Object[this.resolvedMeasureDefs.length];
        for (int idx=0;idx<values.length;idx++){
            IOlapBuilderMeasureDef measureDef = this.resolvedMeasureDefs[idx];
            IOlapBuilderDataColumnDef measureColumn = measureDef.getColumn();
            values[idx] = row.getJavaNativeDataValue(measureColumn);
        }
        return values;
    }

    //--------------------------------------------------------------------------
    // Naming / getters
    //--------------------------------------------------------------------------

    @Override
    protected String getFactName() { return this.facts.getName(); }

    /**
     * Definition comes from the fact manager, and it supplies the aggregation type and
     * partitioning level used above.
     */
    @Override
    public IOlapBuilderBaseFactsDef getFactsDefinition() { return this.facts.getFactsDefinition(); }

    //--------------------------------------------------------------------------
    //	Test code
    //--------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        //collect
        List<String>values = new ArrayList<>();
        // Reads every line of a local CSV file into memory before counting.
        BufferedReader pr = new BufferedReader(new FileReader("/tmp/_ledgerAccount.csv"));
        String line = null;
        while ((line=pr.readLine())!=null){
            values.add(line);
        }
        // Counts lines equal to the line just before them, printing the running count at every
        // index that is a multiple of 100000 before that line is counted. Example: lines a, a, b,
        // b, b give a count of 3.
        String prevValue = null;
        int hit = 0;
        for (int ii=0;ii<values.size();ii++) {
            if (ii % 100000 == 0) {
                System.out.println(hit);
            }
            String value = values.get(ii);
            if (value.equals(prevValue)){
                hit++;
            }
            prevValue = value;
        }
        // Only a blank line is printed after the loop.
        System.out.println();

    }

    //--------------------------------------------------------------------------
    //	Solver
    //--------------------------------------------------------------------------

    static class Solver {

        /**
         * Definition this solver was built from.
         */
        private final OlapBuilderM2MDef m2mDef;
        /**
         * 'from' dimensions, sorted with the many-to-many comparator.
         */
        private final List<OlapDimension> from;
        /**
         * 'to' dimensions, sorted likewise; their hierarchies extend the indexing list in the
         * constructor.
         */
        private final List<OlapDimension> to;
        /**
         * Schema many-to-many object for the definition.
         */
        private final OlapBuilderM2M m2m;


        /**
         * Stores the lists as given; initialize passes them already sorted.
         */
        public Solver(OlapBuilderM2MDef m2mDef,
                      List<OlapDimension> from,
                      List<OlapDimension> to,
                      OlapBuilderM2M m2m) {
            this.m2mDef = m2mDef;
            this.from = from;
            this.to = to;
            this.m2m = m2m;
        }

        public OlapBuilderM2MDef getM2mDef() { return this.m2mDef; }
        public List<OlapDimension> getFrom() { return this.from; }
        /**
         * Read by the constructor to add the 'to' dimensions' hierarchies to the indexing list.
         */
        public List<OlapDimension> getTo() { return this.to; }
        public OlapBuilderM2M getM2m() { return this.m2m; }
    }

}
