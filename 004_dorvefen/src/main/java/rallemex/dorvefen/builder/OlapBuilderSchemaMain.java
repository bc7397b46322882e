/*
 * Builds an OLAP schema from a schema definition, and applies incremental loads to a schema that
 * is already loaded. A full load runs create, then unsafeCreate, create, doCreate and doCreateX in
 * turn: the definition is validated, dimensions are built from their tables, cubes and their
 * measures dimensions are created, and script phase I, perspectives, many-to-many, bridges and
 * facts follow, then script phase II and cell properties. An incremental load is split in two:
 * incrementalLoadPhaseI reads changed tables into the save points, and incrementalLoadPhaseII
 * rebuilds the changed dimensions and appends facts. Row processing is driven by listeners:
 * builders are attached to table and view definitions, OlapBuilderTableProcessingHelper reads the
 * tables, and removeAllListeners clears them between stages so each stage feeds only its own
 * builders. Errors collect in an OlapBuilderErrorManager and leave as one
 * OlapContextualBigException.
 */
package rallemex.dorvefen.builder;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdSetList;
import rallemex.common.exception.ICdException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.math.CdSortingGraph;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.common.xml.CdXmlSerializable;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaPermissions;
import rallemex.dorvefen.builder.datasource.buffer.OlapBuilderBufferDataSource;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.errors.OlapBuilderError;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManagerHelper;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorsException;
import rallemex.dorvefen.builder.errors.OlapBuilderIncrLoadLimitNotAuthException;
import rallemex.dorvefen.builder.errors.OlapBuilderIncrLoadNotAuthException;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.builders.OlapBuilderNopDataTableListener;
import rallemex.dorvefen.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.dorvefen.builder.model.builders.dimension.BaseDimensionBuilder;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderBaseFactBuilder;
import rallemex.dorvefen.builder.model.builders.lookuptable.OlapLookupTable;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderColorsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHeaderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderScriptDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.dorvefen.builder.model.entityfactory.OlapDimensionFactory;
import rallemex.dorvefen.builder.model.entityfactory.OlapMeasuresDimensionFactory;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataSourceHelper;
import rallemex.dorvefen.builder.model.impl.OlapBuilderPerspective;
import rallemex.dorvefen.builder.model.impl.colors.OlapBuilderColorsBuilder;
import rallemex.dorvefen.builder.model.impl.localization.OlapBuilderLocalizationBuilder;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.dorvefen.builder.model.validation.OlapBuilderSchemaValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.type.SchemaGarbageCollectorType;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactConciseBitmapArrayContainerFactory;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactConciseBitmapBufferContainerFactory;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapIncrementalLoadStrategy;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.mdx.parser.MdxParserIdentifierHelper;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptExecutionInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.facts.OlapFactCubeManager;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.facts.column.memlist.OlapFactPaginatedListFactory;
import rallemex.dorvefen.olap.facts.column.memmaplist.OlapFactMemMapListFactory;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadInstanceManager;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadPhase;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadSavePoints;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadSchemaDef;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadUnresolvedRows;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadUnresolvedRowsM2Ms;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspective;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspectiveBuilder;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspectiveParser;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsKey;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepository;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.dorvefen.olap.schema.colors.OlapDefaultSchemaColors;
import rallemex.dorvefen.olap.schema.colors.OlapEmptySchemaColors;
import rallemex.dorvefen.olap.schema.colors.OlapSchemaColors;
import rallemex.dorvefen.olap.schema.localization.OlapDefaultSchemaLocalization;
import rallemex.dorvefen.olap.schema.localization.OlapEmptySchemaLocalization;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.olap.schema.stats.OlapDimensionStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsStats;
import rallemex.dorvefen.olap.schema.stats.OlapHierarchyStats;
import rallemex.dorvefen.olap.schema.stats.OlapIncrLoadStats;
import rallemex.dorvefen.olap.schema.stats.OlapM2MsStats;
import rallemex.dorvefen.olap.schema.stats.OlapSavePointStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFullLoadStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStatsHolder;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaTimingStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableObject;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Static helper class: it is abstract and its only constructor is private, so it is never
 * instantiated, and every entry point is a static method that gets its state through parameters
 * and the builder context.
 */
@SuppressWarnings({"DuplicatedCode"})
public abstract class OlapBuilderSchemaMain {

	// Shared naming context for every lookup by name in this class (dimensions, hierarchies,
	// measures, cubes, entities by MDX identifier), so the builder always resolves names with the
	// default values.
	static final OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;

	private OlapBuilderSchemaMain() {}

