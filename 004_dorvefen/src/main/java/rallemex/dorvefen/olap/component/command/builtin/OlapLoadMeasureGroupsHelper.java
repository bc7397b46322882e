/*
 * Loads a single measure group (facts) of one cube into an already loaded schema. unsafeLoadPhaseI
 * rebuilds a schema definition from the loaded schema's factory and solves its references. It then
 * picks the cube and facts by case-insensitive name and takes the tables under the facts' data
 * view as the requested tables. The load is rejected if any of those tables also feeds other
 * facts, a many-to-many definition or a dimension. Next it builds a new regular cube with a fact
 * builder listening on the data view. Finally it either reads the tables, recording
 * incremental-load save points around the read, or restores facts from the builder context. The
 * savePoints map is shared state: it is filled just before table processing and read just after
 * it.
 */
package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.common.collection.CdSetList;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderContextMode;
import rallemex.dorvefen.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.enums.OlapIncrementalLoadStrategy;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.facts.OlapFactCubeManager;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;
import rallemex.dorvefen.olap.util.OlapNameUtils;

import gnu.trove.THashMap;
import gnu.trove.TObjectHashingStrategy;

import java.util.List;
import java.util.Map;

public class OlapLoadMeasureGroupsHelper extends OlapLoadEntityHelper<OlapBuilderLoadMeasureGroupContext, OlapEngineLoadMeasureGroupParams> {

    /**
     * Save points per requested table, keyed by table id rather than by object identity or equals.
     * Two distinct definition objects with the same getId() share one entry, so a lookup with a
     * definition from another build still finds it. A table whose getId() is null throws a
     * NullPointerException in both hashing and comparison.
     */
    private Map<IOlapBuilderDataTableDef, IncrLoadTableSavePoint> savePoints = new THashMap<>(new TObjectHashingStrategy<IOlapBuilderDataTableDef>() {

        @Override
        public int computeHashCode(final IOlapBuilderDataTableDef object) {
            final String id = object.getId();
            return id.hashCode();
        }

        @Override
        public boolean equals(final IOlapBuilderDataTableDef o1, final IOlapBuilderDataTableDef o2) {
            final String id1 = o1.getId();
            final String id2 = o2.getId();
            return id1.equals(id2);
        }
    });

    public OlapLoadMeasureGroupsHelper(final OlapEngineRequestContext olapEngineRequestContext) {
        super(olapEngineRequestContext);
    }

    /**
     * Public entry point; all work goes through the inherited loadEntity with these params.
     */
    public OlapSchemaLifeCycleStatus loadMeasureGroup(final OlapEngineLoadMeasureGroupParams params) {
        return loadEntity(params);
    }

    @Override
    protected OlapBuilderContext createBuilderContext(final OlapEngineLoadMeasureGroupParams params, final OlapSchema loadedSchema) {
        // The builder context is created in LOAD_MEASURE_GROUPS mode and gets the already loaded
        // schema, so later steps work against the existing schema.
        return new OlapBuilderContext(olapEngineRequestContext, params, OlapBuilderContextMode.LOAD_MEASURE_GROUPS, null, loadedSchema);
    }

