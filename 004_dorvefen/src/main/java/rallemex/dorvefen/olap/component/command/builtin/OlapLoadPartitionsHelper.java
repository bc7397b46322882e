package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderContextMode;
import rallemex.dorvefen.builder.OlapBuilderLoadEntityContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderBackupTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaLoadingToken;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.builder.model.entityfactory.OlapMeasuresDimensionFactory;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;
import rallemex.dorvefen.request.OlapServerCancelledRequestException;
import rallemex.dorvefen.request.log.OlapRequestInfo;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Loads (again) partitions of tables of a data source into a loaded schema: PHASE I reads the
 * requested partitions into new cubes holding the facts read from these tables, PHASE II has the
 * cubes of the schema adopt the partitions (new ones added, loaded ones replaced). A range
 * [first, last] stands for the partitions of the schema within it.
 */
public class OlapLoadPartitionsHelper {

	private final OlapEngineRequestContext olapEngineRequestContext;
	private final Logger schemaLogger;

	public OlapLoadPartitionsHelper(OlapEngineRequestContext olapEngineRequestContext) {
		this.olapEngineRequestContext = olapEngineRequestContext;
		this.schemaLogger = olapEngineRequestContext.getLoggers().schema();
	}

	public OlapSchemaLifeCycleStatus loadPartitions(OlapEngineLoadPartitionsParams params) {
		final OlapEngineComponent engine = olapEngineRequestContext.getOlapEngineComponent();
		final String schemaName = params.getSchemaName();
		final OlapSchema schema = engine.getAuthorizedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.WRITE, schemaName);
		if (schema == null) {
			throw new RuntimeException("[" + params.getStatement() + "] schema [" + schemaName + "] is not loaded");
		}
		final OlapRequestInfo requestInfo = new OlapRequestInfo(olapEngineRequestContext.getRequestId(), null, null);
		final OlapSchemaLoadingToken token;
		try {
			token = engine.getSchemaLoadToken(olapEngineRequestContext, requestInfo, schemaName);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new OlapServerCancelledRequestException("[" + params.getStatement() + "] schema [" + schemaName + "] : cancelled while waiting");
		}
		try {
			// isLoadMeasureGroup is false here, which tells this load apart from a measure group
			// load.
			final OlapBuilderLoadEntityContext eContext = new OlapBuilderLoadEntityContext(schema, params.getStatement(), schemaLogger) {
				@Override
				public boolean isLoadMeasureGroup() {
					return false;
				}
			};
			final OlapBuilderContext context = new OlapBuilderContext(olapEngineRequestContext, params, OlapBuilderContextMode.LOAD_PARTITIONS, null, schema);
			boolean succeeded = false;
			try {
				final Map<OlapRegularCube, Set<IOlapBuilderBaseFactsDef>> requestedFacts = loadPhaseI(eContext, params, context, schema);
				context.onSchemaProcessingCompleted();
				loadPhaseII(eContext, context, schema, requestedFacts);
				succeeded = true;
			} finally {
				if (!succeeded) {
					engine.loadPartitionsError(olapEngineRequestContext, schema);
				}
				context.onSchemaCompletedPhaseII(succeeded);
			}
		} finally {
			engine.releaseSchemaLoadToken(olapEngineRequestContext, requestInfo, token);
		}
		return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.LOADED);
	}

	private Map<OlapRegularCube, Set<IOlapBuilderBaseFactsDef>> loadPhaseI(OlapBuilderLoadEntityContext eContext, OlapEngineLoadPartitionsParams params,
																								 OlapBuilderContext context, OlapSchema schema) {
		final OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
		IOlapBuilderSchemaDef schemaDef = null;
		try {
			final OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(true);
			// A fresh definition from the schema's factory. Its listeners are removed once the
			// references are solved, so only the fact builders added below listen to its views.
			schemaDef = schema.getDefinitionFactory().createSchemaDefinition(connectionPool, errorManager);
			final OlapBuilderReferenceSolver referenceSolver = OlapBuilderSchemaMain.createReferenceSolver(errorManager, schemaDef);
			OlapBuilderSchemaMain.solveReferences(errorManager, schemaDef, referenceSolver);
			OlapBuilderSchemaMain.removeAllListeners(schemaDef);

			final List<IOlapBuilderDataTableDef> requestedTables = new ArrayList<>();
			for (OlapEngineLoadTablePartitionsParams tablePartitions : params.getTablesPartitions()) {
				// An unknown or unpartitioned table throws before any cube is built, and the pool
				// is still closed by the finally block.
				final IOlapBuilderDataTableDef table = lookupTable(schemaDef, params, tablePartitions.tableName);
				context.setRequestedTablePartitionKeys(table, partitionKeys(schema, table, tablePartitions, params));
				requestedTables.add(table);
			}

			// Both arguments are null for this load.
			context.createClusterContext(null, null);
			final IOlapFactListFactory dimensionsColumnFactory = OlapBuilderSchemaMain.setupDimensionsColumnListFactory(olapEngineRequestContext, schema);
			final IOlapFactListFactory factsColumnFactory = OlapBuilderSchemaMain.setupFactsColumnListFactory(olapEngineRequestContext, schema);
			final S_FactBitmapContainerFactory bitmapFactory = OlapBuilderSchemaMain.setupFactsBitmapContainerFactory(olapEngineRequestContext, schema);

			final Map<OlapRegularCube, Set<IOlapBuilderBaseFactsDef>> requestedFacts = new LinkedHashMap<>();
			for (IOlapBuilderCubeDef cubeDef : schemaDef.getCubes()) {
				OlapRegularCube cube = null;
				for (IOlapBuilderBaseFactsDef factsDef : cubeDef.getFacts()) {
					// Facts definitions reading no requested table get no builder. A cube is built
					// only when one of its facts definitions reads such a table, so cubes without
					// one are absent from the result.
					if (!readsAny(factsDef, requestedTables)) {
						continue;
					}
					if (cube == null) {
						// The new cube is built with all facts definitions of its cube definition,
						// but only the requested ones get a fact builder.
						cube = new OlapRegularCube(context, factsColumnFactory, bitmapFactory, schema, cubeDef.getName(), cubeDef.getDescription(),
								cubeDef.getFacts(), setupMeasuresDimension(schema, dimensionsColumnFactory, cubeDef));
						cube.getCubeFactManager().setupClusterInformation();
						requestedFacts.put(cube, new LinkedHashSet<>());
					}
					final IOlapBuilderTableListener factBuilder = factsDef.createFactBuilder(context, cube);
					factsDef.getDataView().addListener(factBuilder);
					requestedFacts.get(cube).add(factsDef);
					if (schemaLogger.isInfoEnabled()) {
						schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " facts setup [cube:" + cubeDef.getName() + "] [facts:" + factsDef.getName() + "]");
					}
				}
			}

			final List<OlapRegularCube> cubes = new ArrayList<>(requestedFacts.keySet());
			// When restoring, the facts come from the backup and the tables are not read;
			// otherwise the tables are processed with fact processing switched on, and it is
			// switched off again even on failure.
			if (!context.isRestoring()) {
				context.setForFactProcessing(true);
				try {
					OlapBuilderTableProcessingHelper.processTables(context, connectionPool, OlapThreadPoolExecutorTaskSchedulingPolicy.PARTITION, requestedTables);
				} finally {
					context.setForFactProcessing(false);
				}
			} else {
				context.restoreFacts(cubes);
				context.restoreFactsContent();
				context.restoreCubesUnresolvedRows(requestedTables);
			}
			// Completion runs after either path, once all facts are in.
			for (OlapRegularCube cube : cubes) {
				for (OlapFactMeasureGroupBaseManager manager : cube.getCubeFactManager().getFactManagers()) {
					context.onFactsProcessingCompleted(manager);
				}
			}
			return requestedFacts;
		} finally {
			if (schemaDef != null) {
				// Listeners are removed again so that no fact builder stays attached to the
				// definition, on failure too, before the pool is closed.
				OlapBuilderSchemaMain.removeAllListeners(schemaDef);
			}
			connectionPool.close();
		}
	}

	private void loadPhaseII(OlapBuilderLoadEntityContext eContext, OlapBuilderContext context, OlapSchema schema,
									 Map<OlapRegularCube, Set<IOlapBuilderBaseFactsDef>> requestedFacts) {
		boolean adopted = false;
		for (Map.Entry<OlapRegularCube, Set<IOlapBuilderBaseFactsDef>> entry : requestedFacts.entrySet()) {
			final OlapRegularCube loadedCube = entry.getKey();
			// The new cube carries the name of the loaded cube it is meant for.
			final OlapRegularCube cube = schema.lookupCubeByName(OlapDefaultNamesContext.SINGLETON, loadedCube.getNameX());
			if (cube == null) {
				throw new RuntimeException("internal error: schema [" + schema.getName() + "] missing loaded cube [" + loadedCube.getNameX() + "]");
			}
			if (cube.getCubeFactManager().adoptPartitions(eContext, context, loadedCube.getCubeFactManager(), entry.getValue())) {
				adopted = true;
			}
			// Read after this cube's adoption, and the same list is reported for each of its facts
			// definitions.
			final List<String> partitions = new ArrayList<>(eContext.getNewPartitions());
			partitions.addAll(eContext.getReLoadedPartitions());
			for (IOlapBuilderBaseFactsDef factsDef : entry.getValue()) {
				olapEngineRequestContext.getOlapEngineComponent().loadPartitions(olapEngineRequestContext, schema,
						new OlapSchemaLoadPartitionsInfo(cube.getNameX(), factsDef.getName(), partitions));
			}
		}
		if (adopted) {
			context.onLoadPartitionAdopted();
		}
		if (schemaLogger.isInfoEnabled()) {
			schemaLogger.info("[schema] " + eContext.commandForLogsAndErrors() + " partitions adopted [new:" + eContext.getNewPartitions() + "] [reloaded:" + eContext.getReLoadedPartitions() + "]");
		}
	}

	private static IOlapBuilderDataTableDef lookupTable(IOlapBuilderSchemaDef schemaDef, OlapEngineLoadPartitionsParams params, String tableName) {
		for (var dataSource : schemaDef.getDataSources()) {
			// Data source and table names are compared without case, and the first matching table
			// decides.
			if (OlapCaseInsensitiveName.equals(dataSource.getName(), params.getDataSourceName())) {
				for (IOlapBuilderDataTableDef table : (List<? extends IOlapBuilderDataTableDef>) dataSource.getTables()) {
					if (OlapCaseInsensitiveName.equals(table.getName(), tableName)) {
						if (!table.hasTablePartitioning()) {
							throw new RuntimeException("[" + params.getStatement() + "] table [" + tableName + "] is not partitioned");
						}
						return table;
					}
				}
			}
		}
		// Also reached when no data source has the given name.
		throw new RuntimeException("[" + params.getStatement() + "] unknown table [" + params.getDataSourceName() + "." + tableName + "]");
	}

	private static boolean readsAny(IOlapBuilderBaseFactsDef factsDef, List<IOlapBuilderDataTableDef> tables) {
		for (IOlapBuilderDataTableDef table : factsDef.getDataView().getUnderlyingTables()) {
			// Tables come from the same schema definition as the facts views, so contains()
			// matches them.
			if (tables.contains(table)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The keys of the partitions listed, or of the partitions of the schema within the range.
	 */
	private static List<IOlapBuilderTablePartitionKey> partitionKeys(OlapSchema schema, IOlapBuilderDataTableDef table,
																						  OlapEngineLoadTablePartitionsParams tablePartitions, OlapEngineLoadPartitionsParams params) {
		// The partitioning column must be one of the selected columns of the table.
		final IOlapBuilderDataColumnDef column = table.getSelectedColumn(table.getPartitioningColumnName());
		if (column == null) {
			throw new RuntimeException("[" + params.getStatement() + "] table [" + table.getName() + "] missing partitioning column [" + table.getPartitioningColumnName() + "]");
		}
		final List<String> names;
		if (tablePartitions.partitionsAsRange) {
			// A range needs exactly two names; one name or three throw.
			if (tablePartitions.partitions.size() != 2) {
				throw new RuntimeException("[" + params.getStatement() + "] a range of partitions is [first, last] : " + tablePartitions.partitions);
			}
			final String first = tablePartitions.partitions.get(0);
			final String last = tablePartitions.partitions.get(1);
			final Set<String> inRange = new LinkedHashSet<>();
			// The range is taken over the partitions of the whole schema, not only those of this
			// table, without duplicates and in listing order.
			for (OlapSchemaPartitionInformation information : schema.listPartitions()) {
				final String name = information.getName();
				// Bounds are inclusive and compared as strings: from "p1" to "p3", "p10" is in the
				// range. A first bound above the last gives no partition.
				if (name.compareTo(first) >= 0 && name.compareTo(last) <= 0) {
					inRange.add(name);
				}
			}
			names = new ArrayList<>(inRange);
		} else {
			// A plain list is used as given: duplicates are kept and the names are not checked
			// against the schema.
			names = tablePartitions.partitions;
		}
		final List<IOlapBuilderTablePartitionKey> keys = new ArrayList<>();
		for (String name : names) {
			// Each key takes the type of the partitioning column.
			keys.add(new OlapBuilderBackupTablePartitionKey(column.getType(), name));
		}
		return keys;
	}

	/**
	 * A new measures dimension for the new cube, at the indexes of the one of the loaded cube.
	 */
	private static OlapMeasuresDimension setupMeasuresDimension(OlapSchema schema, IOlapFactListFactory dimensionsColumnFactory, IOlapBuilderCubeDef cubeDef) {
		final OlapRegularCube cube = schema.lookupCubeByName(OlapDefaultNamesContext.SINGLETON, cubeDef.getName());
		if (cube == null) {
			throw new RuntimeException("internal error: schema [" + schema.getName() + "] missing loaded cube [" + cubeDef.getName() + "]");
		}
		final OlapMeasuresDimension existing = cube.getMeasuresDimension();
		final OlapMeasuresDimension measuresDimension = new OlapMeasuresDimension(schema, dimensionsColumnFactory,
				existing.getDimensionalityIndex(), existing.getTupleDimensionalityIndex());
		OlapMeasuresDimensionFactory.createMeasureMembers(measuresDimension, cubeDef.getFacts());
		return measuresDimension;
	}
}