	public static OlapSchema create(OlapEngineRequestContext requestContext, IOlapEngineLoadSchemaParams params,
			OlapProperties properties, OlapFunctionRepository functionRepository, boolean stopOnError,
			IOlapBuilderSchemaDefFactory factory)
					throws OlapContextualBigException {
		// The whole build runs on the elevated copy; the caller's context gets its builder context
		// back only in the finally block below.
		OlapEngineRequestContext elevatedRequestContext = requestContext.elevateForBuilder();
		elevatedRequestContext.deactivateScriptStatementApplied();
		// Any OlapContextualBigException from the build is logged error by error, reported to the
		// builder context when one exists, and rethrown unchanged to the caller.
		try {
			return unsafeCreate(elevatedRequestContext, params, properties, functionRepository, stopOnError, factory);
		} catch (OlapContextualBigException ex) {
			List<? extends OlapContextualError> errors = ex.getErrors();
			OlapLoggers.BUILDER.error("could not create schema (most likely validation errors) : " + factory.getSchemaName());
			for (OlapContextualError error : errors) {
				OlapLoggers.BUILDER.error("-" + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
			}
			// Can be null when the failure happens before doCreateX registers its
			// OlapBuilderContext, for example when validation errors return the schema early and
			// unsafeCreate then throws.
			OlapBuilderContext builderContext = elevatedRequestContext.getBuilderContext();
			if (builderContext != null) {
				builderContext.onSchemaProcessingOnError();
			}
			throw ex;
		} finally {
			// Runs on success and on failure, so the caller's request context always ends up
			// holding whatever builder context the elevated copy has at that point.
			requestContext.setBuilderContext(elevatedRequestContext.getBuilderContext_());
		}
	}

	// First phase of an incremental load: reads the changed tables into the schema's save points
	// and returns the context that incrementalLoadPhaseII must be given. The context is created in
	// INCR_LOAD mode at phase LOADING_DATA. A null result means incremental load was deactivated
	// after an earlier error and nothing was read. Any failure is turned into one
	// OlapContextualBigException through a stop-on-error manager.
	@Nullable
	public static OlapBuilderContext incrementalLoadPhaseI(OlapEngineRequestContext engineRequestContext,
			IOlapEngineLoadSchemaParams params, OlapSchema schema)
					throws OlapBuilderIncrLoadNotAuthException, OlapBuilderIncrLoadLimitNotAuthException,
					OlapContextualBigException {
		// Incremental load is allowed when the request is licensed for it or when the schema is a
		// monitoring schema; otherwise the call fails before any work is done.
		if (!(engineRequestContext.isIncrLoadLicensed() || schema.isMonitoring())) {
			throw new OlapBuilderIncrLoadNotAuthException();
		}
		// A schema can refuse further incremental loads (acceptIncrLoad); the current count is
		// logged and a dedicated exception is thrown, separate from the licence failure above.
		if (!schema.acceptIncrLoad()) {
			OlapLoggers.BUILDER.warn("[incr. load] incr. load not accepted (" + schema.incrLoads() + ")");
			throw new OlapBuilderIncrLoadLimitNotAuthException();
		}

		OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
		try {
			if (schema.isIncrLoadDeActivatedOnError()) {
				return null;
			}

			OlapBuilderContext context = new OlapBuilderContext(engineRequestContext, params, OlapBuilderContextMode.INCR_LOAD,
					IncrLoadPhase.LOADING_DATA, schema);
			try {
				unsafeIncrementalLoadPhaseI(context, errorManager, schema);
			} catch (RuntimeException ex) {
				context.onIncrLoadWithErrorPhaseI();
				throw ex;
			}

			// With the ACTIVE collector setting, a collection is requested both locally and on the
			// cluster's engine once the data is read, each with the same 1000 ms argument.
			if (schema.getCallGC() == SchemaGarbageCollectorType.ACTIVE) {
				long ms = 1000L;
				CdSystemUtils.callGC(1000L);

				M_LocalCluster cluster = context.getCluster();
				N_OlapEngine engine = cluster.getEngine();
				engine.callGC(1000L);
			}
			return context;
		} catch (OlapBuilderErrorException ex) {
			engineRequestContext.getLoggers().builder().warn("schema incr. load (I) recoverable error", ex);
			errorManager.addError(ex.getError());
			throw errorManager.asException();
		} catch (RuntimeException ex) {
			engineRequestContext.getLoggers().builder().warn("schema incr. load (I) recoverable exception", ex);
			errorManager.addException(ex);
			throw errorManager.asException();
		}
	}

	// Reads the incremental tables in three rounds: trigger tables first, then INCREMENTAL tables,
	// then FULL_RELOAD tables, all with the POST_ORDER policy. A fresh schema definition is taken
	// from the factory, and all listeners on it and on the save points are cleared first, so only
	// the tables that filterTables registers receive rows. The connection pool lives only for this
	// call.
	private static void unsafeIncrementalLoadPhaseI(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			OlapSchema schema) {
		OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
		try {
			if (context.incrLoadPhase() != IncrLoadPhase.LOADING_DATA) {
				throw new RuntimeException("internal error : inconsistent incr-load phase [" + context.incrLoadPhase() + "]");
			}

			IOlapBuilderSchemaDef schemaDef = schema.getDefinitionFactory().createSchemaDefinition(connectionPool,
					errorManager);
			IncrLoadSavePoints incrementalLoad = schema.getIncrementalLoad();
			removeAllListeners(schemaDef);
			incrementalLoad.removeAllListeners();
			List<IOlapBuilderDataTableDef> tables = new ArrayList<>();
			// Keeps only the tables the save points handle; tables outside incremental loading are
			// never read here.
			onAllDataTables(schemaDef, (dataTable) -> {
				if (incrementalLoad.handlesTable(dataTable)) {
					tables.add(dataTable);
				}
			});
			OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy
					= OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
			List<IOlapBuilderDataTableDef> triggerTables = filterTables(incrementalLoad, tables,
					OlapIncrementalLoadStrategy.INCREMENTAL_TRIGGER);
			boolean hasTrigger = !triggerTables.isEmpty();
			OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
					triggerTables);
			// Trigger tables decide whether the other rounds run. Example: two trigger tables that
			// yield no new rows leave hasData false, so the INCREMENTAL and FULL_RELOAD tables are
			// never read. With no trigger table at all, hasTrigger is false and the other rounds
			// always run.
			if (hasTrigger && !incrementalLoad.hasData()) {
				return;
			}

			List<IOlapBuilderDataTableDef> incrementalTables = filterTables(incrementalLoad, tables,
					OlapIncrementalLoadStrategy.INCREMENTAL);
			OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
					incrementalTables);
			List<IOlapBuilderDataTableDef> reloadTables = filterTables(incrementalLoad, tables,
					OlapIncrementalLoadStrategy.FULL_RELOAD);
			OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
					reloadTables);
		} finally {
			connectionPool.close();
		}
	}

	// Returns, in their original order, the tables whose strategy is INCREMENTAL_TRIGGER; unlike
	// filterTables it registers nothing with the save points.
	private static List<IOlapBuilderDataTableDef> triggerTables(List<IOlapBuilderDataTableDef> tables) {
		List<IOlapBuilderDataTableDef> triggers = new ArrayList<>();
		for (int ii = 0; ii < tables.size(); ii++) {
			IOlapBuilderDataTableDef table = tables.get(ii);
			if (table.getIncrementalLoadStrategy() == OlapIncrementalLoadStrategy.INCREMENTAL_TRIGGER) {
				triggers.add(table);
			}
		}
		return triggers;
	}

	// Selects the tables with the given strategy, keeping their order, and calls
	// incrementalLoad.addListener for each one as it is selected; a table is therefore registered
	// only in the round that processes it.
	private static List<IOlapBuilderDataTableDef> filterTables(IncrLoadSavePoints incrementalLoad,
			List<IOlapBuilderDataTableDef> tables, OlapIncrementalLoadStrategy incremental) {
		List<IOlapBuilderDataTableDef> otherTables = new ArrayList<>();
		for (int ii = 0; ii < tables.size(); ii++) {
			IOlapBuilderDataTableDef table = tables.get(ii);
			if (table.getIncrementalLoadStrategy() == incremental) {
				incrementalLoad.addListener(table);
				otherTables.add(table);
			}
		}
		return otherTables;
	}

	public static OlapSchemaIncrLoadInfo incrementalLoadPhaseII(OlapBuilderContext context, OlapSchema schema)
			throws OlapBuilderIncrLoadNotAuthException, OlapContextualBigException {
		if (!(context.isIncrLoadLicensed() || schema.isMonitoring())) {
			throw new OlapBuilderIncrLoadNotAuthException();
		}

		OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
		try {
			return unsafeIncrementalLoadPhaseII(context, errorManager, schema);
		} catch (OlapBuilderErrorException ex) {
			context.getLoggers().builder().warn("schema incr. load (II) error", ex);
			schema.deActivateIncrLoadOnError();
			errorManager.addError(ex.getError());
			throw errorManager.asException();
		} catch (RuntimeException ex) {
			context.getLoggers().builder().warn("schema incr. load (II) exception", ex);

			schema.deActivateIncrLoadOnError();
			errorManager.addException(ex);
			throw errorManager.asException();
		}
	}

	// When the save points hold new data, the phase moves to BUILDING_SCHEMA, a fresh definition
	// is wrapped in an IncrLoadSchemaDef that reads from a buffer data source built from the save
	// points, and doIncrementalLoad rebuilds dimensions and appends facts. The data timestamp and
	// the MDX result-cache rebuild are set only in that case. Without new data the returned info
	// just reports hasNewData false. The save points are cleaned up and the pool is closed in
	// every case.
	private static OlapSchemaIncrLoadInfo unsafeIncrementalLoadPhaseII(OlapBuilderContext context,
			OlapBuilderErrorManager errorManager, OlapSchema schema) {
		OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
		OlapSchemaIncrLoadInfo info;
		try {
			IncrLoadSavePoints incrementalLoad = schema.getIncrementalLoad();
			try {
				long start = System.currentTimeMillis();
				if (context.getLoggers().builder().isInfoEnabled()) {
					context.getLoggers().builder().info("schema (" + schema.getName() + ") incr. load start");
				}

				boolean hasNewData = incrementalLoad.hasData();
				OlapSchemaIncrLoadInfo incrLoadInfo = new OlapSchemaIncrLoadInfo(schema, hasNewData);

				if (hasNewData) {
					// This phase change matters downstream: onDimensionFinishLoad skips
					// unknown-member and default-member setup while the phase is BUILDING_SCHEMA,
					// because those members already exist in the loaded schema.
					context.setIncrLoadPhase(IncrLoadPhase.BUILDING_SCHEMA);

					IOlapBuilderSchemaDef schemaDef = schema.getDefinitionFactory()
							.createSchemaDefinition(connectionPool, errorManager);

					OlapBuilderBufferDataSource dataSource = incrementalLoad.createDataSource(schemaDef);
					IncrLoadSchemaDef newSchemaDef = new IncrLoadSchemaDef(schemaDef, dataSource,
							schema.getUnresolvedRowsManager());

					doIncrementalLoad(context, errorManager, connectionPool, newSchemaDef, schema, incrLoadInfo);

					incrementalLoad.onIncrLoadFinishAllDataProcessing(context);
					setLastDataUpdatedTime(schema);
					context.setupRebuildMdxResultCacheInfos();
				}

				// The elapsed time is logged whether or not new data was found; formatNice
				// receives the difference in milliseconds.
				if (context.getLoggers().builder().isInfoEnabled()) {
					context.getLoggers().builder().info("schema (" + schema.getName() + ") incr. load done : "
							+ CdStringUtils.formatNice(System.currentTimeMillis() - start) + " s.");
				}

				// The info is also stored on the context through the test hook before being
				// returned.
				context.__setIncrLoadInfoForTest(incrLoadInfo);
				info = incrLoadInfo;
			} finally {
				incrementalLoad.cleanup();
			}
		} finally {
			connectionPool.close();
		}
		return info;
	}

	// Runs a full build with an error manager that stops on the first error when stopOnError is
	// set. If create returns normally but errors were collected (which happens when errors do not
	// stop the build), they are thrown together. A single OlapBuilderErrorException is logged and
	// added as one error; any other runtime exception is added as an exception; both end up as the
	// manager's combined exception.
	private static OlapSchema unsafeCreate(OlapEngineRequestContext requestContext,
			IOlapEngineLoadSchemaParams params, OlapProperties properties, OlapFunctionRepository functionRepository,
			boolean stopOnError, IOlapBuilderSchemaDefFactory factory)
					throws OlapContextualBigException {
		OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(stopOnError);
		OlapSchema schema = null;
		try {
			schema = create(requestContext, properties, params, errorManager, functionRepository, factory);

			if (errorManager.hasErrors()) {
				throw errorManager.asException();
			}

			return schema;
		} catch (OlapBuilderErrorException ex) {
			requestContext.getLoggers().builder().warn("schema-main builder-error-exception", ex);
			errorManager.addError(ex.getError());
			throw errorManager.asException();
		} catch (RuntimeException ex) {
			errorManager.addException(ex);
			throw errorManager.asException();
		}
	}

	// The connection pool is owned by this call and is closed after the build whether it succeeds
	// or fails.
	private static OlapSchema create(OlapEngineRequestContext requestContext, OlapProperties properties,
			IOlapEngineLoadSchemaParams params, OlapBuilderErrorManager errorManager,
			OlapFunctionRepository functionRepository, IOlapBuilderSchemaDefFactory factory) {
		OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
		try {
			return doCreate(requestContext, connectionPool, properties, params, errorManager, functionRepository,
					factory);
		} finally {
			connectionPool.close();
		}
	}

	// Validates the definition first, then builds from it; listeners are cleared from the
	// definition in a finally block, so a failed build does not leave builders attached to its
	// tables and views.
	private static OlapSchema doCreate(OlapEngineRequestContext requestContext,
			OlapBuilderConnectionPool connectionPool, OlapProperties properties,
			IOlapEngineLoadSchemaParams params, OlapBuilderErrorManager errorManager,
			OlapFunctionRepository functionRepository, IOlapBuilderSchemaDefFactory factory) {
		IOlapBuilderSchemaDef schemaDef = validate(requestContext, params, properties, functionRepository,
				errorManager, connectionPool, factory);
		try {
			return doCreateX(requestContext, connectionPool, params, errorManager, functionRepository, factory,
					schemaDef);
		} finally {
			removeAllListeners(schemaDef);
		}
	}

	// Turns a validated definition into a loaded schema, step by step, in the order the stages
	// depend on each other. Validation errors, or errors collected at later checkpoints, make it
	// return the partly built schema early, and unsafeCreate then throws them. Runtime failures
	// run the context's error cleanup; the success flag goes to onSchemaProcessingDone in every
	// case.
	private static OlapSchema doCreateX(OlapEngineRequestContext requestContext,
			OlapBuilderConnectionPool connectionPool, IOlapEngineLoadSchemaParams params,
			OlapBuilderErrorManager errorManager, OlapFunctionRepository functionRepository,
			IOlapBuilderSchemaDefFactory factory, IOlapBuilderSchemaDef schemaDef) {
		// Loading information already set on the request context is reused; otherwise it is built
		// from the factory's group, name, XML file and incremental-load setting and from the
		// offline snapshot parameter.
		OlapSchemaInformation information = requestContext.getLoadingSchemaInformation();
		if (information == null) {
			information = new OlapSchemaInformation(requestContext.getRequestClientUUID(), factory.getSchemaGroup(),
					factory.getSchemaName(), factory.getXmlFile(), factory, factory.incrementalLoadActive(),
					params.getOfflineSnapshot());
		}

		// Localization and colors get working implementations only when the definition activates
		// them; otherwise empty implementations stand in, so later code can call them
		// unconditionally.
		OlapSchemaLocalization localization;
		if (schemaDef.getLocalization().isActivated()) {
			localization = new OlapDefaultSchemaLocalization(schemaDef.getSchemaLocalizationFallbackLocale());
		} else {
			localization = new OlapEmptySchemaLocalization();
		}

		OlapSchemaColors colors;
		if (schemaDef.getColors().isActivated()) {
			colors = new OlapDefaultSchemaColors();
		} else {
			colors = new OlapEmptySchemaColors();
		}

		OlapProperties properties = requestContext.getOlapEngineProperties();
		IncrLoadInstanceManager manager = IncrLoadInstanceManager.setup(requestContext, factory);
		OlapSchema schema = new OlapSchema(requestContext.getApplicationContext(), properties, manager, information,
				factory, functionRepository, localization, colors);
		// Validation errors collected without stopping end the build here, before any builder
		// context is created or any data is read.
		if (errorManager.hasErrors()) {
			return schema;
		}

		OlapBuilderContext context = new OlapBuilderContext(requestContext, params, OlapBuilderContextMode.FULL_LOAD,
				IncrLoadPhase.FULL_LOAD, schema);
		// Registered on the request context so that create can copy it back to the caller once the
		// build ends.
		requestContext.setBuilderContext(context);

		boolean succeeded = false;
		try {
			long startMS = onBuildStarted(context, schema.getName());

			context.onBuildStarted();

			removeAllListeners(schemaDef);
			IOlapFactListFactory dimListFactory = setupDimensionsColumnListFactory(requestContext, schema);
			IOlapFactListFactory factColumnListFactory = setupFactsColumnListFactory(requestContext, schema);
			S_FactBitmapContainerFactory factsBitmapContainerFactory = setupFactsBitmapContainerFactory(requestContext,
					schema);

			OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(requestContext);

			// Every data source, including those of header cubes, is checked against the licence
			// for data sources before any data is read.
			onAllDataSources(schemaDef, dataSource -> {
				OlapBuilderDataSourceHelper.assertUsage(context.isAllDataSourcesLicensed(), dataSource.getClass(),
						dataSource.getName());
			});

			addDataSourceDefinitions(schemaDef, schema);

			// Localization and colors are read before dimensions; their listeners are cleared
			// right after, so those builders do not receive rows during dimension processing.
			if (schemaDef.getLocalization().isActivated()) {
				processLocalization(context, errorManager, connectionPool, schemaDef, schema);
				removeAllListeners(schemaDef);
			}

			if (schemaDef.getColors().isActivated()) {
				processColors(context, errorManager, connectionPool, schemaDef, schema);
				removeAllListeners(schemaDef);
			}

			// Must run before dimensions are built: it decides which levels of each default
			// hierarchy are used to index facts.
			setFactIndexingFlagInLevels(schemaDef);

			// Dimension indices are handed out in definition order by setupDimensionsMap, and its
			// LinkedHashMap keeps that order for the loops below.
			List<IOlapBuilderDimensionDef> sortedDimensionDefinitions = sortedDimensionDefinitions(schemaDef);
			Map<IOlapBuilderDimensionDef, OlapDimension> dimensions = setupDimensionsMap(sortedDimensionDefinitions,
					schema, dimListFactory);

			// One schema counter numbers every hierarchy and then every attribute of each
			// dimension in turn. Example: with the counter at n, dimension A with two hierarchies
			// and one attribute gets n, n+1 and n+2, and the next dimension's first hierarchy gets
			// n+3. A dimension without hierarchies is skipped entirely, attributes included.
			for (IOlapBuilderDimensionDef dimensionDef : dimensions.keySet()) {
				List<IOlapBuilderHierarchyDef> hierarchyDefs = dimensionDef.getHierarchies();
				if (hierarchyDefs == null) {
					continue;
				}

				for (IOlapBuilderHierarchyDef hierarchyDef : hierarchyDefs) {
					int tupleDimensionalityIndex = schema.getNextHierarchyIndexAndIncrement();
					hierarchyDef.setTupleDimensionalityIndex(tupleDimensionalityIndex);
				}

				List<IOlapBuilderAttributeDef> attributes = dimensionDef.getAttributes();
				attributes.forEach(
						attribute -> attribute.setTupleDimensionalityIndex(schema.getNextHierarchyIndexAndIncrement()));
			}

			// Each dimension gets its builder, created over its OlapDimension, and the builder
			// listens on the dimension's data view; no row is read yet.
			onAllDimensions(schemaDef, (cube, dimensionDef) -> {
				OlapDimension dimension = getDimension(dimensionDef, dimensions);
				BaseDimensionBuilder builder = dimensionDef.createBuilder(context, dimension);

				dimensionDef.getDataView().addListener(builder);
				onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
					@Override
					public void onFact(@Nullable IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
					}
				});
			});

			// Flags dimensions that facts reach through links other than LAST_LEVEL before
			// dimension data is processed.
			flagDimensionHolowness(schemaDef, dimensions);
			// Bridges must be registered on the schema before setupTableCacheInfo, which reads the
			// schema's bridge resolvers to find bridge tables.
			setupBridgeTables(context, schemaDef, schema);
			setupTableCacheInfo(context, schemaDef);

			// Reads every dimension table, feeding the builders attached above, then finishes each
			// dimension with its unknown and default members.
			processDataToBuildDimensions(context, errorManager, schemaDef, connectionPool, dimensions);

			// Dynamic hierarchies can only receive their index once dimension data has been
			// processed; level indices are assigned after that, in hierarchy-index order.
			setupDynHierarchyIndex(context, dimensions);

			setupLevelIndex(context, dimensions);

			addSchemaDimensionsToSchema(dimensions, schema);

			// Member lists are trimmed once all dimensions are in the schema; the flags tell
			// whether this is an incremental load and whether incremental load is active.
			schema.trimToSizeHierarchyMembers(context.isIncrLoad(), context.isIncrLoadActive());

			long dimensionDoneMS = onBuildDimensionDone(context, schema.getName(), startMS);

			// Partitioning runs after the dimensions are added to the schema, because the
			// partitioning level is looked up among schema.getDimensions().
			addPartitioning(context, context.isFactsPartitioningLicensed(), errorManager, schemaDef, schema);

			// Each cube gets its own measures dimension, whose dimension index comes from the same
			// counter as the regular dimensions and so follows the last of them. A hierarchy index
			// is consumed only when SINGLE_MEASURE_DIMENSIONALITY_OFF is set; otherwise the
			// measures dimension gets index 0.
			List<IOlapBuilderCubeDef> sortedCubeDefinitions = sortedCubeDefinitions(schemaDef);
			Map<IOlapBuilderCubeDef, OlapRegularCube> cubes = new HashMap<>();
			for (IOlapBuilderCubeDef cubeDefinition : sortedCubeDefinitions) {
				List<IOlapBuilderBaseFactsDef> cubeFacts = cubeDefinition.getFacts();

				int dimensionIndex = schema.getNextDimensionIndexAndIncrement();
				int tupleDimensionalityIndex = OlapTupleDimensionalityHelper.SINGLE_MEASURE_DIMENSIONALITY_OFF ?
						schema.getNextHierarchyIndexAndIncrement() : 0;
				OlapMeasuresDimension measureDimension = new OlapMeasuresDimension(schema, dimListFactory,
						dimensionIndex, tupleDimensionalityIndex);
				OlapMeasuresDimensionFactory.createMeasureMembers(measureDimension, cubeFacts);

				OlapRegularCube cube = new OlapRegularCube(context, factColumnListFactory,
						factsBitmapContainerFactory, schema, cubeDefinition.getName(), cubeDefinition.getDescription(),
						cubeFacts, measureDimension);
				schema.addCube(cube);
				cubes.put(cubeDefinition, cube);
			}

			removeAllListeners(schemaDef);
			OlapEngineMdxScriptExecutionInfo scriptPhaseII;
			// In offline write-only mode the script, perspectives, dimension consistency checks
			// and rollup hierarchies are skipped, and scriptPhaseII stays null so script phase II
			// is skipped later too.
			if (!context.isOfflineWriteOnly()) {
				scriptPhaseII = addScriptPhaseI(context, errorManager, schemaDef, mdxHelper, schema);
				schema.registerScriptNativeFunctions();
			} else {
				scriptPhaseII = null;
			}

			if (!context.isOfflineWriteOnly()) {
				addPerspectives(context.isPerspectivesLicensed(), context.getNameContext(), context.getEngineContext(),
						errorManager, schemaDef, schema);
				validationDimensionsConsistency(errorManager, schemaDef, cubes, dimensions);

				addRollupHierarchyToMeasures(context, requestContext, errorManager, schemaDef, schema, cubes);
			}

			context.onAllDimensionsProcessingCompleted();

			// Errors from the script, perspectives or consistency checks stop the build before the
			// cluster context is created and before any fact is read.
			if (errorManager.hasErrors()) {
				return schema;
			}

			// The cluster context is created with the fact column and bitmap factories, before
			// many-to-many, bridge and fact processing use it.
			context.createClusterContext(factColumnListFactory, factsBitmapContainerFactory);

			// Many-to-many tables, bridges and lookup tables are read before facts; their
			// listeners are cleared afterwards so the fact tables carry only fact builders.
			processManyToManyAndBridges(context, schemaDef, connectionPool);
			long many2ManyDoneMS = onBuildMany2ManyDone(context, schema.getName(), startMS, dimensionDoneMS);
			removeAllListeners(schemaDef);

			OlapLoggers.BUILDER.info("[facts] creating facts builders");
			// Full-load statistics are optional; a null stats object simply disables the start and
			// completion notifications.
			OlapSchemaFullLoadStats stats = context.getFullLoadStats();
			if (stats != null) {
				stats.onFactsProcessingStarted();
			}
			// One fact builder per fact definition, made over the cube built from its cube
			// definition, listens on the fact's data view; processFacts later rejects any listener
			// on a fact table that is not for fact building.
			onAllFactsExcludingM2M(schemaDef, (cubeDef, fact) -> {
				OlapRegularCube cube = cubes.get(cubeDef);
				OlapLoggers.BUILDER.debug("[facts] creating facts builder for cube [" + cube.getNameX() + "]");
				IOlapBuilderTableListener factBuilder = fact.createFactBuilder(context, cube);
				fact.getDataView().addListener(factBuilder);
			});
			OlapLoggers.BUILDER.info("[facts] creating facts builders completed");

			if (errorManager.hasErrors()) {
				return schema;
			}

			// A full load passes no fact builder map, so no unresolved rows are replayed here.
			processFacts(context, schemaDef, schema, connectionPool, null);

			OlapLoggers.BUILDER.info("[facts] completed: notifications");
			if (stats != null) {
				stats.onFactsProcessingCompleted(context, schema);
				schema.setFullLoadStats(stats);
			}
			// Each measure-group fact manager of each cube is notified once all facts are loaded.
			for (OlapCube cube : schema.getCubes()) {
				OlapFactCubeManager cubeFactManager = cube.getCubeFactManager();
				for (OlapFactMeasureGroupBaseManager factBaseManager : cubeFactManager.getFactManagers()) {
					context.onFactsProcessingCompleted(factBaseManager);
				}
			}

			// When the schema has save points, every INCREMENTAL_TRIGGER table they do not handle
			// gets a no-op listener and is read once, so its rows pass through table processing
			// without feeding any builder.
			IncrLoadSavePoints incrementalLoad = schema.getIncrementalLoad();
			if (incrementalLoad != null) {
				OlapLoggers.BUILDER.info("[facts] completed: incr-load");

				List<IOlapBuilderDataTableDef> allTables = new ArrayList<>();
				onAllDataTables(schemaDef, (dataTable) -> {
					if (dataTable.getIncrementalLoadStrategy() == OlapIncrementalLoadStrategy.INCREMENTAL_TRIGGER) {
						if (!incrementalLoad.handlesTable(dataTable)) {
							dataTable.addListener(new OlapBuilderNopDataTableListener());
							allTables.add(dataTable);
						}
					}
				});
				OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy
						= OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
				OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
						allTables);
			}

			if (errorManager.hasErrors()) {
				return schema;
			}

			OlapLoggers.BUILDER.info("[facts] completed: activating the schema");
			// The schema cluster is activated only once all facts are loaded; script phase II and
			// the cell properties below run after that.
			context.activateSchemaCluster();

			if (scriptPhaseII != null) {
				OlapLoggers.BUILDER.info("[facts] completed: script (II)");
				addScriptsPhaseII(context, errorManager, schemaDef, mdxHelper, schema, scriptPhaseII);
			}

			OlapLoggers.BUILDER.info("[facts] completed: cell properties");
			// For each measure with non-blank cell properties, the text is compiled as MDX for the
			// builder and stored on the cube's measures dimension. An MDX error is turned into an
			// OlapBuilderErrorException with CUBE_FACT_MEASURE_CELL_PROPERTIES_MDX_ERROR, which
			// leaves the build. Each cube then sets up the cell properties of its user measures.
			onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
				@Override
				public void apply(IOlapBuilderCubeDef cubeDefinition) {
					OlapRegularCube cube = cubes.get(cubeDefinition);
					OlapMeasuresDimension measures = cube.getMeasuresDimension();
					for (IOlapBuilderBaseFactsDef factsDef : cubeDefinition.getFacts()) {
						List<IOlapBuilderMeasureDef> measureDefinitions = factsDef.getMeasures();
						for (IOlapBuilderMeasureDef measureDefinition : measureDefinitions) {
							String cellPropertiesDefinition = measureDefinition.getCellProperties();
							if (cellPropertiesDefinition != null && !cellPropertiesDefinition.trim().isEmpty()) {
								try {
									OlapCellProperties cellProperties = mdxHelper.createMeasureCellPropertiesForBuilder(
											schema, measureDefinition.getName(), cellPropertiesDefinition);
									measures.setCellProperties(nameContext, measureDefinition.getName(), cellProperties);
								} catch (CdMdxException ex) {
									throw new OlapBuilderErrorException(
											OlapBuilderErrorCode.CUBE_FACT_MEASURE_CELL_PROPERTIES_MDX_ERROR,
											measureDefinition.getName(), ex.getError());
								}
							}
						}
					}

					OlapCubeCalculatedMemberManager cmManager = cube.getCalcMemberManager();
					cmManager.setupUserMeasureCellProperties();
				}
			});

			// The translations are bound to the entities of the loaded schema (its script included).
			schema.getLocalization().resolveLocalisationKeys(OlapLoggers.BUILDER, schema);

			// The data timestamp is set before the timing stats are computed; endMS marks the end
			// of fact processing.
			setLastDataUpdatedTime(schema);
			long endMS = onBuildFactsDone(context, schema.getName(), startMS, dimensionDoneMS, many2ManyDoneMS);

			OlapSchemaTimingStats timingStats = onBuildDone(context, schema.getName(), startMS, dimensionDoneMS,
					many2ManyDoneMS, endMS);
			schema.setTimingStats(timingStats);

			OlapLoggers.BUILDER.info("[facts] completed: done");
			context.onSchemaProcessingCompleted();

			OlapLoggers.BUILDER.info("[facts] completed: succeeded");
			succeeded = true;
		} catch (RuntimeException ex) {
			context.onSchemaProcessingOnErrorCleanup();
			throw ex;
		} finally {
			context.onSchemaProcessingDone(succeeded);
		}
		return schema;
	}

	// Marks with setCanNotDoHollow every dimension that some fact links through a link type other
	// than LAST_LEVEL. Example: a fact linking Time through a link of any other type flags Time,
	// even if other facts link it at LAST_LEVEL. Each linked dimension definition must be a key of
	// the map, since the lookup result is used without a null check.
	private static void flagDimensionHolowness(IOlapBuilderSchemaDef schemaDef,
			Map<IOlapBuilderDimensionDef, OlapDimension> dimensions) {
		onAllFactsExcludingM2M(schemaDef, (cube, fact) -> {
			Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> links = fact.getDimensionMap();
			links.forEach((key, value) -> {
				if (value.getType() != OlapBuilderDataViewLinksType.LAST_LEVEL) {
					dimensions.get(key).setCanNotDoHollow();
				}
			});
		});
	}

	// For every link of every non many-to-many fact, builds its bridge definition and registers it
	// on the schema together with a function that turns a table id into the name of the matching
	// table or view.
	private static void setupBridgeTables(OlapBuilderContext context, IOlapBuilderSchemaDef schemaDef,
			OlapSchema schema) {
		onAllFactsLinksExcludingM2M(schemaDef, (cube, fact, link) -> {
			OlapBridgeDef bridge = link.buildBridge();
			schema.setupBridges(s -> solveTableOrViewDef(schemaDef, s).getName(), link, bridge);
		});
	}

	// Calls the processor once per link, walking the facts cube by cube and each fact's dimension
	// map in its own order.
	private static void onAllFactsLinksExcludingM2M(IOlapBuilderSchemaDef schema, FactLinkProcessor processor) {
		onAllFactsExcludingM2M(schema, (cube, fact) -> {
			Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> map = fact.getDimensionMap();
			map.forEach((dim, link) -> {
				processor.onLink(cube, fact, link);
			});
		});
	}

	// Gives the dynamic hierarchies their tuple-dimensionality index from the schema counter, in a
	// fixed order: dimensions by dimensionality index, then hierarchies by name. Example: dynamic
	// hierarchies "B" and "A" in the same dimension with the counter at 10 get A=10 and B=11. A
	// hierarchy still at -1 means no index was ever assigned, which is an internal error.
	private static void setupDynHierarchyIndex(OlapBuilderContext context,
			Map<IOlapBuilderDimensionDef, OlapDimension> dimensions) {
		List<OlapDimension> sortedDimensions = new ArrayList<>(dimensions.values());
		sortedDimensions.sort(Comparator.comparingInt(OlapDimension::getDimensionalityIndex));
		for (OlapDimension dimension : sortedDimensions) {
			List<OlapHierarchy> sortedHierarchies = new ArrayList<>(dimension.getHierarchies());
			sortedHierarchies.sort(Comparator.comparing(OlapHierarchy::getNameX));
			for (OlapHierarchy sortedHierarchy : sortedHierarchies) {
				int index = sortedHierarchy.getTupleDimensionalityIndex();
				// -2 : dynamic hierarchy still waiting for its index
				if (index == -2) {
					OlapSchema schema = context.getSchema();
					int nextIndex = schema.getNextHierarchyIndexAndIncrement();
					sortedHierarchy.resetTupleDimensionalityIndexForDynamicHierarchy(nextIndex);
					continue;
				}
				// -1 : index never assigned
				if (index == -1) {
					throw new RuntimeException("internal error : missing index for hierarchy "
							+ sortedHierarchy.getUniqueName(OlapNameContext.DEFAULT_VALUES));
				}
			}
		}
	}

	// Numbers every level of the schema from the level counter: dimensions by dimensionality
	// index, hierarchies by tuple-dimensionality index, then levels in hierarchy order. It must
	// run after setupDynHierarchyIndex, which fixes the hierarchy order it sorts on; only the full
	// load calls it.
	private static void setupLevelIndex(OlapBuilderContext context,
			Map<IOlapBuilderDimensionDef, OlapDimension> dimensions) {
		List<OlapDimension> sortedDimensions = new ArrayList<>(dimensions.values());
		Collections.sort(sortedDimensions, Comparator.comparingInt(OlapDimension::getDimensionalityIndex));
		for (OlapDimension dimension : sortedDimensions) {
			List<OlapHierarchy> sortedHierarchies = new ArrayList<>(dimension.getHierarchies());
			Collections.sort(sortedHierarchies, Comparator.comparingInt(OlapHierarchy::getTupleDimensionalityIndex));

			for (OlapHierarchy sortedHierarchy : sortedHierarchies) {
				List<OlapLevel> levels = sortedHierarchy.getLevels();
				for (OlapLevel level : levels) {
					OlapSchema schema = context.getSchema();
					int index = schema.getNextLevelIndexAndIncrement();
					level.setUniqueIndex(index);
				}
			}
		}
	}

	// Chooses which tables the table cache should keep when the definition enables it. The
	// underlying tables of dimension views, deployed many-to-many views, bridge tables and fact
	// views are gathered. A many-to-many or bridge table is cached when a dimension also reads it,
	// and a fact table when any of the other three groups reads it. Example: a table read by a
	// dimension and by a fact is cached; one read only by facts is not.
	private static void setupTableCacheInfo(OlapBuilderContext context, IOlapBuilderSchemaDef schemaDef) {
		if (!schemaDef.isCacheTable()) {
			return;
		}

		Logger logger = context.getLoggers().builder();
		CdSetList<IOlapBuilderDataTableDef> dimTables = new CdSetList<>();
		onAllDimensions(schemaDef, (cube, dimensionDef) -> {
			IOlapBuilderTabularDataDef tabularData = dimensionDef.getDataView();
			dimTables.addAll(tabularData.getUnderlyingTables());
		});
		if (logger.isDebugEnabled()) {
			for (IOlapBuilderDataTableDef dimTable : dimTables) {
				logger.debug("[table-cache] dims   : " + dimTable.getName());
			}
		}

		CdSetList<IOlapBuilderDataTableDef> m2mTables = new CdSetList<>();
		onAllManyToMany(schemaDef, true, manyToManyFactsDef -> {
			IOlapBuilderTabularDataDef tabularData = manyToManyFactsDef.getDataView();
			m2mTables.addAll(tabularData.getUnderlyingTables());
		});
		if (logger.isDebugEnabled()) {
			for (IOlapBuilderDataTableDef m2mTable : m2mTables) {
				logger.debug("[table-cache] m2m    : " + m2mTable.getName());
			}
		}

		CdSetList<IOlapBuilderDataTableDef> bridgeTables = new CdSetList<>();
		// Bridge resolvers come from the schema, so setupBridgeTables must already have run.
		onAllBridgeResolvers(context.getSchema(), bridge -> bridge.getSingleBridgeDefs().forEach(bridgeS -> {
			String tableId = bridgeS.getTableId();
			IOlapBuilderTabularDataDef table = solveTableOrViewDef(schemaDef, tableId);
			bridgeTables.addAll(table.getUnderlyingTables());
		}));
		if (logger.isDebugEnabled()) {
			for (IOlapBuilderDataTableDef bridgesTable : bridgeTables) {
				logger.debug("[table-cache] bridge : " + bridgesTable.getName());
			}
		}

		CdSetList<IOlapBuilderDataTableDef> factTables = new CdSetList<>();
		onAllFactsExcludingM2M(schemaDef, (cube, fact) -> {
			IOlapBuilderTabularDataDef tabularData = fact.getDataView();
			factTables.addAll(tabularData.getUnderlyingTables());
		});
		if (logger.isDebugEnabled()) {
			for (IOlapBuilderDataTableDef factTable : factTables) {
				logger.debug("[table-cache] facts  : " + factTable.getName());
			}
		}

		CdSetList<IOlapBuilderDataTableDef> cachedTables = new CdSetList<>();
		for (IOlapBuilderDataTableDef m2mTable : m2mTables) {
			if (dimTables.contains(m2mTable)) {
				addTableToCachedTables(cachedTables, m2mTable);
			}
		}
		for (IOlapBuilderDataTableDef bridgeTable : bridgeTables) {
			if (dimTables.contains(bridgeTable)) {
				addTableToCachedTables(cachedTables, bridgeTable);
			}
		}
		for (IOlapBuilderDataTableDef factTable : factTables) {
			if (dimTables.contains(factTable) || m2mTables.contains(factTable) || bridgeTables.contains(factTable)) {
				addTableToCachedTables(cachedTables, factTable);
			}
		}
		for (IOlapBuilderDataTableDef cachedTable : cachedTables) {
			if (logger.isDebugEnabled()) {
				logger.debug("[table-cache] cached : " + cachedTable.getName());
			}
		}

		OlapBuilderCacheTableHelper helper = context.getCacheTableHelper();
		helper.setupTableCache(cachedTables);
	}

	// The owning data source has the final say: a table is added only when its data source accepts
	// cached tables.
	private static void addTableToCachedTables(CdSetList<IOlapBuilderDataTableDef> cachedTables,
			IOlapBuilderDataTableDef table) {
		IOlapBuilderDataSource owner = table.getDataSource();
		if (owner.acceptCachedTable()) {
			cachedTables.add(table);
		}
	}

	// Returns the start time in milliseconds; the later timing helpers take it to measure their
	// stage.
	private static long onBuildStarted(OlapBuilderContext context, String schema) {
		long now = System.currentTimeMillis();
		Logger logger = context.getLoggers().builder();
		if (logger.isInfoEnabled()) {
			logger.info("[load] schema [" + schema + "] load started");
		}
		return now;
	}

	// Returns the time at which dimensions were done; the logged duration is measured from the
	// start of the build.
	private static long onBuildDimensionDone(OlapBuilderContext context, String schema, long startMS) {
		long now = System.currentTimeMillis();
		Logger logger = context.getLoggers().builder();
		if (logger.isInfoEnabled()) {
			logger.info("[load] schema [" + schema + "] load dimension done : " + CdTimeUtils.formatMillis(now - startMS));
		}
		return now;
	}

	// Logs only the many-to-many stage, measured from the end of dimension processing, and returns
	// the current time as its end mark.
	private static long onBuildMany2ManyDone(OlapBuilderContext context, String schema, long startMS,
			long dimensionDoneMS) {
		long now = System.currentTimeMillis();
		Logger logger = context.getLoggers().builder();
		if (logger.isInfoEnabled()) {
			logger.info("[load] schema [" + schema + "] load many-2-many done : "
					+ CdTimeUtils.formatMillis(now - dimensionDoneMS));
		}
		return now;
	}

	// Logs only the fact stage, measured from the end of the many-to-many stage, and returns the
	// current time as the end of the build.
	private static long onBuildFactsDone(OlapBuilderContext context, String schema, long startMS, long dimensionDoneMS,
			long many2ManyDoneMS) {
		long now = System.currentTimeMillis();
		Logger logger = context.getLoggers().builder();
		if (logger.isInfoEnabled()) {
			logger.info("[load] schema [" + schema + "] load facts done : "
					+ CdTimeUtils.formatMillis(now - many2ManyDoneMS));
		}
		return now;
	}

	// Splits the build into consecutive stages from the four time marks. Example: start 0,
	// dimensions done at 4000, many-to-many done at 5000, end at 9000 gives dim 4000, m-2-m 1000,
	// facts 4000 and total 9000 ms.
	private static OlapSchemaTimingStats onBuildDone(OlapBuilderContext context, String schema, long startMS,
			long dimensionDoneMS, long many2ManyDoneMS, long endMS) {
		long dimensionMS = dimensionDoneMS - startMS;
		long many2manyMS = many2ManyDoneMS - dimensionDoneMS;
		long factsMS = endMS - many2ManyDoneMS;
		long totalMS = endMS - startMS;
		Logger logger = context.getLoggers().builder();
		if (logger.isInfoEnabled()) {
			logger.info("[load] schema [" + schema + "] done : [ dim : " + CdTimeUtils.formatMillis(dimensionMS)
					+ " ] [ m-2-m : " + CdTimeUtils.formatMillis(many2manyMS) + " ] [ facts : "
					+ CdTimeUtils.formatMillis(factsMS) + " ] [ total : " + CdTimeUtils.formatMillis(totalMS)
					+ " ] ");
		}
		return new OlapSchemaTimingStats(dimensionMS, many2manyMS, factsMS, totalMS);
	}

	// Clears the fact-indexing flag on every level of each dimension's default hierarchy, then
	// sets it on the level getIndexingFactLevel picks for each fact link. The reset comes first so
	// that only levels reached by some fact link end up flagged; a null level from
	// getIndexingFactLevel flags nothing.
	private static void setFactIndexingFlagInLevels(IOlapBuilderSchemaDef schemaDef) {
		onAllDimensions(schemaDef, new DimensionProcessor() {
			@Override
			public void onDimension(@Nullable IOlapBuilderCubeDef cube,
					IOlapBuilderDimensionDef dimension) {
				for (IOlapBuilderHierarchyLevelDef levelDef : dimension.getDefaultHierarchy().getLevels()) {
					levelDef.setIsFactIndexing(false);
				}
			}
		});

		onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
			@Override
			public void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
				Set<Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef>> keyValues
						= fact.getDimensionMap().entrySet();
				for (Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> keyValue : keyValues) {
					IOlapBuilderDimensionDef dimensionDef = keyValue.getKey();
					IOlapBuilderHierarchyLevelDef indexingLevel
							= OlapBuilderBaseFactBuilder.getIndexingFactLevel(
							dimensionDef.getDefaultHierarchy(), keyValue.getValue());
					if (indexingLevel != null) {
						indexingLevel.setIsFactIndexing(true);
					}
				}
			}
		});
	}

	// Reads the localization data view into the schema's localization through a builder listener;
	// without a data view nothing is read. The view's underlying tables are processed with the
	// POST_ORDER policy.
	private static void processLocalization(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			OlapBuilderConnectionPool connectionPool, IOlapBuilderSchemaDef schemaDef, OlapSchema schema) {
		IOlapBuilderLocalizationDef localizationDef = schemaDef.getLocalization();
		IOlapBuilderTabularDataDef view = localizationDef.getDataView();
		if (view == null) {
			return;
		}

		OlapSchemaLocalization localization = schema.getLocalization();

		OlapBuilderLocalizationBuilder builder = new OlapBuilderLocalizationBuilder(localization);
		view.addListener(builder);

		OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy
				= OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
		CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
		OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, tables);
	}

	// Same flow as processLocalization, but fills the schema's colors from the colors data view;
	// without a data view nothing is read.
	private static void processColors(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			OlapBuilderConnectionPool connectionPool, IOlapBuilderSchemaDef schemaDef, OlapSchema schema) {
		IOlapBuilderColorsDef colorsDef = schemaDef.getColors();
		IOlapBuilderTabularDataDef view = colorsDef.getDataView();
		if (view == null) {
			return;
		}

		OlapSchemaColors colors = schema.getColors();

		OlapBuilderColorsBuilder builder = new OlapBuilderColorsBuilder(colors);
		view.addListener(builder);

		OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy
				= OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
		CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
		OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy, tables);
	}

	// Resolves the partitioning level of each non many-to-many fact when the definition uses fact
	// partitioning. Without the licence a single FACT_PARTITION_NOT_LICENSED error is recorded and
	// nothing else is done. OLAP_LEVEL_DEFINED always resolves the configured level name;
	// DATA_TABLE_DEFINED resolves it only when one is given. Every fact definition is cast to
	// OlapBuilderFacts here.
	public static void addPartitioning(OlapBuilderContext context, boolean factsPartitioningLicensed,
			OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDefinition, OlapSchema schema) {
		if (schemaDefinition.useFactPartitioning() && !factsPartitioningLicensed) {
			errorManager.addError(OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED);
			return;
		}

		if (schemaDefinition.useFactPartitioning()) {
			onAllFactsExcludingM2M(schemaDefinition, new FactProcessor() {
				@Override
				public void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
					OlapBuilderFacts factDef = (OlapBuilderFacts) fact;
					OlapPartitioningType partitioningType = factDef.getPartitioningType();
					if (partitioningType == OlapPartitioningType.OLAP_LEVEL_DEFINED) {
						String levelName = factDef.getPartitioningLevelName();
						setPartitioningLevel(factDef, levelName);
					} else if (partitioningType == OlapPartitioningType.DATA_TABLE_DEFINED) {
						String levelName = factDef.getPartitioningLevelName();
						if (CdStringUtils.isNotEmpty(levelName)) {
							setPartitioningLevel(factDef, levelName);
						}
					}
				}

				// The name is parsed as an MDX identifier and looked up among the schema
				// dimensions with full-control permissions. Only a level of a base hierarchy is
				// accepted. A level of another hierarchy, an entity that is not a level, or an
				// unparsable name each throw an OlapBuilderErrorException with its own code.
				private void setPartitioningLevel(OlapBuilderFacts factDef, String levelName) {
					OlapEntityIdentifier identifier = MdxParserIdentifierHelper
							.parseIdentifier(levelName, "facts partitioning level");
					if (identifier != null) {
						List<OlapDimension> dimensions = schema.getDimensions();
						OlapNonScalarEntity partitionLevel = OlapCube.lookupEntityByMdxIdentifier(nameContext,
								schema.getFullControlPermissions(), null, null, dimensions, dimensions, identifier);
						if (partitionLevel instanceof OlapLevel) {
							OlapLevel level = (OlapLevel) partitionLevel;
							if (!level.getHierarchy().isBase()) {
								throw new OlapBuilderErrorException(
										OlapBuilderErrorCode.FACT_PARTITION_LEVEL_HIERARCHY_MISMATCH, levelName);
							}

							factDef.setPartitioningLevel(level);
						} else {
							throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_PARTITION_LEVEL_NAME_MISMATCH,
									levelName, partitionLevel.getFriendlyTypeName());
						}
					} else {
						throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_PARTITION_LEVEL_NAME_ERROR,
								levelName);
					}
				}
			});
		}
	}

	// Dimension columns always use the in-memory paginated list factory, sized by the configured
	// dimension buffer size.
	public static IOlapFactListFactory setupDimensionsColumnListFactory(OlapEngineRequestContext requestContext,
			OlapSchema schema) {
		OlapProperties properties = requestContext.getOlapEngineProperties();
		int bits = properties.getDimMemBufferSize();
		return new OlapFactPaginatedListFactory(bits);
	}

	// Fact columns stay in memory unless the schema keeps facts in files and memory-mapped facts
	// are licensed; the memory factory is still passed to the mapped factory as its fallback.
	public static IOlapFactListFactory setupFactsColumnListFactory(OlapEngineRequestContext requestContext,
			OlapSchema schema) {
		OlapProperties properties = requestContext.getOlapEngineProperties();
		int memoryBits = properties.getFactMemBufferSize();
		OlapFactPaginatedListFactory memory = new OlapFactPaginatedListFactory(memoryBits);

		if (schema.isFactsInFiles() && requestContext.isMmapFactsLicensed()) {
			return setupFactsColumnMmapListFactory(requestContext, schema, memory);
		} else {
			return memory;
		}
	}

	// Creates the schema's facts column directory and builds the memory-mapped list factory over
	// the virtual file system, the fallback and the configured file and buffer sizes. When the
	// schema has information, it records the directory both as an absolute file and as a path
	// relative to the schema data directory for statistics.
	private static IOlapFactListFactory setupFactsColumnMmapListFactory(OlapEngineRequestContext requestContext,
			OlapSchema schema, OlapFactPaginatedListFactory fallback) {
		String schemaName = schema.getName();
		OlapEngineApplicationContext applicationContext = requestContext.getApplicationContext();
		File mmapDirectory = applicationContext
				.createFactsColumnDirectory(requestContext.asRuntimeContext(), schemaName);
		OlapSchemaInformation information = schema.getInformation();
		if (information != null) {
			OlapRuntimeContext runtimeContext = requestContext.asRuntimeContext();
			OlapDirectoriesResolved directories = runtimeContext.getDirectoriesResolved();
			File schemaDataDirectory = directories.getSchemaDataDirectory();
			File mmapDirectoryPathForStats = CdVFileSystem.toRelativePath(schemaDataDirectory, mmapDirectory);
			information.setMmapDirectory(mmapDirectory, mmapDirectoryPathForStats.getPath());
		}
		if (OlapLoggers.FACTS.isDebugEnabled()) {
			OlapLoggers.FACTS.debug("[mmap] schema [" + schemaName + "] facts mmap directory created ["
					+ mmapDirectory.getAbsolutePath() + "]");
		}

		OlapProperties properties = requestContext.getOlapEngineProperties();
		int fileBits = properties.getFactFileSize();
		int bufferBits = properties.getFactFileBufferSize();

		CdVFileSystem vfs = requestContext.asRuntimeContext().getVfs();
		return new OlapFactMemMapListFactory(vfs, fallback, fileBits, bufferBits, mmapDirectory);
	}

	// Only the CONCISE bitmap kind is supported: the buffer-based container when the index is kept
	// in files and memory-mapped facts are licensed, the array-based container otherwise. Any
	// other kind is a programming error.
	public static S_FactBitmapContainerFactory setupFactsBitmapContainerFactory(
			OlapEngineRequestContext requestContext, OlapSchema schema) {
		if (OlapBitmapFactory.KIND == OlapBitmapFactory.Kind.CONCISE) {
			if (schema.isIndexInFiles() && requestContext.isMmapFactsLicensed()) {
				return new S_FactConciseBitmapBufferContainerFactory(requestContext.getApplicationContext());
			} else {
				return new S_FactConciseBitmapArrayContainerFactory();
			}
		}
		throw new CdShouldNotBeHereProgrammingException();
	}

	// Builds each perspective of the definition and adds it to the schema, with the schema and
	// then each perspective pushed as error context. Without the licence one
	// PERSPECTIVE_NOT_LICENSED error is recorded at the first perspective and the loop stops.
	// Scanner, parser and OLAP errors are recorded against that perspective with their location,
	// so one bad perspective does not stop the others.
	public static void addPerspectives(boolean isPerspectivesLicensed, OlapNameContext nameContext,
			OlapEngineRequestContext engineRequestContext, OlapBuilderErrorManager errorManager,
			IOlapBuilderSchemaDef schemaDef, OlapSchema schema) {
		List<IOlapBuilderPerspectiveDef> perspectives = schemaDef.getPerspectives();
		if (perspectives != null) {
			errorManager.pushContext(schemaDef);
			try {
				for (IOlapBuilderPerspectiveDef perspectiveDef : perspectives) {
					errorManager.pushContext(perspectiveDef);
					if (!isPerspectivesLicensed) {
						errorManager.addError(OlapBuilderErrorCode.PERSPECTIVE_NOT_LICENSED);
						break;
					}

					try {
						OlapPerspectiveBuilder perspectiveBuilder;
						perspectiveBuilder = OlapPerspectiveParser
								.createPerspectiveBuilder(nameContext, engineRequestContext, schema, perspectiveDef);
						OlapPerspective perspective = perspectiveBuilder.build();
						schema.addPerspective(perspective);
					} catch (CdMdxScannerException | MdxParserException | OlapException ex) {
						errorManager.addError(OlapBuilderPerspective.DEFINITION, ((ICdException) ex).getError().getLocation(),
								OlapBuilderErrorCode.PERSPECTIVE_DEFINITION_PARSER_ERROR,
								perspectiveDef.getName(), ((ICdException) ex).getError());
					} finally {
						errorManager.popContext();
					}
				}
			} finally {
				errorManager.popContext();
			}
		}
	}

	// Only data sources that are OlapBuilderBaseDataSource instances, from the schema or from
	// header cubes, are registered on the schema.
	private static void addDataSourceDefinitions(IOlapBuilderSchemaDef schemaDef, OlapSchema schema) {
		onAllDataSources(schemaDef, new CdAction<IOlapBuilderDataSource>() {
			@Override
			public void apply(IOlapBuilderDataSource dataSource) {
				if (dataSource instanceof OlapBuilderBaseDataSource) {
					schema.addDataSource((OlapBuilderBaseDataSource) dataSource);
				}
			}
		});
	}

	// Returns null when the definition has no dimension in the map; callers use the result without
	// checking.
	private static OlapDimension getDimension(IOlapBuilderDimensionDef dimensionDef,
			Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions) {
		return allSchemaDimensions.get(dimensionDef);
	}

	// Sets the default member of each hierarchy of the dimension. An empty or missing name picks
	// the initial default member when the hierarchy is found. A named default requires the
	// hierarchy to exist (a programming error otherwise); the name is parsed and looked up with
	// full-control permissions. A member is set; an MDX null, another entity type or a parse error
	// each add their own error instead of throwing.
	private static void setDefaultMember(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			IOlapBuilderDimensionDef dimensionDef, Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions) {
		errorManager.pushContext(dimensionDef);
		try {
			OlapDimension dimension = getDimension(dimensionDef, allSchemaDimensions);
			OlapRoleSchemaPermissions permissions = context.getSchema().getFullControlPermissions();

			List<? extends IOlapBuilderHierarchyDef> hierarchies = dimensionDef.getHierarchies();
			for (IOlapBuilderHierarchyDef hierarchyDef : hierarchies) {
				String defaultMemberName = hierarchyDef.getDefaultMemberName();
				if ((defaultMemberName == null) || defaultMemberName.isEmpty()) {
					OlapHierarchy hierarchy = dimension.lookupHierarchyByName(nameContext, hierarchyDef.getName());
					if (hierarchy != null) {
						hierarchy.setInitialDefaultMember();
					}
					continue;
				}

				OlapHierarchy olapHierarchy = dimension.lookupHierarchyByName(nameContext, hierarchyDef.getName());
				if (olapHierarchy == null) {
					context.getLoggers().builder().error("Dimension : " + dimension.getUniqueName(nameContext)
							+ ", " + Arrays.toString(dimension.getHierarchies().toArray()));
					throw new CdShouldNotBeHereProgrammingException(
							"[" + dimension.getName(nameContext) + "], [" + hierarchyDef.getName() + "], [" + defaultMemberName
									+ "]");
				}

				try {
					errorManager.pushContext(hierarchyDef);

					OlapEntityIdentifier identifier = MdxParserIdentifierHelper.parseIdentifierX(defaultMemberName,
							"default member");
					OlapNonScalarEntity defaultMember = olapHierarchy.lookupEntityByMdxIdentifier(nameContext,
							permissions, identifier);

					if (defaultMember instanceof OlapMember) {
						OlapMember olapDefaultMember = (OlapMember) defaultMember;
						olapHierarchy.setDefaultMember(olapDefaultMember);
					} else if (defaultMember.isMdxNull()) {
						errorManager.addError(OlapBuilderErrorCode.HIERARCHY_DEFAULT_MEMBER_NOT_FOUND,
								defaultMemberName, olapHierarchy.getUniqueName(nameContext));
					} else {
						errorManager.addError(OlapBuilderErrorCode.HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_TYPE,
								defaultMemberName, defaultMember.getFriendlyTypeName(),
								olapHierarchy.getUniqueName(nameContext));
					}
				} catch (CdMdxException ex) {
					errorManager.addError(OlapBuilderErrorCode.HIERARCHY_DEFAULT_MEMBER_PARSE_ERROR,
							defaultMemberName, olapHierarchy.getUniqueName(nameContext), ex.getError());
				} finally {
					errorManager.popContext();
				}
			}
		} finally {
			errorManager.popContext();
		}
	}

	// Sets the dimension's unknown member. A name in brackets refers to a member by its inner
	// text; any other name is used trimmed. Either way the base hierarchy is searched from its
	// last level upwards, stopping before the (All) level; a found member is used, otherwise a new
	// one is created. Example: "[N/A]" looks up "N/A". An empty name does nothing.
	private static void addUnknownMemberToDimension(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			IOlapBuilderDimensionDef dimensionDef, Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions) {
		errorManager.pushContext(dimensionDef);
		try {
			String unknownMemberName = dimensionDef.getUnknownMemberName();
			if (!CdStringUtils.isNotEmpty(unknownMemberName)) {
				return;
			}

			OlapDimension dimension = getDimension(dimensionDef, allSchemaDimensions);
			OlapHierarchy baseHierarchy = dimension.getBaseHierarchy();

			// createNewMember only decides how the lookup name is built; a plain name still reuses
			// an existing member of that name when one is found.
			boolean createNewMember = !unknownMemberName.startsWith("[") || !unknownMemberName.endsWith("]");
			String lookupName;
			if (createNewMember) {
				lookupName = unknownMemberName.trim();
			} else {
				lookupName = unknownMemberName.trim().substring(1, unknownMemberName.length() - 1);
			}

			OlapLevel lastLevel = baseHierarchy.getLastLevel();
			OlapMember existingMember = lastLevel.lookupMemberByName(lookupName);
			if (existingMember == null) {
				OlapLevel level = lastLevel.getPreviousLevel();
				while (level != null) {
					if (level.isAll()) {
						// stop before the (All) level
						break;
					}

					existingMember = level.lookupMemberByName(lookupName);
					if (existingMember != null) {
						break;
					}
					level = level.getPreviousLevel();
				}
			}

			if (existingMember != null) {
				dimension.setUnknownMember(existingMember);
			} else {
				createUnknownMember(context, errorManager, lookupName, dimension);
			}
		} finally {
			errorManager.popContext();
		}
	}

	// addUnknownMember returns the name of a hierarchy that has no level to hold the new member;
	// that case becomes a DIMENSION_UNKNOWN_MEMBER_MISSING_LEVEL error rather than an exception.
	private static void createUnknownMember(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			String unknownMemberName, OlapDimension dimension) {
		String hierarchyWithoutLevel = dimension.addUnknownMember(context, unknownMemberName);
		if (hierarchyWithoutLevel != null) {
			errorManager.addError(OlapBuilderErrorCode.DIMENSION_UNKNOWN_MEMBER_MISSING_LEVEL, unknownMemberName,
					hierarchyWithoutLevel);
		}
	}

	// Sets the rollup hierarchy of every defined measure whose aggregation type requires one, with
	// cube and measure pushed as error context by onAllMeasures. A measure found in the cube with
	// a rollup name gets that hierarchy after an MDX lookup in its cube. Otherwise the cube's
	// default time hierarchy is used, and a missing one is recorded as an error. Lookup and parse
	// problems become errors, not exceptions.
	private static void addRollupHierarchyToMeasures(OlapBuilderContext context, OlapEngineRequestContext requestContext,
			OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDefinition, OlapSchema schema,
			Map<IOlapBuilderCubeDef, OlapRegularCube> cubesByDefinitions) {
		OlapRoleSchemaPermissions schemaFullControlPermissions = schema.getFullControlPermissions();
		onAllMeasures(errorManager, schemaDefinition, new MeasureProcessor() {
			@Override
			public void onMeasure(IOlapBuilderSchemaDef schemaDefinition,
					IOlapBuilderCubeDef cubeDefinition, IOlapBuilderBaseFactsDef factsDefinition,
					IOlapBuilderMeasureDef measureDefinition) {
				OlapCube cube = cubesByDefinitions.get(cubeDefinition);
				OlapAggregationType atype = measureDefinition.getAggregationType();
				String rollupHierarchyName = measureDefinition.getRollupHierarchy();
				if (atype.isRollupHierarchyRequired()) {
					OlapMeasureMember measure = cube.lookupMeasureByName(nameContext, measureDefinition.getName());
					if (measure != null && !CdStringUtils.isEmpty(rollupHierarchyName)) {
						try {
							OlapEntityIdentifier identifier = MdxParserIdentifierHelper.parseIdentifierX(
									rollupHierarchyName,
									"rollup hierarchy (" + measureDefinition.getName() + "/" + atype.getFriendlyName()
											+ ")");
							OlapEntity entity = cube.lookupEntityByMdxIdentifier(nameContext,
									schemaFullControlPermissions, null, null, identifier);

							// Only a hierarchy is accepted; the unary-operator check then runs
							// against the hierarchy just set.
							if (entity instanceof OlapHierarchy) {
								OlapHierarchy hierarchy = (OlapHierarchy) entity;
								measure.setRollupHierarchy(hierarchy);
								checkUnaryOperator(measure, hierarchy);
							} else if (entity.isMdxNull()) {
								errorManager.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_NOT_FOUND,
										rollupHierarchyName, measureDefinition.getName());
							} else {
								errorManager.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_UNEXPECTED_TYPE,
										rollupHierarchyName, measureDefinition.getName(), entity.getFriendlyTypeName());
							}
						} catch (CdMdxException ex) {
							errorManager.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR,
									measureDefinition.getName(), rollupHierarchyName, ex.getError());
						}
					} else {
						OlapHierarchy defaultTimeHierarchy = cube.getDefaultTimeHierarchy(
								schemaFullControlPermissions);
						if (defaultTimeHierarchy == null) {
							errorManager.addError(
									OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_DEFAULT_TIME_HIERARCHY_MISSING,
									measureDefinition.getName(), atype.getFriendlyName());
						}
						measure.setRollupHierarchy(defaultTimeHierarchy);
					}
				}
			}

			// Applies only to measures whose hierarchy aggregation type is UNARY_OPERATOR. Such a
			// hierarchy passes when any level has a member property named "@UO", when it has no
			// member, or when its single member is null or the All member. Example: a hierarchy
			// holding only (All) passes, one with three members and no "@UO" property adds
			// MEASURE_ROLLUP_UNARY_OPERATOR_MISSING_PROPERTY.
			private void checkUnaryOperator(OlapMeasureMember measure, OlapHierarchy hierarchy) {
				if (measure.getHierarchyAggregationType() == OlapAggregationType.UNARY_OPERATOR) {
					for (OlapLevel level : hierarchy.getLevels()) {
						for (OlapUserDefinedMemberProperty property : level.getMemberProperties(null)) {
							if ("@UO".equals(property.getName())) {
								return;
							}
						}
					}

					if (hierarchy.getMemberCount() == 0) {
						return;
					} else if (hierarchy.getMemberCount() == 1) {
						OlapTupleSet<OlapMember> members = hierarchy.getMembers();
						OlapMember member = members._getSlow(0);
						if ((member == null) || member.isAll()) {
							return;
						}
					}

					errorManager.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_UNARY_OPERATOR_MISSING_PROPERTY,
							hierarchy.getUniqueName(nameContext), measure.getName(nameContext), "@UO");
				}
			}
		});
	}

	// Gathers everything validation needs into an OlapBuilderValidationContext: load parameters,
	// licence flags, properties, the engine's class, function and module-method repositories, a
	// snapshot of a schema function repository built on the given one, the pool and the error
	// manager.
	private static IOlapBuilderSchemaDef validate(OlapEngineRequestContext requestContext,
			IOlapEngineLoadSchemaParams params, OlapProperties properties, OlapFunctionRepository functionRepository,
			OlapBuilderErrorManager errorManager, OlapBuilderConnectionPool connectionPool,
			IOlapBuilderSchemaDefFactory factory) {
		OlapEngineApplicationContext applicationContext = requestContext.getApplicationContext();

		OlapEngineComponent olapEngine = applicationContext.getOlapEngineComponent();

		OlapSchemaFunctionRepository schemaFunctionRepository = new OlapSchemaFunctionRepository(functionRepository);
		OlapBuilderValidationContext context = new OlapBuilderValidationContext(
				requestContext.asRuntimeContext(),
				params.isRestoreActivated(),
				params.getOfflineMode(),
				requestContext.isPerspectivesLicensed(),
				requestContext.isTablePartitioningLicensed(),
				requestContext.isFactsPartitioningLicensed(),
				requestContext.isJavaMdxNativesActivated(),
				properties,
				olapEngine.getClassRepository(),
				olapEngine.getFunctionRepository(),
				schemaFunctionRepository.createSnapshot(),
				requestContext.getOlapEngineComponent().getModuleMethodsRepository(),
				connectionPool,
				errorManager);
		return validate(context, factory);
	}

	// Creates the definition through the factory, stores it on the context and validates it.
	// Validation errors go to the context's error manager instead of being thrown here. Listeners
	// are cleared before validation and again in the finally block, so a definition leaves this
	// method without attached listeners even when validation throws.
	public static IOlapBuilderSchemaDef validate(OlapBuilderValidationContext context,
			IOlapBuilderSchemaDefFactory factory) {
		IOlapBuilderSchemaDef schemaDef = factory.createSchemaDefinition(context.getConnectionPool(),
				context.getErrorManager());
		context.setSchemaDef(schemaDef);

		try {
			setUpXMLFilesToDataSources(schemaDef, factory);

			removeAllListeners(schemaDef);
			final OlapBuilderSchemaValidator validator = new OlapBuilderSchemaValidator(OlapLoggers.BUILDER);
			validator.validate(context, null, schemaDef);
			return schemaDef;
		} finally {
			removeAllListeners(schemaDef);
		}
	}

	// Only runs when the factory has an XML file: every data source that is CdXmlSerializable and
	// has no XML file yet is given the factory's file, and a file already set is kept.
	private static void setUpXMLFilesToDataSources(IOlapBuilderSchemaDef schemaDef,
			IOlapBuilderSchemaDefFactory schemaDefFactory) {
		final File xmlFile = schemaDefFactory.getXmlFile();
		if (xmlFile != null) {
			onAllDataSources(schemaDef, new CdAction<IOlapBuilderDataSource>() {
				@Override
				public void apply(IOlapBuilderDataSource dataSource) {
					if ((dataSource instanceof CdXmlSerializable)
							&& ((CdXmlSerializable) dataSource).getXmlFile() == null) {
						((CdXmlSerializable) dataSource).setXmlFile(xmlFile);
					}
				}
			});
		}
	}

	@Nullable
	private static OlapEngineMdxScriptExecutionInfo addScriptPhaseI(OlapBuilderContext context,
			final OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDef, OlapEngineMdxHelper mdxHelper,
			final OlapSchema schema) {
		context.onProgressPhase("scriptStartedPhaseI");
		// One-element array so the anonymous Runnable can hand phase II back to this method.
		final OlapEngineMdxScriptExecutionInfo[] phaseII = new OlapEngineMdxScriptExecutionInfo[1];
		final IOlapBuilderScriptDef script = schemaDef.getScript();
		OlapBuilderErrorManagerHelper.performValidation(errorManager, new Runnable() {
			@Override
			public void run() {
				try {
					String scriptName = schema.getName() + "." + script.getName();
					String mdx = script.getContent();
					OlapEngineMdxScriptCompilationInfo compilationInfo = mdxHelper.compileMdxScript(schema.getName(),
							scriptName, mdx, scriptName);
					OlapResScriptDataSet result;
					OlapResScriptDataSet compilationResult = compilationInfo.getResult();
					if (compilationResult != null) {
						result = compilationResult;
					} else {
						OlapEngineMdxScriptExecutionInfo executionInfo = compilationInfo.asExecutionInfo();
						OlapEngineMdxScriptExecutionInfo phaseI = executionInfo.asBuilderPhaseI();
						phaseII[0] = executionInfo.asBuilderPhaseII();
						result = mdxHelper.executeMdxScriptForBuilder(phaseI, schema, true);
					}

					if (result.isError()) {
						ICdException error = result.getError();
						OlapBuilderError builderError = new OlapBuilderError(error.getError(),
								OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
						errorManager.addErrorWithContextual(script, builderError);
					} else {
						List<OlapResStatementDataSet> statementResults = result.getStatementResults();
						for (OlapResStatementDataSet statementResult : statementResults) {
							if (statementResult.isError()) {
								ICdException error = statementResult.getException();
								OlapBuilderError builderError = new OlapBuilderError(error.getError(),
										OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
								errorManager.addErrorWithContextual(script, builderError);
							}
						}
					}
				} catch (OlapEvaluationException ex) {
					OlapBuilderError builderError = new OlapBuilderError(ex.getError(),
							OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
					errorManager.addErrorWithContextual(script, builderError);
				} finally {
					// The completion progress phase is reported even when compilation or execution
					// fails.
					context.onProgressPhase("scriptCompletedPhaseI");
				}
			}
		}, script);
		return phaseII[0];
	}

	private static void addScriptsPhaseII(final OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			IOlapBuilderSchemaDef schemaDef, OlapEngineMdxHelper mdxHelper, final OlapSchema schema,
			final OlapEngineMdxScriptExecutionInfo scriptPhaseII) {
		context.onProgressPhase("scriptStartedPhaseII");
		final IOlapBuilderScriptDef script = schemaDef.getScript();
		OlapBuilderErrorManagerHelper.performValidation(errorManager, new Runnable() {
			@Override
			public void run() {
				try {
					OlapResScriptDataSet result = mdxHelper.executeMdxScriptForBuilder(scriptPhaseII, schema, false);
					if (result.isError()) {
						ICdException error = result.getError();
						OlapBuilderError builderError = new OlapBuilderError(error.getError(), OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
						errorManager.addErrorWithContextual(script, builderError);
					} else {
						List<OlapResStatementDataSet> statementResults = result.getStatementResults();
						for (OlapResStatementDataSet statementResult : statementResults) {
							if (statementResult.isError()) {
								ICdException error = statementResult.getException();
								OlapBuilderError builderError = new OlapBuilderError(error.getError(),
										OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
								errorManager.addErrorWithContextual(script, builderError);
							}
						}
					}
				} catch (OlapEvaluationException ex) {
					OlapBuilderError builderError = new OlapBuilderError(ex.getError(),
							OlapBuilderErrorCode.SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR);
					errorManager.addErrorWithContextual(script, builderError);
				} finally {
					context.onProgressPhase("scriptCompletedPhaseII");
				}
			}
		}, script);
	}

	private static void validationDimensionsConsistency(OlapBuilderErrorManager errorManager,
			IOlapBuilderSchemaDef schemaDef, final Map<IOlapBuilderCubeDef, OlapRegularCube> cubeMap,
			Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions) {
		onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
			@Override
			public void apply(IOlapBuilderCubeDef cubeDefinition) {
				@SuppressWarnings("unused") OlapRegularCube cube = cubeMap.get(cubeDefinition);
				for (@SuppressWarnings("unused") OlapDimension dimension : cube.getDimensions()) {
				}
			}
		});

		// Each schema dimension checks its own consistency and reports problems to the error
		// manager, which doCreateX inspects right after.
		for (OlapDimension dimension : allSchemaDimensions.values()) {
			dimension.validateConsistency(errorManager);
		}
	}

	private static void addSchemaDimensionsToSchema(Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions,
			OlapSchema schema) {
		// Adds the dimensions in map order, that is the order of their definitions.
		for (OlapDimension dimension : allSchemaDimensions.values()) {
			schema.addDimension(dimension);
		}
	}

	// Collects the dimension definitions in the order getDimensions lists them, without
	// reordering; that order fixes the dimension indices given by setupDimensionsMap.
	private static List<IOlapBuilderDimensionDef> sortedDimensionDefinitions(IOlapBuilderSchemaDef schemaDef) {
		final List<IOlapBuilderDimensionDef> dimensions = new ArrayList<>();
		onAllDimensions(schemaDef, new DimensionProcessor() {
			@Override
			public void onDimension(@Nullable IOlapBuilderCubeDef cube,
					IOlapBuilderDimensionDef definition) {
				dimensions.add(definition);
			}
		});
		return dimensions;
	}

	// Collects the cube definitions in the order getCubes lists them; cubes are created and
	// indexed in that order.
	private static List<IOlapBuilderCubeDef> sortedCubeDefinitions(IOlapBuilderSchemaDef schemaDef) {
		List<IOlapBuilderCubeDef> cubes = new ArrayList<>();
		onAllCubes(schemaDef, cubes::add);
		return cubes;
	}

	// Creates one OlapDimension per definition, each taking the next dimension index. Example:
	// definitions [Time, Product] with the counter at k give Time k and Product k+1. The
	// LinkedHashMap keeps that order for every later loop over the map.
	private static Map<IOlapBuilderDimensionDef, OlapDimension> setupDimensionsMap(
			List<IOlapBuilderDimensionDef> sortedDimensionDefinitions, OlapSchema schema,
			IOlapFactListFactory listFactory) {
		Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions = new LinkedHashMap<>();
		OlapDimensionFactory dimFactory = OlapDimensionFactory.getInstance();
		for (IOlapBuilderDimensionDef definition : sortedDimensionDefinitions) {
			int dimensionIndex = schema.getNextDimensionIndexAndIncrement();
			OlapDimension dimension = dimFactory.create(schema, listFactory, definition, dimensionIndex);
			allSchemaDimensions.put(definition, dimension);
		}
		return allSchemaDimensions;
	}

	// Clears listeners and row filters on every data table, including tables under header cubes
	// and views, on each dimension's data view when it has one, and on every view. Build stages
	// call it between steps so that builders registered for one stage never receive rows read by
	// the next.
	public static void removeAllListeners(IOlapBuilderSchemaDef schemaDef) {
		onAllDataTables(schemaDef, new CdAction<IOlapBuilderDataTableDef>() {
			@Override
			public void apply(IOlapBuilderDataTableDef table) {
				table.clearAllListeners();
				table.clearAllRowFilters();
			}
		});
		onAllDimensions(schemaDef, new DimensionProcessor() {
			@Override
			public void onDimension(@Nullable IOlapBuilderCubeDef cube,
					IOlapBuilderDimensionDef dimension) {
				IOlapBuilderTabularDataDef dataView = dimension.getDataView();
				if (dataView != null) {
					dataView.clearAllListeners();
					dataView.clearAllRowFilters();
				}
			}
		});
		removeAllViewListeners(schemaDef);
	}

	private static void removeAllViewListeners(IOlapBuilderSchemaDef schemaDef) {
		for (IOlapBuilderDataViewDef viewDef : schemaDef.getViews()) {
			viewDef.clearAllListeners();
			viewDef.clearAllRowFilters();
		}
	}

	// Resolves view columns for the user interface, either for all views or for one requested view
	// and the views beneath it. With validationError set, errors and unexpected runtime exceptions
	// reach the caller; without it they are only logged and the method returns. Solving uses a
	// fresh error manager that does not stop on error.
	public static void solveViewsColumnsBestEffortUI(boolean validationError, IOlapBuilderSchemaDef schemaDef,
			@Nullable IOlapBuilderDataViewDef requestedView) throws OlapBuilderErrorsException {
		try {
			removeAllListeners(schemaDef);

			Set<IOlapBuilderDataViewDef> views = getAndCheckViewsForRequestedView(validationError, schemaDef,
					requestedView);
			// An empty set means no views, or views that failed their direct-reference check while
			// errors are not to be thrown; nothing is solved then.
			if (views.isEmpty()) {
				return;
			}

			OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(false);
			OlapBuilderReferenceSolver refSolver = createReferenceSolver(errorManager, schemaDef);
			doSolveViewsReferences(errorManager, refSolver, views);

			if (validationError && errorManager.hasErrors()) {
				throw new OlapBuilderErrorsException(errorManager.getErrors());
			}
		} catch (RuntimeException ex) {
			OlapLoggers.BUILDER.error("[view] solveViewsColumnsBestEffortUI() : unexpected error : "
					+ ex.getMessage(), ex);
			if (validationError) {
				throw ex;
			}
		}
	}

	// Solves the direct references of every view, each with its own error manager, and keeps the
	// managers of views that failed. It then selects all views, or the requested view and every
	// view beneath it. Only errors of selected views count. Example: requested V1 reads V2 and
	// only V3 failed, so V1 and V2 are returned. With errors, validationError decides between
	// throwing and an empty set.
	private static Set<IOlapBuilderDataViewDef> getAndCheckViewsForRequestedView(boolean validationError,
			IOlapBuilderSchemaDef schemaDef, @Nullable IOlapBuilderDataViewDef requestedView) {
		Map<IOlapBuilderDataViewDef, OlapBuilderErrorManager> viewsOnError = new HashMap<>();
		for (IOlapBuilderDataViewDef viewDef : schemaDef.getViews()) {
			OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(false);
			OlapBuilderReferenceSolver refSolver = createReferenceSolver(errorManager, schemaDef);
			viewDef.solveDirectReferences(refSolver);

			if (errorManager.hasErrors()) {
				viewsOnError.put(viewDef, errorManager);
				continue;
			}
		}

		Set<IOlapBuilderDataViewDef> views = new HashSet<>();
		if (requestedView == null) {
			views.addAll(schemaDef.getViews());
		} else {
			views.add(requestedView);
			OlapBuilderViewCycleDetector cycleDetector = new OlapBuilderViewCycleDetector();
			// A cycle among the views under the requested one throws a DATA_VIEW_CYCLE builder
			// error rather than recursing forever.
			addAllUnderlyings(cycleDetector, views, requestedView);
		}

		List<OlapContextualError> errors = new ArrayList<>();
		for (IOlapBuilderDataViewDef view : views) {
			OlapBuilderErrorManager errorManager = viewsOnError.get(view);
			if (errorManager != null) {
				errors.addAll(errorManager.getErrors());
			}
		}
		if (!errors.isEmpty()) {
			if (validationError) {
				throw new OlapBuilderErrorsException(errors);
			}
			return Collections.emptySet();
		}

		return views;
	}

	// Solves the references of every view of the definition.
	public static void solveViewsReferences(OlapBuilderErrorManager errorManager,
			OlapBuilderReferenceSolver referenceSolver, IOlapBuilderSchemaDef schemaDef) {
		List<IOlapBuilderDataViewDef> views = schemaDef.getViews();
		doSolveViewsReferences(errorManager, referenceSolver, views);
	}

	// Resolves the given views in five passes, each covering every view before the next starts:
	// start, reference solving with a fresh cycle detector and the view as error context, column
	// selection, registration in a dependency graph, and finish. The graph's order sets each
	// tabular definition's depth; a cycle records DATA_VIEW_CYCLE and returns before the finish
	// pass.
	public static void doSolveViewsReferences(OlapBuilderErrorManager errorManager,
			OlapBuilderReferenceSolver referenceSolver, Collection<IOlapBuilderDataViewDef> views) {
		for (IOlapBuilderDataViewDef view : views) {
			view.onReferenceStarted();
		}

		for (IOlapBuilderDataViewDef view : views) {
			errorManager.pushContext(view);
			try {
				view.solveReferences(referenceSolver, new OlapBuilderViewCycleDetector());
			} finally {
				errorManager.popContext();
			}
		}

		for (IOlapBuilderDataViewDef view : views) {
			view.setupSelectedColumns(errorManager, referenceSolver, new OlapBuilderViewCycleDetector());
		}

		CdSortingGraph<IOlapBuilderTabularDataDef> graph = new CdSortingGraph<>();
		for (IOlapBuilderDataViewDef view : views) {
			view.onReferenceSolved(errorManager, graph);
		}

		try {
			Map<IOlapBuilderTabularDataDef, Integer> order = graph.solveOrder();
			order.forEach(IOlapBuilderTabularDataDef::setDepth);
		} catch (CdSortingGraph.GraphCycleException e) {
			errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_CYCLE, "", e.getMessage());
			return;
		}

		for (IOlapBuilderDataViewDef view : views) {
			view.onReferenceSolvedFinished(errorManager);
		}
	}

	// Depth-first walk adding every data view under the given view to the set; plain tables are
	// not followed. The one detector is shared across the whole recursion, and a cycle it reports
	// is logged and thrown as a DATA_VIEW_CYCLE error naming the view.
	private static void addAllUnderlyings(OlapBuilderViewCycleDetector cycleDetector,
			Set<IOlapBuilderDataViewDef> views, IOlapBuilderDataViewDef view) {
		try {
			cycleDetector.add(view);
		} catch (OlapBuilderViewCycleDetector.CycleError error) {
			OlapLoggers.BUILDER.error("getUnderlyingTables() : cycle in view : " + error.cycle(), error);
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_VIEW_CYCLE, view.getName(), error.cycle());
		}

		for (IOlapBuilderTabularDataDef underlyingTable : view.getDirectUnderlyings()) {
			if (underlyingTable instanceof IOlapBuilderDataViewDef) {
				IOlapBuilderDataViewDef underlyingView = (IOlapBuilderDataViewDef) underlyingTable;
				views.add(underlyingView);
				addAllUnderlyings(cycleDetector, views, underlyingView);
			}
		}
	}

	// Resolves the references of the whole definition in a fixed order: views first, then
	// perspectives, dimensions, all many-to-many definitions (not only deployed ones), facts,
	// localization and colors. Dimension, many-to-many and fact solving run through
	// performValidation, each with its own context objects.
	public static void solveReferences(OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDef,
			final OlapBuilderReferenceSolver referenceSolver) {
		solveViewsReferences(errorManager, referenceSolver, schemaDef);

		onAllPerspectives(schemaDef, new PerspectiveProcessor() {
			@Override
			public void onPerspective(IOlapBuilderPerspectiveDef perspectiveDef) {
				perspectiveDef.solveReference(referenceSolver, null);
			}
		});

		onAllDimensions(schemaDef, new DimensionProcessor() {
			@Override
			public void onDimension(@Nullable final IOlapBuilderCubeDef cube,
					final IOlapBuilderDimensionDef dimension) {
				OlapBuilderErrorManagerHelper.performValidation(errorManager, new Runnable() {
					@Override
					public void run() {
						referenceSolver.solveReference(dimension, null);
					}
				}, cube);
			}
		});

		onAllManyToMany(schemaDef, false, new ManyToManyProcessor() {
			@Override
			public void onManyToMany(IOlapBuilderManyToManyFactsDef manyToManyFactsDef) {
				OlapBuilderErrorManagerHelper.performValidation(errorManager, new Runnable() {
					@Override
					public void run() {
						manyToManyFactsDef.solveReference(referenceSolver);
					}
				}, manyToManyFactsDef);
			}
		});

		onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
			@Override
			public void onFact(final IOlapBuilderCubeDef cube, final IOlapBuilderBaseFactsDef fact) {
				OlapBuilderErrorManagerHelper.performValidation(errorManager, new Runnable() {
					@Override
					public void run() {
						fact.solveReference(referenceSolver);
					}
				}, cube, fact);
			}
		});

		IOlapBuilderLocalizationDef localization = schemaDef.getLocalization();
		if (localization != null) {
			localization.solveReference(referenceSolver, null);
		}

		IOlapBuilderColorsDef colors = schemaDef.getColors();
		if (colors != null) {
			colors.solveReference(referenceSolver, null);
		}
	}

	// Builds a reference solver that knows every referable item: cubes, the tables and transient
	// views of each data source, the persistent views (registered for column setup only),
	// dimensions and all many-to-many definitions. While registering tables it also sets each
	// table's data source to the one that lists it.
	public static OlapBuilderReferenceSolver createReferenceSolver(OlapBuilderErrorManager errorManager,
			IOlapBuilderSchemaDef schemaDef) {
		final OlapBuilderReferenceSolver referenceSolver = new OlapBuilderReferenceSolver(errorManager);
		onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
			@Override
			public void apply(IOlapBuilderCubeDef cubeDef) {
				referenceSolver.add(cubeDef);
			}
		});

		onAllDataSources(schemaDef, new CdAction<IOlapBuilderDataSource>() {
			@Override
			public void apply(IOlapBuilderDataSource item) {
				List<OlapBuilderBaseDataTable<? extends IOlapBuilderConnection>> tables = item.getTables();
				int size = tables.size();
				for (int ii = 0; ii < size; ii++) {
					OlapBuilderBaseDataTable<? extends IOlapBuilderConnection> table = tables.get(ii);
					table.setDataSource(item);
					referenceSolver.add(table);
				}

				List<IOlapBuilderTabularDataDef> tViews = item.getTransientViews();
				for (IOlapBuilderTabularDataDef tView : tViews) {
					referenceSolver.add(tView);
				}
			}
		});
		List<IOlapBuilderDataViewDef> pViews = schemaDef.getViews();
		for (IOlapBuilderDataViewDef pView : pViews) {
			referenceSolver.addForColumnsSetup(pView);
		}

		onAllDimensions(schemaDef, new DimensionProcessor() {
			@Override
			public void onDimension(@Nullable IOlapBuilderCubeDef cube,
					IOlapBuilderDimensionDef dimension) {
				referenceSolver.add(dimension);
			}
		});

		onAllManyToMany(schemaDef, false, new ManyToManyProcessor() {
			@Override
			public void onManyToMany(IOlapBuilderManyToManyFactsDef manyToManyFactsDef) {
				referenceSolver.add(manyToManyFactsDef);
			}
		});
		return referenceSolver;
	}

	// Reads every table under the dimension data views with the POST_ORDER policy, then finishes
	// each dimension. Start and done progress phases and events are always reported in pairs.
	// Listeners and row filters on those tables are cleared only after a successful run, leaving
	// them free for the next stage.
	private static void processDataToBuildDimensions(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			IOlapBuilderSchemaDef schemaDef, OlapBuilderConnectionPool connectionPool,
			Map<IOlapBuilderDimensionDef, OlapDimension> defDimensionsMap) {
		List<IOlapBuilderDataTableDef> allTables = new CdSetList<>();
		Set<IOlapBuilderDimensionDef> allDimensions = new HashSet<>();
		onAllDimensions(schemaDef, new DimensionProcessor() {
			@Override
			public void onDimension(@Nullable IOlapBuilderCubeDef cube,
					IOlapBuilderDimensionDef dimensionDef) {
				CdSetList<IOlapBuilderDataTableDef> dataTables = dimensionDef.getDataView().getUnderlyingTables();
				allTables.addAll(dataTables);
				allDimensions.add(dimensionDef);
			}
		});

		context.onProgressPhase("dimensionProcessingStarted");
		context.onProgressEvent("dimensionProcessingStarted");
		try {
			OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy
					= OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
			OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
					allTables);

			onDimensionFinishLoad(context, errorManager, defDimensionsMap, allDimensions);
			context.onAllDimensionsProcessingCompleted();
		} finally {
			context.onProgressPhase("dimensionProcessingDone");
			context.onProgressEvent("dimensionProcessingDone");
		}

		for (IOlapBuilderDataTableDef table : allTables) {
			table.clearAllListeners();
			table.clearAllRowFilters();
		}
	}

	// For each dimension definition, adds the unknown member and then the default member, unless
	// the phase is BUILDING_SCHEMA, and reports the dimension as completed. Adding the unknown
	// member first lets a default member name refer to a member created as the unknown member.
	private static void onDimensionFinishLoad(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			Map<IOlapBuilderDimensionDef, OlapDimension> allSchemaDimensions,
			Set<IOlapBuilderDimensionDef> dimensionDefs) {
		for (IOlapBuilderDimensionDef dimensionDef : dimensionDefs) {
			if (context.incrLoadPhase() != IncrLoadPhase.BUILDING_SCHEMA) {
				addUnknownMemberToDimension(context, errorManager, dimensionDef, allSchemaDimensions);
				setDefaultMember(context, errorManager, dimensionDef, allSchemaDimensions);
			}
			OlapDimension dimension = allSchemaDimensions.get(dimensionDef);
			context.onDimensionProcessingCompleted(dimension);
		}
	}

	// Loads facts from the tables under every non many-to-many fact view, with the fact-processing
	// flag set and progress reported. Every listener on those tables must be a fact builder. With
	// a fact builder map, unresolved rows are replayed first. A restore that is not an incremental
	// load rebuilds facts from saved state instead of reading the tables. Flags and progress are
	// reset in the finally block.
	private static void processFacts(final OlapBuilderContext context, IOlapBuilderSchemaDef schemaDef,
			OlapSchema schema, OlapBuilderConnectionPool connectionPool,
			@Nullable Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> factsBuilders) {
		Logger logger = context.getLoggers().builder();

		logger.info("[facts] processing started");

		final CdSetList<IOlapBuilderDataTableDef> factsTables = new CdSetList<>();
		onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
			@Override
			public void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact) {
				factsTables.addAll(fact.getDataView().getUnderlyingTables());
			}
		});

		context.setForFactProcessing(true);
		context.onProgressPhase("factProcessingStarted");
		context.onProgressEvent("factProcessingStarted");
		try {
			for (IOlapBuilderDataTableDef factTable : factsTables) {
				factTable.forEachListener(new CdAction<IOlapBuilderTableListener>() {
					@Override
					public void apply(IOlapBuilderTableListener listener) {
						if (!listener.isForFactBuilding()) {
							throw new RuntimeException("internal error : unexpected fact builder ["
									+ listener.getClass().getName() + "]");
						}
					}
				});
			}

			// Fact tables use the PARTITION scheduling policy, unlike the POST_ORDER used for
			// dimensions and the NONE used for many-to-many tables.
			OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy
					= OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION;
			if (factsBuilders != null) {
				processFactsUnresolvedRows(context, schema, connectionPool, processingSchedulingPolicy, factsBuilders);
			}

			// On restore, fact content, save points and cube unresolved rows come from the saved
			// state; listeners are cleared before each fact table is initialised.
			if (context.isRestoring() && !context.isIncrLoad()) {
				context.restoreFacts(null);
				context.restoreFactsContent();
				context.restoreIncrLoadSavePoints(allDataTables(schemaDef));
				removeAllListeners(schemaDef);
				for (IOlapBuilderDataTableDef factsTable : factsTables) {
					factsTable.init(context);
				}
				context.restoreCubesUnresolvedRows(factsTables);
			} else {
				OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
						factsTables);
			}
		} finally {
			context.setForFactProcessing(false);
			context.onProgressPhase("factProcessingDone");
			context.onProgressEvent("factProcessingDone");
		}

		logger.info("[facts] processing completed");
	}

	// Replays the rows that earlier loads could not resolve, through the fact builders of the
	// current load. Nothing happens when the manager says processing is not needed or there are no
	// such rows. Each set of rows is exposed as a table and handed to the builder stored under the
	// same (cube name, facts name) key by setupFactsBuilders; a missing builder is an internal
	// error.
	public static void processFactsUnresolvedRows(OlapBuilderContext context, OlapSchema schema,
			OlapBuilderConnectionPool connectionPool,
			OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
			Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> factsBuilders) {
		Logger logger = context.getLoggers().builder();
		OlapUnresolvedRowsManager manager = schema.getUnresolvedRowsManager();
		if (!manager.requiresCubesRowsProcessing(context)) {
			if (logger.isDebugEnabled()) {
				logger.debug("[u-rows] processing not required");
			}
			return;
		}

		Map<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> allUnresolvedRows = manager
				.getCubesUnresolvedRowsForProcessing();
		if (allUnresolvedRows.isEmpty()) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[u-rows] processing started");
		}
		try {
			List<IOlapBuilderDataTableDef> factsTables = new ArrayList<>();

			for (Map.Entry<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> entry : allUnresolvedRows.entrySet()) {
				OlapUnresolvedRowsKey key = entry.getKey();
				IncrLoadUnresolvedRows uRows = entry.getValue();
				IOlapBuilderDataTableDef uRowsTable = uRows.asTable();
				IOlapBuilderTableListener facts = factsBuilders.get(key);
				if (facts == null) {
					throw new RuntimeException(
							"internal error: inconsistent unresolved rows processing ( missing facts definition )");
				}
				uRowsTable.addListener(facts);
				factsTables.add(uRowsTable);
				if (logger.isDebugEnabled()) {
					logger.debug("[u-rows] registering facts : " + key.getNameForLogging());
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("[u-rows] starting to replay unresolved rows");
			}
			OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
					factsTables);
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("[u-rows] processing completed");
			}
		}
	}

	// Same replay as processFactsUnresolvedRows for many-to-many definitions, keyed by the
	// many-to-many name; a missing builder for a key is an internal error.
	public static void processM2MsUnresolvedRows(OlapBuilderContext context, OlapSchema schema,
			OlapBuilderConnectionPool connectionPool,
			OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
			Map<String, IOlapBuilderTableListener> factsBuilders) {
		OlapUnresolvedRowsManager manager = schema.getUnresolvedRowsManager();
		if (!manager.requiresM2MsRowsProcessing()) {
			if (OlapLoggers.BUILDER.isDebugEnabled()) {
				OlapLoggers.BUILDER.debug("[u-rows] m2m processing not required");
			}
			return;
		}

		Map<String, IncrLoadUnresolvedRowsM2Ms> allUnresolvedRows = manager.getM2MsUnresolvedRowsForProcessing();
		if (allUnresolvedRows.isEmpty()) {
			return;
		}

		if (OlapLoggers.BUILDER.isDebugEnabled()) {
			OlapLoggers.BUILDER.debug("[u-rows] m2m processing started");
		}
		try {
			List<IOlapBuilderDataTableDef> factsTables = new ArrayList<>();

			for (Map.Entry<String, IncrLoadUnresolvedRowsM2Ms> entry : allUnresolvedRows.entrySet()) {
				String key = entry.getKey();
				IncrLoadUnresolvedRowsM2Ms uRows = entry.getValue();
				IOlapBuilderDataTableDef uRowsTable = uRows.asTable();
				IOlapBuilderTableListener facts = factsBuilders.get(key);
				if (facts == null) {
					throw new RuntimeException(
							"internal error: inconsistent unresolved rows processing ( missing m2m definition )");
				}
				uRowsTable.addListener(facts);
				factsTables.add(uRowsTable);
				if (OlapLoggers.BUILDER.isDebugEnabled()) {
					OlapLoggers.BUILDER.debug("[u-rows] registering m2m : " + key);
				}
			}

			if (OlapLoggers.BUILDER.isDebugEnabled()) {
				OlapLoggers.BUILDER.debug("[u-rows] m2m starting to replay unresolved rows");
			}
			OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
					factsTables);
		} finally {
			if (OlapLoggers.BUILDER.isDebugEnabled()) {
				OlapLoggers.BUILDER.debug("[u-rows] m2m processing completed");
			}
		}
	}

	// Loads many-to-many definitions, bridges and lookup tables. Without a restore, listeners are
	// attached, checked, unresolved rows replayed, the tables read with the NONE policy, and
	// bridges and many-to-many saved. With a restore they are read back from saved state along
	// with the many-to-many unresolved rows. The many-to-many diff is committed either way.
	private static void processManyToManyAndBridges(final OlapBuilderContext context, IOlapBuilderSchemaDef schemaDef,
			OlapBuilderConnectionPool connectionPool) {
		boolean backuping = context.isBackuping();
		boolean restoring = context.isRestoring();
		boolean incrLoad = context.isIncrLoad();
		Logger logger = context.getLoggers().builder();
		logger.info("[m-2-m] processing started [backup:" + backuping + "] [restore:" + restoring
				+ "] [incr-load:" + incrLoad + "]");

		context.setForMany2ManyProcessing(true);
		context.onProgressPhase("manyToManyProcessingStarted");
		context.onProgressEvent("manyToManyProcessingStarted");
		try {
			boolean processTables = !restoring;
			if (processTables) {
				Map<String, IOlapBuilderTableListener> factsBuilders = new HashMap<>();
				final CdSetList<IOlapBuilderDataTableDef> tables = new CdSetList<>();
				// Only deployed many-to-many definitions get builders; each builder is kept by
				// name only during an incremental load, for the unresolved-row replay below.
				onAllManyToMany(schemaDef, true, (m2mDef) -> {
					IOlapBuilderTabularDataDef tabularData = m2mDef.getDataView();
					tables.addAll(tabularData.getUnderlyingTables());

					logger.debug("[m-2-m] creating facts builder for [" + m2mDef.getName() + "]");
					IOlapBuilderTableListener factBuilder = m2mDef.createFactBuilder(context, null);
					if (incrLoad) {
						factsBuilders.put(m2mDef.getName(), factBuilder);
					}
					tabularData.addListener(factBuilder);
				});

				Collection<OlapBridgeDef> bridgeResolvers = context.getSchema().getBridgeResolverDefinitions();
				bridgeResolvers.forEach(bridgeResolver -> {
					bridgeResolver.getSingleBridgeDefs().forEach(bridge -> {
						String tableId = bridge.getTableId();
						IOlapBuilderTabularDataDef tabularData = solveTableOrViewDef(schemaDef, tableId);
						tables.addAll(tabularData.getUnderlyingTables());

						IOlapBuilderTableListener singleBridgeTableListener = context.getSchema()
								.getBridgeTableListenerForBuilding(context, bridge);
						tabularData.addListener(singleBridgeTableListener);
					});
				});

				Collection<OlapLookupTable> lookupTables = context.getSchema().getLookupTables();
				for (OlapLookupTable lookupTable : lookupTables) {
					String tableId = lookupTable.getTableId();
					IOlapBuilderTabularDataDef tabularData = solveTableOrViewDef(schemaDef, tableId);
					logger.info("[lookup-table] adding listener for [" + tabularData.getName() + "]");
					tables.addAll(tabularData.getUnderlyingTables());

					IOlapBuilderTableListener listener = lookupTable.createListener();
					tabularData.addListener(listener);
				}

				// Every listener on these tables must be for fact building; anything else, such as
				// a builder left from dimension processing, is an internal error.
				for (IOlapBuilderDataTableDef table : tables) {
					table.forEachListener(new CdAction<IOlapBuilderTableListener>() {
						@Override
						public void apply(IOlapBuilderTableListener listener) {
							if (!listener.isForFactBuilding()) {
								throw new RuntimeException("internal error : unexpected m2m builder ["
										+ listener.getClass().getName() + "]");
							}
						}
					});
				}

				OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy
						= OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;

				// The map is non-empty only during an incremental load with at least one deployed
				// many-to-many definition, so a full load never replays many-to-many unresolved
				// rows.
				if (!factsBuilders.isEmpty()) {
					processM2MsUnresolvedRows(context, context.getSchema(), connectionPool, processingSchedulingPolicy,
							factsBuilders);
				}

				OlapBuilderTableProcessingHelper.processTables(context, connectionPool, processingSchedulingPolicy,
						tables);

				context.saveBridges();
				context.commitBridgesDiff();
				context.saveMany2Many();
			}

			if (restoring) {
				context.restoreBridges();
				context.restoreMany2Many();

				CdSetList<IOlapBuilderDataTableDef> tables = new CdSetList<>();
				onAllManyToMany(schemaDef, true, (m2mDef) -> {
					IOlapBuilderTabularDataDef tabularData = m2mDef.getDataView();
					tables.addAll(tabularData.getUnderlyingTables());
				});

				context.restoreM2MsUnresolvedRows(tables);
			}

			context.commitMany2ManyDiff();
			logger.info("[m-2-m] processing completed");
		} finally {
			context.setForMany2ManyProcessing(false);
			context.onProgressPhase("manyToManyProcessingDone");
			context.onProgressEvent("manyToManyProcessingDone");
		}
	}

	// Finds a table or view by id: data tables are searched first and views only when no table
	// matches; when several items share the id, the last one visited wins. An unknown id throws a
	// programming exception carrying the id. MutableObject holds the match because the lambdas
	// cannot reassign a local variable.
	private static IOlapBuilderTabularDataDef solveTableOrViewDef(IOlapBuilderSchemaDef schemaDef, String tableId) {
		final MutableObject myString = new MutableObject();
		onAllDataTables(schemaDef, (tableDef) -> {
			if (tableDef.getId().equals(tableId)) {
				myString.setValue(tableDef);
			}
		});
		if (myString.getValue() == null) {
			onAllDataViews(schemaDef, (viewDef) -> {
				if (viewDef.getId().equals(tableId)) {
					myString.setValue(viewDef);
				}
			});
		}
		IOlapBuilderTabularDataDef table = (IOlapBuilderTabularDataDef) myString.getValue();
		if (table == null) {
			throw new CdShouldNotBeHereProgrammingException(tableId);
		}
		return table;
	}

	// Visits the schema's own data sources first, then those of every header cube, in cube order.
	private static void onAllDataSources(IOlapBuilderSchemaDef schema, CdAction<IOlapBuilderDataSource> action) {
		CdCollections.apply(schema.getDataSources(), action);

		List<IOlapBuilderCubeDef> cubes = schema.getCubes();
		for (int ii = 0; ii < cubes.size(); ii++) {
			IOlapBuilderCubeDef cubeDef = cubes.get(ii);
			if (cubeDef instanceof IOlapBuilderHeaderCubeDef) {
				CdCollections.apply(((IOlapBuilderHeaderCubeDef) cubeDef).getDataSources(), action);
			}
		}
	}

	// Returns every data table onAllDataTables visits, in visiting order.
	public static List<IOlapBuilderDataTableDef> allDataTables(IOlapBuilderSchemaDef schema) {
		final List<IOlapBuilderDataTableDef> tables = new ArrayList<>();
		onAllDataTables(schema, new CdAction<IOlapBuilderDataTableDef>() {
			@Override
			public void apply(IOlapBuilderDataTableDef dataTable) {
				tables.add(dataTable);
			}
		});
		return tables;
	}

	// Applies the action to every view, in the order getViews lists them.
	public static void onAllDataViews(IOlapBuilderSchemaDef schema, CdAction<IOlapBuilderTabularDataDef> action) {
		List<IOlapBuilderDataViewDef> views = schema.getViews();
		for (IOlapBuilderDataViewDef view : views) {
			action.apply(view);
		}
	}

	// Visits every data table reachable from the definition: those of the schema data sources
	// (transient-view tables included), those of header-cube data sources, and those under each
	// view. All tables are gathered into a CdSetList first, and the action runs only once the
	// traversal is over.
	public static void onAllDataTables(IOlapBuilderSchemaDef schema, CdAction<IOlapBuilderDataTableDef> action) {
		CdSetList<IOlapBuilderDataTableDef> allTables = new CdSetList<>();
		CdCollections.apply(schema.getDataSources(), new CdAction<IOlapBuilderDataSource>() {
			@Override
			public void apply(IOlapBuilderDataSource dataSource) {
				onAllDataTables(dataSource, new CdAction<IOlapBuilderDataTableDef>() {
					@Override
					public void apply(IOlapBuilderDataTableDef table) {
						allTables.add(table);
					}
				});
			}
		});

		List<IOlapBuilderCubeDef> cubes = schema.getCubes();
		for (int ii = 0; ii < cubes.size(); ii++) {
			IOlapBuilderCubeDef cubeDef = cubes.get(ii);
			if (cubeDef instanceof IOlapBuilderHeaderCubeDef) {
				CdCollections.apply(((IOlapBuilderHeaderCubeDef) cubeDef).getDataSources(),
						new CdAction<IOlapBuilderDataSource>() {
							@Override
							public void apply(IOlapBuilderDataSource dataSource) {
								onAllDataTables(dataSource, new CdAction<IOlapBuilderDataTableDef>() {
									@Override
									public void apply(IOlapBuilderDataTableDef table) {
										allTables.add(table);
									}
								});
							}
						});
			}
		}

		List<IOlapBuilderDataViewDef> views = schema.getViews();
		for (IOlapBuilderDataViewDef view : views) {
			CdSetList<IOlapBuilderDataTableDef> tables = view.getUnderlyingTables();
			for (IOlapBuilderDataTableDef table : tables) {
				allTables.add(table);
			}
		}

		for (IOlapBuilderDataTableDef table : allTables) {
			action.apply(table);
		}
	}

	// Gathers the tables under the source's transient views first, then its declared tables, and
	// runs the action over that list.
	private static void onAllDataTables(IOlapBuilderDataSource ds, CdAction<IOlapBuilderDataTableDef> action) {
		CdSetList<IOlapBuilderDataTableDef> allTables = new CdSetList<>();
		List<IOlapBuilderDataViewDef> transientViews = ds.getTransientViews();
		for (IOlapBuilderDataViewDef transientView : transientViews) {
			CdSetList<IOlapBuilderDataTableDef> tables = transientView.getUnderlyingTables();
			for (IOlapBuilderDataTableDef table : tables) {
				allTables.add(table);
			}
		}

		List<IOlapBuilderDataTableDef> tables = ds.getTables();
		for (IOlapBuilderDataTableDef table : tables) {
			allTables.add(table);
		}

		for (IOlapBuilderDataTableDef table : allTables) {
			action.apply(table);
		}
	}

	// Calls the processor once per fact of each cube, in cube and fact order. Many-to-many
	// definitions come from getDimManyToManyDef and are never visited here. A null processor is
	// allowed and makes the walk a no-op.
	public static void onAllFactsExcludingM2M(IOlapBuilderSchemaDef schema, @Nullable FactProcessor processor) {
		List<IOlapBuilderCubeDef> cubes = schema.getCubes();
		int size = cubes.size();
		for (int ii = 0; ii < size; ii++) {
			IOlapBuilderCubeDef cube = cubes.get(ii);
			List<IOlapBuilderBaseFactsDef> facts = cube.getFacts();
			int factsSize = facts.size();

			if (processor != null) {
				for (int jj = 0; jj < factsSize; jj++) {
					IOlapBuilderBaseFactsDef factsDef = facts.get(jj);
					processor.onFact(cube, factsDef);
				}
			}
		}
	}

	// Visits the many-to-many definitions in list order; with onlyDeployed set, only those
	// reporting isNeeded. A null list means none.
	private static void onAllManyToMany(IOlapBuilderSchemaDef schema, boolean onlyDeployed,
			ManyToManyProcessor processor) {
		List<IOlapBuilderManyToManyFactsDef> list = schema.getDimManyToManyDef();
		if (list != null) {
			int size = list.size();
			for (int ii = 0; ii < size; ii++) {
				IOlapBuilderManyToManyFactsDef manyToManyFactsDef = list.get(ii);
				if (!onlyDeployed || manyToManyFactsDef.isNeeded()) {
					processor.onManyToMany(manyToManyFactsDef);
				}
			}
		}
	}

	// Visits perspectives in order; a null list means none.
	private static void onAllPerspectives(IOlapBuilderSchemaDef schema, PerspectiveProcessor processor) {
		List<IOlapBuilderPerspectiveDef> items = schema.getPerspectives();
		if (items != null) {
			int size = items.size();
			for (int ii = 0; ii < size; ii++) {
				IOlapBuilderPerspectiveDef item = items.get(ii);
				processor.onPerspective(item);
			}
		}
	}

	// Visits dimension definitions in order, always passing null as the cube; a null list means
	// none.
	private static void onAllDimensions(IOlapBuilderSchemaDef schema, DimensionProcessor processor) {
		List<IOlapBuilderDimensionDef> dimensions = schema.getDimensions();
		if (dimensions != null) {
			int size = dimensions.size();
			for (int ii = 0; ii < size; ii++) {
				IOlapBuilderDimensionDef dimension = dimensions.get(ii);
				processor.onDimension(null, dimension);
			}
		}
	}

	// Visits the schema's bridge resolver definitions; a null collection means none.
	private static void onAllBridgeResolvers(OlapSchema schema, BridgeProcessor processor) {
		Collection<OlapBridgeDef> bridges = schema.getBridgeResolverDefinitions();
		if (bridges != null) {
			for (OlapBridgeDef bridge : bridges) {
				processor.onBridge(bridge);
			}
		}
	}

	public static void onAllCubes(IOlapBuilderSchemaDef schemaDefinition, CdAction<IOlapBuilderCubeDef> action) {
		CdCollections.apply(schemaDefinition.getCubes(), action);
	}

	// Visits every defined measure of every fact of every cube, with the cube and then the measure
	// pushed as error context, so errors the processor records are tied to them. Both contexts are
	// popped in finally blocks.
	private static void onAllMeasures(OlapBuilderErrorManager errorManager, IOlapBuilderSchemaDef schemaDefinition,
			MeasureProcessor processor) {
		for (IOlapBuilderCubeDef cubeDefinition : schemaDefinition.getCubes()) {
			errorManager.pushContext(cubeDefinition);
			try {
				for (IOlapBuilderBaseFactsDef factsDefinition : cubeDefinition.getFacts()) {
					List<IOlapBuilderMeasureDef> list = factsDefinition.getDefinedMeasures();
					for (IOlapBuilderMeasureDef measureDefinition : list) {
						errorManager.pushContext(measureDefinition);
						try {
							processor.onMeasure(schemaDefinition, cubeDefinition, factsDefinition, measureDefinition);
						} finally {
							errorManager.popContext();
						}
					}
				}
			} finally {
				errorManager.popContext();
			}
		}
	}

	// Applies new data to the loaded schema. References are solved again only when the save points
	// redefine tables. Definitions are matched to loaded dimensions and cubes by name, and only
	// dimensions that change on incremental load get builders, each also feeding the load info.
	// Then come dynamic hierarchy indices, many-to-many and bridges, and facts with unresolved-row
	// replay. The success flag always reaches onSchemaProcessingDone.
	private static void doIncrementalLoad(OlapBuilderContext context, OlapBuilderErrorManager errorManager,
			OlapBuilderConnectionPool connectionPool, IncrLoadSchemaDef schemaDef, OlapSchema schema,
			OlapSchemaIncrLoadInfo incrLoadInfo) {
		boolean succeeded = false;
		try {
			context.onBuildStarted();

			if (schema.getIncrementalLoad().redefinesTables()) {
				OlapBuilderReferenceSolver referenceSolver = createReferenceSolver(errorManager, schemaDef);
				solveReferences(errorManager, schemaDef, referenceSolver);
			}
			// Listeners are cleared after reference solving so the builders attached below are the
			// only ones on the tables.
			removeAllListeners(schemaDef);

			Map<IOlapBuilderDimensionDef, OlapDimension> dim2odimMap = new LinkedHashMap<>();
			onAllDimensions(schemaDef, (cube, dimension) -> {
				OlapDimension olapDimension = schema.lookupDimensionByName(nameContext, dimension.getName());
				dim2odimMap.put(dimension, olapDimension);
			});

			onAllDimensions(schemaDef, ((cubeDef, dimensionDef) -> {
				if (!dimensionDef.changesOnIncrementalLoad()) {
					return;
				}
				OlapDimension dimension = getDimension(dimensionDef, dim2odimMap);
				BaseDimensionBuilder builder = dimensionDef.createBuilder(context, dimension);
				IOlapBuilderTabularDataDef dataView = dimensionDef.getDataView();
				dataView.addListener(builder);
				dataView.addListener(incrLoadInfo.asDimensionTableListener());
				onAllFactsExcludingM2M(schemaDef, null);
			}));

			// The phase is BUILDING_SCHEMA here, so dimension processing skips unknown-member and
			// default-member setup.
			processDataToBuildDimensions(context, errorManager, schemaDef, connectionPool, dim2odimMap);

			setupDynHierarchyIndex(context, dim2odimMap);
			schema.trimToSizeHierarchyMembers(true, true);

			Map<IOlapBuilderCubeDef, OlapRegularCube> cubesByDefinitions = setupCubesByDefinitions(schemaDef, schema);

			removeAllListeners(schemaDef);

			context.onAllDimensionsProcessingCompleted();
			context.createClusterContext(null, null);
			context.onDimensionChanged(schema);

			// New members can make rows resolvable that were not resolvable before, so the
			// unresolved rows manager is notified and member post-processing is requested.
			if (incrLoadInfo.hasNewMembers()) {
				OlapUnresolvedRowsManager manager = schema.getUnresolvedRowsManager();
				manager.onIncrLoadNewMembers();
				schema.requiresLoadSchemaMembersPostProcessing(true);
			}

			processManyToManyAndBridges(context, schemaDef, connectionPool);

			removeAllListeners(schemaDef);

			// Each fact builder is registered both as a listener and under its key, so the same
			// builder serves new table rows and replayed unresolved rows.
			Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> factsBuilders = setupFactsBuilders(context, schemaDef,
					cubesByDefinitions);
			processFacts(context, schemaDef, schema, connectionPool, factsBuilders);

			for (OlapCube cube : schema.getCubes()) {
				OlapFactCubeManager cubeFactManager = cube.getCubeFactManager();
				for (OlapFactMeasureGroupBaseManager factBaseManager : cubeFactManager.getFactManagers()) {
					context.onIncrLoadFactsProcessingCompleted(factBaseManager);
				}
			}

			context.onSchemaProcessingCompleted();

			OlapSchemaStatsHolder stats = schema.getStatsHolder();
			stats.onIncrLoadProcessingCompleted(context.getLoggers().builderIncrLoad(), schema);
			succeeded = true;
		} finally {
			context.onSchemaProcessingDone(succeeded);
		}
	}

	// Maps each cube definition to the cube of the same name in the loaded schema; a definition
	// without a matching cube is an internal error.
	public static Map<IOlapBuilderCubeDef, OlapRegularCube> setupCubesByDefinitions(IOlapBuilderSchemaDef schemaDef,
			OlapSchema schema) {
		Map<IOlapBuilderCubeDef, OlapRegularCube> cubesByDefinitions = new HashMap<>();
		onAllCubes(schemaDef, new CdAction<IOlapBuilderCubeDef>() {
			@Override
			public void apply(IOlapBuilderCubeDef cubeDef) {
				String cubeName = cubeDef.getName();
				OlapRegularCube cube = schema.lookupCubeByName(nameContext, cubeName);
				if (cube == null) {
					throw new RuntimeException(
							"internal error: missing cube [" + cubeName + "] from schema [" + schemaDef.getName() + "]");
				}
				cubesByDefinitions.put(cubeDef, cube);
			}
		});
		return cubesByDefinitions;
	}

	// Creates a fact builder for each non many-to-many fact, attaches it to the fact's data view,
	// and keys it by cube name and facts name for the unresolved-row replay. Example: two facts
	// named "F1" in cube Sales give the same key, which is an internal error.
	public static Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> setupFactsBuilders(
			final OlapBuilderContext context, IOlapBuilderSchemaDef schemaDef,
			final Map<IOlapBuilderCubeDef, OlapRegularCube> cubesByDefinitions) {
		final Map<OlapUnresolvedRowsKey, IOlapBuilderTableListener> factsBuilders = new HashMap<>();
		onAllFactsExcludingM2M(schemaDef, new FactProcessor() {
			@Override
			public void onFact(IOlapBuilderCubeDef cubeDef, IOlapBuilderBaseFactsDef factsDef) {
				OlapRegularCube cube = cubesByDefinitions.get(cubeDef);
				IOlapBuilderTableListener factsBuilder = factsDef.createFactBuilder(context, cube);
				factsDef.getDataView().addListener(factsBuilder);
				OlapUnresolvedRowsKey uRowsKey = new OlapUnresolvedRowsKey(cube.getNameX(), factsDef.getName());
				if (factsBuilders.get(uRowsKey) != null) {
					throw new RuntimeException("internal error: inconsistent unresolved rows processing");
				}
				factsBuilders.put(uRowsKey, factsBuilder);
			}
		});
		return factsBuilders;
	}

	// The offline snapshot time, when set, is used instead of the current time. The same Date is
	// set on the schema and on every cube so they report the same update time.
	public static void setLastDataUpdatedTime(OlapSchema schema) {
		OlapSchemaInformation info = schema.getInformation();
		Date timestamp = info.getOfflineSnapshotTimestamp();
		Date now = timestamp != null ? timestamp : new Date();
		schema.setLastDataUpdatedTime(now);

		List<OlapRegularCube> cubes = schema.getCubes();
		int size = cubes.size();
		for (int ii = 0; ii < size; ii++) {
			OlapRegularCube cube = cubes.get(ii);
			cube.setLastDataUpdatedTime(now);
		}
	}

	// Logs, at debug level only, member and row counts after an incremental load next to the
	// previous ones; with either statistics object missing it does nothing. Missing previous
	// dimension or hierarchy counts show as -1, missing previous fact counts as 0. Example:
	// Product growing from 100 to 120 members logs formatNice(120, 100). Many-to-many previous
	// counts are looked up with getFacts.
	public static void debugLogIncrLoadDimensionStatistics(Logger logger, String schemaName,
			@Nullable OlapIncrLoadStats prevStats, @Nullable OlapIncrLoadStats newStats) {
		if ((prevStats == null) || (newStats == null)) {
			// nothing to compare
			return;
		}

		if (!logger.isDebugEnabled()) {
			return;
		}

		logger.debug("Schema Incr. Load Statistics : " + schemaName);

		List<OlapDimensionStats> newDimensionsStats = newStats.getDimensions();
		for (OlapDimensionStats newDimensionStats : newDimensionsStats) {
			String dimensionName = newDimensionStats.getName();
			OlapDimensionStats prevDimensionStats = prevStats.getDimension(dimensionName);

			long prevMemberCount = prevDimensionStats != null ? prevDimensionStats.getMemberCount() : -1;
			long newMemberCount = newDimensionStats.getMemberCount();
			logger.debug("");
			logger.debug("  D : " + dimensionName + " , members : "
					+ CdStringUtils.formatNice(newMemberCount, prevMemberCount));

			List<OlapHierarchyStats> newHierarchiesStats = newDimensionStats.getHierarchies();
			for (OlapHierarchyStats newHierarchyStats : newHierarchiesStats) {
				String hierarchyName = newHierarchyStats.getName();
				OlapHierarchyStats prevHierarchyStats = prevDimensionStats != null
						? prevDimensionStats.getHierarchy(hierarchyName)
						: null;

				boolean base = prevHierarchyStats != null && prevHierarchyStats.isBase();
				prevMemberCount = prevHierarchyStats != null ? prevHierarchyStats.getMemberCount() : -1;
				newMemberCount = newHierarchyStats.getMemberCount();
				logger.debug("      H : " + hierarchyName + (base ? " (base) " : "") + " : "
						+ CdStringUtils.formatNice(newMemberCount, prevMemberCount) + " members");
			}
		}

		logger.debug("");
		List<OlapM2MsStats> newM2MsStats = newStats.getM2Ms();
		for (OlapM2MsStats newM2MsStat : newM2MsStats) {
			String factsName = newM2MsStat.getName();
			OlapFactsStats prevFactsStats = prevStats.getFacts(factsName);

			long prevURowsCount = prevFactsStats != null ? prevFactsStats.getUnresolvedRowCount() : 0;
			long newURowsCount = newM2MsStat.getUnresolvedRowCount();

			long prevRowsCount = prevFactsStats != null ? prevFactsStats.getRowCount() : 0;
			long newRowsCount = newM2MsStat.getRowCount();

			logger.debug("  M2M : " + factsName + " , u-rows-count : "
					+ CdStringUtils.formatNice(newURowsCount, prevURowsCount) + " , rows-count : "
					+ CdStringUtils.formatNice(newRowsCount, prevRowsCount));
		}

		logger.debug("");
		List<OlapFactsStats> newFactsStats = newStats.getFacts();
		for (OlapFactsStats newFactsStat : newFactsStats) {
			String factsName = newFactsStat.getName();
			OlapFactsStats prevFactsStats = prevStats.getFacts(factsName);

			long prevURowsCount = prevFactsStats != null ? prevFactsStats.getUnresolvedRowCount() : 0;
			long newURowsCount = newFactsStat.getUnresolvedRowCount();

			long prevRowsCount = prevFactsStats != null ? prevFactsStats.getRowCount() : 0;
			long newRowsCount = newFactsStat.getRowCount();

			long prevBitmapCount = prevFactsStats != null ? prevFactsStats.getBitmapCount() : 0;
			long newBitmapCount = newFactsStat.getBitmapCount();

			logger.debug("  F : " + factsName + " , u-rows-count : "
					+ CdStringUtils.formatNice(newURowsCount, prevURowsCount) + " , rows-count : "
					+ CdStringUtils.formatNice(newRowsCount, prevRowsCount) + " , index-count : "
					+ CdStringUtils.formatNice(newBitmapCount, prevBitmapCount));
		}

		logger.debug("");
		List<OlapSavePointStats> savePoints = newStats.getSavePoints();
		if (savePoints != null && !savePoints.isEmpty()) {
			for (OlapSavePointStats savePoint : savePoints) {
				// The table id and the save point value are written side by side, with no
				// separator between them.
				logger.debug("  SP : " + savePoint.getTableId() + savePoint.getValue());
			}
		}

		logger.debug("");
	}

	// Callback for onAllPerspectives, once per perspective definition.
	interface PerspectiveProcessor {
		void onPerspective(IOlapBuilderPerspectiveDef perspectiveDef);
	}

	// Callback for onAllMeasures, called with the schema, cube, facts and measure definitions
	// while cube and measure are pushed as error context.
	interface MeasureProcessor {
		void onMeasure(IOlapBuilderSchemaDef schemaDefinition, IOlapBuilderCubeDef cubeDefinition,
				IOlapBuilderBaseFactsDef factsDefinition, IOlapBuilderMeasureDef measureDefinition);
	}

	// Callback for onAllDimensions; the cube argument it receives from that walker is always null.
	interface DimensionProcessor {
		void onDimension(@Nullable IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension);
	}

	interface LookupTableProcessor {
		void onLookupTable(OlapLookupTable lookupTable);
	}

	// Callback for onAllFactsExcludingM2M, once per fact of each cube.
	public interface FactProcessor {
		void onFact(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact);
	}

	// Callback for onAllFactsLinksExcludingM2M, once per dimension link of each fact.
	public interface FactLinkProcessor {
		void onLink(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef fact, IOlapBuilderDataViewLinksDef link);
	}

	// Callback for onAllManyToMany, once per visited many-to-many definition.
	interface ManyToManyProcessor {
		void onManyToMany(IOlapBuilderManyToManyFactsDef manyToManyFactsDef);
	}

	// Callback for onAllBridgeResolvers, once per bridge resolver definition of the schema.
	interface BridgeProcessor {
		void onBridge(OlapBridgeDef bridge);
	}
}