    @Override
    protected void unsafeLoadPhaseI(final OlapBuilderLoadMeasureGroupContext eContext, final OlapEngineLoadMeasureGroupParams params, final OlapBuilderContext context, final OlapSchema loadedSchema) {
        // The pool is handed to table processing and closed in the finally block below.
        final OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
        final OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
        final IOlapBuilderSchemaDefFactory schemaDefFactory = loadedSchema.getDefinitionFactory();
        final IOlapBuilderSchemaDef schemaDef = schemaDefFactory.createSchemaDefinition(connectionPool, errorManager);
        final OlapBuilderReferenceSolver referenceSolver = OlapBuilderSchemaMain.createReferenceSolver(errorManager, schemaDef);
        // References are solved before any cube, facts or data-view lookup below reads the
        // definition graph.
        OlapBuilderSchemaMain.solveReferences(errorManager, schemaDef, referenceSolver);
        final IOlapBuilderCubeDef cubeDef = setupCubeDef(eContext, params, schemaDef);
        final RequestedFactsDef requestedFactsDef = setupRequestedFactsDef(eContext, params, schemaDef, cubeDef);
        final List<IOlapBuilderDataTableDef> requestedTableDefs = setupRequestedTableDef(params, schemaDef, requestedFactsDef.factsDef);

        if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested table(s) [" + OlapNameUtils.availables(requestedTableDefs) + "]");
        }
        // Validation runs before the cluster context, listeners or cube are set up, so a
        // conflicting table aborts the load before any of that state is created.
        validateTablesUsage(eContext, schemaDef, requestedFactsDef.factsDef, requestedTableDefs);
        context.createClusterContext(null, null);
        // Listeners are cleared before setupRequestedCubes attaches the fact builder and the save
        // points attach their own, so only those are registered for the read.
        OlapBuilderSchemaMain.removeAllListeners(schemaDef);
        final IOlapFactListFactory dimensionsColumnFactory = OlapBuilderSchemaMain.setupDimensionsColumnListFactory(olapEngineRequestContext, loadedSchema);
        final IOlapFactListFactory factsColumnFactory = OlapBuilderSchemaMain.setupFactsColumnListFactory(olapEngineRequestContext, loadedSchema);
        final S_FactBitmapContainerFactory factsBitmapContainerFactory = OlapBuilderSchemaMain.setupFactsBitmapContainerFactory(olapEngineRequestContext, loadedSchema);
        final List<OlapRegularCube> requestedCubes = setupRequestedCubes(eContext, context, schemaDef, requestedFactsDef, dimensionsColumnFactory, factsColumnFactory, factsBitmapContainerFactory, loadedSchema);

