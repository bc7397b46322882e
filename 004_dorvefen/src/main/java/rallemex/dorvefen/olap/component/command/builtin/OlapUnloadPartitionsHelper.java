package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderContextMode;
import rallemex.dorvefen.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Removes partitions of a table from every measure group of a loaded schema whose facts are read
 * from that table. The partitions are listed, or given as a range [first, last] of partition names.
 */
public class OlapUnloadPartitionsHelper {

	private final OlapEngineRequestContext olapEngineRequestContext;
	private final Logger schemaLogger;

	public OlapUnloadPartitionsHelper(OlapEngineRequestContext olapEngineRequestContext) {
		this.olapEngineRequestContext = olapEngineRequestContext;
		this.schemaLogger = olapEngineRequestContext.getLoggers().schema();
	}

	public OlapSchemaLifeCycleStatus unloadPartitions(OlapEngineUnloadPartitionsParams params) {
		final OlapEngineComponent engine = olapEngineRequestContext.getOlapEngineComponent();
		final String schemaName = params.getSchemaName();
		// Taken in WRITE mode, since partitions are removed from the schema. A null result is
		// reported as "not loaded".
		final OlapSchema schema = engine.getAuthorizedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.WRITE, schemaName);
		if (schema == null) {
			throw new RuntimeException("[" + params.getStatement() + "] schema [" + schemaName + "] is not loaded");
		}
		final OlapBuilderContext context = new OlapBuilderContext(olapEngineRequestContext, params, OlapBuilderContextMode.UNLOAD_PARTITIONS, null, schema);
		final OlapBuilderUnloadPartitionsContext uContext = new OlapBuilderUnloadPartitionsContext(context, params.getStatement());
		boolean succeeded = false;
		try {
			for (OlapRegularCube cube : schema.getCubes()) {
				for (OlapFactMeasureGroupBaseManager measureGroup : cube.getCubeFactManager().getFactManagers()) {
					if (!readsTable(measureGroup, params)) {
						continue;
					}
					// A range is resolved per measure group, since each lists its own partitions.
					final List<String> partitionKeys = params.isPartitionsAsRange() ? partitionsInRange(cube, measureGroup, params) : params.getPartitions();
					// The unloaded list accumulates over all measure groups, so only this group's
					// additions are passed on. Example: 3 names before and 5 after gives
					// subList(3, 5).
					final int before = uContext.getUnloadedPartitions().size();
					if (cube.getCubeFactManager().unloadPartitions(uContext, measureGroup, partitionKeys)) {
						final List<String> unloaded = uContext.getUnloadedPartitions();
						// Copied because a subList is a view of the growing list and is no longer
						// usable once later groups add to it.
						engine.unloadPartitions(olapEngineRequestContext, schema, new OlapSchemaUnloadPartitionsInfo(cube.getNameX(),
								measureGroup.getMeasureGroupName(), new ArrayList<>(unloaded.subList(before, unloaded.size()))));
					}
				}
			}
			// Reached only when every measure group was processed. Any exception makes phase II
			// run with false.
			context.onSchemaProcessingCompleted();
			succeeded = true;
		} finally {
			context.onSchemaCompletedPhaseII(succeeded);
		}
		if (schemaLogger.isInfoEnabled()) {
			schemaLogger.info("[schema] " + uContext.commandForLogsAndErrors() + " unloaded partitions " + uContext.getUnloadedPartitions());
		}
		// The schema stays loaded after its partitions are removed, hence LOADED.
		return new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.LOADED);
	}

	private static boolean readsTable(OlapFactMeasureGroupBaseManager measureGroup, OlapEngineUnloadPartitionsParams params) {
		for (IOlapBuilderDataTableDef table : measureGroup.getFactsDefinition().getDataView().getUnderlyingTables()) {
			// Both the table name and its data source name must match, ignoring case. A same-named
			// table of another data source is not touched.
			if (OlapCaseInsensitiveName.equals(table.getName(), params.getDataTableName())
					&& OlapCaseInsensitiveName.equals(table.getDataSource().getName(), params.getDataSourceName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The partitions of the measure group whose name is within [first, last].
	 */
	private static List<String> partitionsInRange(OlapRegularCube cube, OlapFactMeasureGroupBaseManager measureGroup, OlapEngineUnloadPartitionsParams params) {
		final List<String> range = params.getPartitions();
		// A range is exactly two names, first then last.
		if (range.size() != 2) {
			throw new RuntimeException("[" + params.getStatement() + "] a range of partitions is [first, last] : " + range);
		}
		final String first = range.get(0);
		final String last = range.get(1);
		final List<OlapSchemaPartitionInformation> informations = new ArrayList<>();
		measureGroup.listPartitions(informations, cube.getNameX(), measureGroup.getMeasureGroupName());
		final List<String> partitions = new ArrayList<>();
		for (OlapSchemaPartitionInformation information : informations) {
			final String name = information.getName();
			// Bounds are inclusive and compared as strings, not numbers. With first "2" and last
			// "9", "5" is kept but "10" is not, since "10" sorts before "2". A first after last
			// selects nothing.
			if (name.compareTo(first) >= 0 && name.compareTo(last) <= 0) {
				partitions.add(name);
			}
		}
		return partitions;
	}
}
