/*
 * Keeps a builder schema consistent when its parts are deleted. onTabularDataUsage walks every
 * holder of a table reference, all under the given lock: localization, colors, tabular-data
 * dimensions, measure groups, views and bridges. It hands each referenced id, with its holder, to
 * a callback. The table, view and data source deletion checks pass a callback that throws a schema
 * constraint error at the first holder still pointing at the deleted data, so deletion is refused
 * while any use remains. Dimension deletion does not refuse; it removes the dimension's link from
 * the measure groups instead.
 */
package rallemex.dorvefen.ux.builder.model;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderBaseFacts;
import rallemex.dorvefen.builder.model.def.IOlapBuilderColorsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderTabularDataBasedDimension;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;

import java.io.Serializable;
import java.util.List;

public abstract class UxBuilderSchemaConstraintHelper {

	/**
	 * The private constructor on an abstract class means it is never instantiated; every member is
	 * static.
	 */
	private UxBuilderSchemaConstraintHelper() {
		super();
	}

	public static void onDataSourceDeletion(final UxBuilderSchemaLock lock, final UxBuilderSchema schema,
											final IOlapBuilderDataSource dataSource) throws UxBuilderSchemaServiceException {
		final List<OlapBuilderBaseDataTable> dataTables = dataSource.getTables();

		// A null or empty table list means there is nothing to check.
		if (dataTables != null && !dataTables.isEmpty()) {
			for (final OlapBuilderBaseDataTable dataTable : dataTables) {
				// The cast assumes every table of a data source is a table definition. Because the
				// check throws, the loop stops at the first table still in use.
				onTableDeletion(lock, schema, (IOlapBuilderDataTableDef) dataTable);
			}
		}
	}

	public static void onTableDeletion(final UxBuilderSchemaLock lock, final UxBuilderSchema schema,
									   final IOlapBuilderDataTableDef table) throws UxBuilderSchemaServiceException {
		onTabularDataDeletion(lock, schema, table);
	}

	public static void onViewDeletion(final UxBuilderSchemaLock lock, final UxBuilderSchema schema,
									  final IOlapBuilderDataViewDef view) throws UxBuilderSchemaServiceException {
		onTabularDataDeletion(lock, schema, view);
	}

	public static void onTabularDataDeletion(final UxBuilderSchemaLock lock, final UxBuilderSchema schema,
											 final IOlapBuilderTabularDataDef data) throws UxBuilderSchemaServiceException {
		onTabularDataUsage(lock, schema, (uuid, entity) -> {
			// Only holders whose referenced id equals the deleted data's id raise an error; the
			// rest of the walk is ignored.
			if (data.getId().equals(uuid)) {
				// Localization and colors are reported only by their used-by tag, through the
				// shorter error; every other holder also adds its own name to the message.
				if (entity instanceof IOlapBuilderLocalizationDef || entity instanceof IOlapBuilderColorsDef) {
					onConstraintErrorEx(tableOrView(data), data.getName(),
							entity.getUsedByTag().name());
				} else {
					onConstraintError(tableOrView(data), data.getName(),
							entity.getUsedByTag().name(), entity.getName());
				}
			}
		});
	}

	private static String tableOrView(final IOlapBuilderTabularDataDef data) {
		// Anything that is not a data table definition is reported as "view".
		return (data instanceof IOlapBuilderDataTableDef) ? "table" : "view";
	}

	private static void onConstraintError(final String type, final String name,
										  final String usedByType, final String usedByName) throws UxBuilderSchemaServiceException {
		throw new UxBuilderSchemaServiceException(
				CdError.create(UxErrorCode.SCHEMA_CONSTRAINT_ERROR, new Serializable[]{ type, name, usedByType, usedByName }));
	}

	private static void onConstraintErrorEx(final String type, final String name,
											final String usedByType) throws UxBuilderSchemaServiceException {
		throw new UxBuilderSchemaServiceException(
				CdError.create(UxErrorCode.SCHEMA_CONSTRAINT_ERROR_EX, new Serializable[]{ type, name, usedByType }));
	}

	public static void onDimensionDeletion(final UxBuilderSchemaLock lock, final UxBuilderSchema schema,
		final IOlapBuilderDimensionDef dimension) {
		// Instead of a usage check, only base-facts measure groups have their link to this
		// dimension removed; other measure group types are left untouched.
		schema.forEachMeasureGroups(lock, facts -> {
			if (facts.measureGroup instanceof OlapBuilderBaseFacts) {
				((OlapBuilderBaseFacts) facts.measureGroup).removeLink(dimension);
			}
		});
	}

	public static void onTabularDataUsage(final UxBuilderSchemaLock lock, final UxBuilderSchema schema, final UxBuilderTableUsedBy cb) throws UxBuilderSchemaServiceException {
		// localization
		{
			final IOlapBuilderLocalizationDef localization = schema.getLocalization(lock);
			// Localization and colors are passed without a type filter, unlike dimensions and
			// measure groups, which are reported only for the tabular-data and base-facts types.
			cb.onUsedBy(localization.getDataTableId(), localization);
		}
		// colors
		{
			final IOlapBuilderColorsDef colors = schema.getColors(lock);
			cb.onUsedBy(colors.getDataTableId(), colors);
		}
		// dimension
		schema.forEachDimension(lock, dim -> {
			if (dim instanceof OlapBuilderTabularDataBasedDimension) {
				cb.onUsedBy(dim.getDataTableId(), dim);
			}
		});
		// facts
		schema.forEachMeasureGroups(lock, facts -> {
			if (facts.measureGroup instanceof OlapBuilderBaseFacts) {
				((OlapBuilderBaseFacts) facts.measureGroup).setCube(facts.cube);
				cb.onUsedBy(facts.measureGroup.getDataTableId(), facts.measureGroup);
			}
		});
		// view data
		schema.forEachView(lock, view -> {
			List<String> internalTabularDataIds = view.getInternalTabularDataIds();
			for (final String id : internalTabularDataIds) {
				// A view may draw on several tabular data entries; each one is reported separately
				// with the view as holder.
				cb.onUsedBy(id, view);
			}
		});

		// bridges
		schema.forEachBridge(lock, (bridge) -> {
			final List<String> tableIds = bridge.getTableIds();
			for (final String tableId : tableIds) {
				// A bridge may join several tables; each table id is reported with the bridge as
				// holder.
				cb.onUsedBy(tableId, bridge);
			}
		});
	}

}