        if (schemaLogger.isInfoEnabled()) {
            for (final OlapRegularCube regularCube : requestedCubes) {
                schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " requested cube [" + regularCube.getNameX() + "]");
            }
        }
        try {
            // Not restoring: create save points, read the tables, push save points into the
            // schema, then notify. Restoring: rebuild facts and their content from the context
            // instead of reading tables. Unresolved rows are restored only for the requested
            // tables, but save points are restored for every data table of the schema.
            if (!context.isRestoring()) {
                setupRequestedFactsTableForIncrLoadStarted(loadedSchema, requestedFactsDef, requestedTableDefs);
                processRequestedFactsTable(eContext, context, connectionPool, params, requestedTableDefs);
                setupRequestedFactsTableForIncrLoadDone(eContext, loadedSchema, requestedFactsDef, requestedTableDefs);
                onRequestedFactsTableProcessed(context, requestedCubes);
            }
            else {
                context.restoreFacts(requestedCubes);
                context.restoreFactsContent();
                onRequestedFactsTableProcessed(context, requestedCubes);
                context.restoreCubesUnresolvedRows(requestedTableDefs);
                context.restoreIncrLoadSavePoints(OlapBuilderSchemaMain.allDataTables(schemaDef));
            }
        }
        finally {
            connectionPool.close();
        }
    }

    /**
     * Creates a save point for each requested table whose strategy tracks loads. A null or
     * NO_UPDATE strategy skips only that table, and later tables in the list are still handled.
     */
    private void setupRequestedFactsTableForIncrLoadStarted(final OlapSchema loadedSchema, final RequestedFactsDef requestedFactsDef, final List<IOlapBuilderDataTableDef> requestedTableDefs) {
        for (final IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
            final OlapIncrementalLoadStrategy strategy = requestedTableDef.getIncrementalLoadStrategy();
            if (strategy == null) {
                continue;
            }
            switch (strategy) {
                case NO_UPDATE:
                    continue;
                case INCREMENTAL:
                case INCREMENTAL_TRIGGER:
                case FULL_RELOAD:
                    final IncrLoadTableSavePoint savePoint = new IncrLoadTableSavePoint(requestedTableDef);
                    // The save point is registered on the table's fact loading, so it records
                    // during processRequestedFactsTable. That is why this must run before that
                    // call.
                    savePoint.addListenerForLoadFacts(requestedTableDef);
                    savePoints.put(requestedTableDef, savePoint);
                    continue;
                default:
                    // Any strategy not listed above is treated as an internal error and aborts
                    // before any table is read.
                    throw new RuntimeException("internal error: unexpected incr. load strategy [" + strategy + "]");
            }
        }
    }

    /**
     * Stores each recorded save point into the loaded schema after the tables were read. It
     * returns at once when no requested table had a tracking strategy. Tables with NO_UPDATE or a
     * null strategy have no entry and are skipped.
     */
    private void setupRequestedFactsTableForIncrLoadDone(final OlapBuilderLoadMeasureGroupContext context, final OlapSchema loadedSchema, final RequestedFactsDef requestedFactsDef,
            final List<IOlapBuilderDataTableDef> requestedTableDefs) {
        if (savePoints.isEmpty()) {
            return;
        }
        for (final IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
            final IncrLoadTableSavePoint savePoint = savePoints.get(requestedTableDef);
            if (savePoint != null) {
                loadedSchema.updateIncrLoadSavePoints(context, requestedTableDef, savePoint);
            }
        }
    }

    /**
     * Returns the first cube whose name matches case-insensitively; for example, a requested
     * "sales" matches a cube named "Sales". A null cube list or no match throws
     * LOAD_MEASURE_GROUP_UNKNOWN_CUBE listing the available cube names.
     */
    private IOlapBuilderCubeDef setupCubeDef(final OlapBuilderLoadMeasureGroupContext eContext, final OlapEngineLoadMeasureGroupParams params, final IOlapBuilderSchemaDef schemaDef) {
        final String requestedCubeName = params.getCubeName();
        final List<IOlapBuilderCubeDef> cubes = schemaDef.getCubes();
        if (cubes != null) {
            for (final IOlapBuilderCubeDef cube : cubes) {
                if (OlapCaseInsensitiveName.equals(requestedCubeName, cube.getName())) {
                    return cube;
                }
            }
        }
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_UNKNOWN_CUBE, requestedCubeName, OlapNameUtils.availables(cubes));
    }

    /**
     * Chooses the facts to load inside the given cube. With no measure group name, the cube must
     * have exactly one facts: one facts is selected and logged. Zero facts, two facts or a null
     * list throw LOAD_MEASURE_GROUP_MISSING_FACTS. With a name, the first case-insensitive match
     * wins, else LOAD_MEASURE_GROUP_UNKNOWN_FACTS.
     */
    private RequestedFactsDef setupRequestedFactsDef(final OlapBuilderLoadMeasureGroupContext eContext, final OlapEngineLoadMeasureGroupParams params, final IOlapBuilderSchemaDef schemaDef, final IOlapBuilderCubeDef cubeDef) {
        final String requestedMeasureGroupName = params.getMeasureGroupName();
        final List<IOlapBuilderBaseFactsDef> factDefs = cubeDef.getFacts();
        if (requestedMeasureGroupName == null) {
            if (factDefs != null && factDefs.size() == 1) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " single facts selected [cube:" + cubeDef.getName() + "] [facts:" + factDefs.get(0).getName() + "]");
                }
                return new RequestedFactsDef(cubeDef, factDefs.get(0));
            }
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_MISSING_FACTS, OlapNameUtils.availables(factDefs));
        }
        if (factDefs != null) {
            for (final IOlapBuilderBaseFactsDef factDef : factDefs) {
                if (OlapCaseInsensitiveName.equals(requestedMeasureGroupName, factDef.getName())) {
                    return new RequestedFactsDef(cubeDef, factDef);
                }
            }
        }
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_UNKNOWN_FACTS, requestedMeasureGroupName, OlapNameUtils.availables(factDefs));
    }

    /**
     * Every table underlying the facts' data view is requested; there is no per-table selection
     * from params.
     */
    private List<IOlapBuilderDataTableDef> setupRequestedTableDef(final OlapEngineLoadMeasureGroupParams params, final IOlapBuilderSchemaDef schemaDef, final IOlapBuilderBaseFactsDef requestedFactsDef) {
        final IOlapBuilderTabularDataDef dataView = requestedFactsDef.getDataView();
        return dataView.getUnderlyingTables();
    }

    /**
     * Makes sure the requested tables feed nothing but the requested facts, checking three kinds
     * of users in turn. For facts of any cube and for many-to-many definitions, a table in use
     * elsewhere fails unless that user equals the requested facts itself. For dimensions there is
     * no exclusion: any dimension reading a requested table fails. For example, a table T under
     * requested facts F1 and also under dimension D throws
     * LOAD_MEASURE_GROUP_DUPLICATED_USAGE_DIMENSION. Each failure is logged as an error before the
     * exception is thrown.
     */
    private void validateTablesUsage(final OlapBuilderLoadMeasureGroupContext eContext, final IOlapBuilderSchemaDef schemaDef, final IOlapBuilderBaseFactsDef requestedFactsDefs, final List<IOlapBuilderDataTableDef> requestedTableDefs) {
        final List<IOlapBuilderCubeDef> cubeDefs = schemaDef.getCubes();
        if (cubeDefs != null) {
            for (final IOlapBuilderCubeDef cubeDef : cubeDefs) {
                final List<IOlapBuilderBaseFactsDef> factsDefs = cubeDef.getFacts();
                for (final IOlapBuilderBaseFactsDef factsDef : factsDefs) {
                    final IOlapBuilderTabularDataDef view = factsDef.getDataView();
                    final CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
                    for (final IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
                        if (tables.contains(requestedTableDef) && !factsDef.equals(requestedFactsDefs)) {
                            schemaLogger.error("[schema] " + eContext.commandForLogsAndErrors() + " duplicated usage of requested table(s) [" + OlapNameUtils.availables(requestedTableDefs) + "] - used in facts : " + cubeDef.getName() + " / " + factsDef.getName());
                            throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_DUPLICATED_USAGE_FACTS, requestedFactsDefs.getName(), OlapNameUtils.availables(requestedTableDefs), cubeDef.getName(), factsDef.getName());
                        }
                    }
                }
            }
        }
        final List<IOlapBuilderManyToManyFactsDef> m2mDefs = schemaDef.getDimManyToManyDef();
        if (m2mDefs != null) {
            for (final IOlapBuilderManyToManyFactsDef m2mDef : m2mDefs) {
                final IOlapBuilderTabularDataDef view = m2mDef.getDataView();
                final CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
                for (final IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
                    if (tables.contains(requestedTableDef) && !m2mDef.equals(requestedFactsDefs)) {
                        schemaLogger.error("[schema] " + eContext.commandForLogsAndErrors() + " duplicated usage of requested table(s) [" + OlapNameUtils.availables(requestedTableDefs) + "] - used in many-2-many : " + m2mDef.getName());
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_DUPLICATED_USAGE_M2M, requestedFactsDefs.getName(), OlapNameUtils.availables(requestedTableDefs), m2mDef.getName());
                    }
                }
            }
        }
        final List<IOlapBuilderDimensionDef> dimensionDefs = schemaDef.getDimensions();
        if (dimensionDefs != null) {
            for (final IOlapBuilderDimensionDef dimensionDef : dimensionDefs) {
                final IOlapBuilderTabularDataDef view = dimensionDef.getDataView();
                final CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
                for (final IOlapBuilderDataTableDef requestedTableDef : requestedTableDefs) {
                    if (tables.contains(requestedTableDef)) {
                        schemaLogger.error("[schema] " + eContext.commandForLogsAndErrors() + " duplicated usage of requested table(s) [" + OlapNameUtils.availables(requestedTableDefs) + "] - used in dimension : " + dimensionDef.getName());
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_MEASURE_GROUP_DUPLICATED_USAGE_DIMENSION, requestedFactsDefs.getName(), OlapNameUtils.availables(requestedTableDefs), dimensionDef.getName());
                    }
                }
            }
        }
    }

    /**
     * Builds the in-memory cube for the requested facts. The measures dimension and the new
     * OlapRegularCube cover all facts of the cube, but only the requested facts gets a fact
     * builder. The cube, facts and builder are registered in eContext. The returned list is
     * whatever eContext holds as requested cubes, not just the cube built here.
     */
    private List<OlapRegularCube> setupRequestedCubes(final OlapBuilderLoadMeasureGroupContext eContext, final OlapBuilderContext context, final IOlapBuilderSchemaDef schemaDef, final RequestedFactsDef requestedFactsDef,
            final IOlapFactListFactory dimensionsColumnFactory, final IOlapFactListFactory factsColumnFactory, final S_FactBitmapContainerFactory factsBitmapContainerFactory, final OlapSchema loadedSchema) {
        final IOlapBuilderCubeDef cubeDef = requestedFactsDef.cubeDef;
        final IOlapBuilderBaseFactsDef factsDef = requestedFactsDef.factsDef;
        final List<IOlapBuilderBaseFactsDef> cubeFacts = cubeDef.getFacts();
        final OlapMeasuresDimension measureDimension = setupMeasuresDimension(loadedSchema, dimensionsColumnFactory, cubeDef, cubeFacts);
        final OlapRegularCube cube = new OlapRegularCube(context, factsColumnFactory, factsBitmapContainerFactory, loadedSchema, cubeDef.getName(), cubeDef.getDescription(), cubeFacts, measureDimension);
        eContext.registerRequestedCube(cubeDef, cube);
        if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " cube setup [cube:" + cubeDef.getName() + "] [facts:" + factsDef.getName() + "]");
        }
        final OlapFactCubeManager manager = cube.getCubeFactManager();
        // Cluster information is set on the fact manager before the fact builder is created for
        // this cube.
        manager.setupClusterInformation();
        final IOlapBuilderTableListener factBuilder = factsDef.createFactBuilder(context, cube);
        final IOlapBuilderTabularDataDef dataView = factsDef.getDataView();
        // Attaches the fact builder as a table listener on the data view; this happens before
        // processTables runs.
        dataView.addListener(factBuilder);
        eContext.registerRequestedFacts(cubeDef, factsDef);
        eContext.registerFactBuilder(factBuilder, dataView);
        return eContext.getRequestedCubesX();
    }

    private void processRequestedFactsTable(final OlapBuilderLoadMeasureGroupContext eContext, final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, final OlapEngineLoadMeasureGroupParams params,
            final List<IOlapBuilderDataTableDef> requestedTables) {
        // Marks the context for fact processing and emits the started phase and event. The finally
        // block clears the flag and emits the done phase and event even when table reading throws.
        context.setForFactProcessing(true);
        context.onProgressPhase("factProcessingStarted");
        context.onProgressEvent("factProcessingStarted");
        try {
            if (schemaLogger.isInfoEnabled()) {
                for (final IOlapBuilderDataTableDef requestedTable : requestedTables) {
                    schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " table processing started [table:" + requestedTable.getName() + "] [active:" + requestedTable.hasListeners() + "]");
                }
            }
            // Reads only the requested tables, scheduled with the PARTITION policy.
            OlapBuilderTableProcessingHelper.processTables(context, connectionPool, OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION, requestedTables);
        }
        finally {
            context.setForFactProcessing(false);
            context.onProgressPhase("factProcessingDone");
            context.onProgressEvent("factProcessingDone");
        }
    }

    /**
     * Pairs the chosen cube definition with the chosen facts, so setupRequestedCubes gets both
     * from one value.
     */
    static class RequestedFactsDef {

        final IOlapBuilderCubeDef cubeDef;
        final IOlapBuilderBaseFactsDef factsDef;

        public RequestedFactsDef(final IOlapBuilderCubeDef cubeDef, final IOlapBuilderBaseFactsDef factsDef) {
            this.cubeDef = cubeDef;
            this.factsDef = factsDef;
        }
    }
}
