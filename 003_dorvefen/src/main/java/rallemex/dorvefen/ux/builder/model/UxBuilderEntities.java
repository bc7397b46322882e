package rallemex.dorvefen.ux.builder.model;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Looks up the entities of a schema definition from the names sent by the client; an entity that
 * is not (any more) in the definition is an error.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class UxBuilderEntities {

	private UxBuilderEntities() {
	}

	// Turns a missing entity into BUILDER_MODEL_NOT_FOUND, carrying the type and name sent by the
	// client.
	private static <T> T found(@Nullable T entity, String type, String name) throws UxBuilderSchemaServiceException {
		if (entity == null) {
			throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.BUILDER_MODEL_NOT_FOUND, type, name));
		}
		return entity;
	}

	@Nullable
	private static <T extends IOlapBuilderNamedDef> T byName(List<T> entities, String name) {
		for (T entity : entities) {
			if (name.equals(entity.getName())) {
				return entity;
			}
		}
		return null;
	}

	public static IOlapBuilderCubeDef cube(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderCubeUniqueName name) throws UxBuilderSchemaServiceException {
		return found(schema.getCubeById(lock, name.asUUID()), "cube", name.asString());
	}

	public static IOlapBuilderDimensionDef dimension(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderDimensionUniqueName name) throws UxBuilderSchemaServiceException {
		return found(schema.getDimensionById(lock, name.asUUID()), "dimension", name.asString());
	}

	public static IOlapBuilderHierarchyDef hierarchy(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderHierarchyUniqueName name) throws UxBuilderSchemaServiceException {
		// The dimension is found by name and the hierarchy by uuid. A missing dimension reports
		// the hierarchy's full unique name, not the dimension's own.
		IOlapBuilderDimensionDef dimension = found(byName(schema.getDefinition(lock).getDimensions(), name.getDimensionName()), "dimension", name.asString());
		for (IOlapBuilderHierarchyDef hierarchy : (List<IOlapBuilderHierarchyDef>) dimension.getHierarchies()) {
			if (name.asUUID().equals(hierarchy.getUUID())) {
				return hierarchy;
			}
		}
		// Always throws. The return only satisfies the compiler.
		return found(null, "hierarchy", name.asString());
	}

	public static IOlapBuilderDimensionDef dimensionOf(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderHierarchyUniqueName name) throws UxBuilderSchemaServiceException {
		return found(byName(schema.getDefinition(lock).getDimensions(), name.getDimensionName()), "dimension", name.asString());
	}

	// Both the dimension and the hierarchy of a level are found by name, taken from the level's
	// unique name.
	public static IOlapBuilderHierarchyDef hierarchyOf(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderLevelUniqueName name) throws UxBuilderSchemaServiceException {
		IOlapBuilderDimensionDef dimension = found(byName(schema.getDefinition(lock).getDimensions(), name.getDimensionName()), "dimension", name.asString());
		return found(byName((List<IOlapBuilderHierarchyDef>) dimension.getHierarchies(), name.getHierarchyName()), "hierarchy", name.asString());
	}

	public static IOlapBuilderHierarchyLevelDef level(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderLevelUniqueName name) throws UxBuilderSchemaServiceException {
		// Within that hierarchy the level is matched by uuid. A level moved to another hierarchy
		// is therefore not found.
		for (IOlapBuilderHierarchyLevelDef level : hierarchyOf(lock, schema, name).getLevels()) {
			if (name.asUUID().equals(level.getUUID())) {
				return level;
			}
		}
		return found(null, "level", name.asString());
	}

	public static UxBuilderSchema.MeasureGroup measureGroup(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderMeasureGroupUniqueName name) throws UxBuilderSchemaServiceException {
		return found(schema.getMeasureGroupById(lock, name.asUUID()), "measureGroup", name.asString());
	}

	public static UxBuilderSchema.MeasureGroup measureGroupOf(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderMeasureUniqueName name) throws UxBuilderSchemaServiceException {
		// Measure groups are matched on their facts name, within the cube found by name.
		IOlapBuilderCubeDef cube = found(byName(schema.getDefinition(lock).getCubes(), name.getCubeName()), "cube", name.asString());
		for (Object facts : cube.getFacts()) {
			// A wrapper is created for each facts until one matches. Only the match is returned.
			UxBuilderSchema.MeasureGroup measureGroup = new UxBuilderSchema.MeasureGroup(cube, (IOlapBuilderBaseFactsDef) facts);
			if (name.getMeasureGroupName().equals(measureGroup.measureGroup.getName())) {
				return measureGroup;
			}
		}
		return found(null, "measureGroup", name.asString());
	}

	public static IOlapBuilderMeasureDef measure(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderMeasureUniqueName name) throws UxBuilderSchemaServiceException {
		// Only measures defined in that group are searched, by uuid.
		return found(measureGroupOf(lock, schema, name).measureGroup.getDefinedMeasureByUUID(name.asUUID()), "measure", name.asString());
	}

	public static IOlapBuilderDataSource dataSource(UxBuilderSchemaLock lock, UxBuilderSchema schema, String name) throws UxBuilderSchemaServiceException {
		return found(schema.getDataSourceByName(lock, name), "dataSource", name);
	}

	public static UxBuilderTableReference dataTable(UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderTablePathName name) throws UxBuilderSchemaServiceException {
		// The table's own error info stands for the name in the error.
		return found(schema.getDataTable(lock, name), "table", name.asErrorInfo());
	}

	public static IOlapBuilderDataViewDef dataView(UxBuilderSchemaLock lock, UxBuilderSchema schema, String name) throws UxBuilderSchemaServiceException {
		return found(schema.getDataViewByName(lock, name), "view", name);
	}

	public static IOlapBuilderPerspectiveDef perspective(UxBuilderSchemaLock lock, UxBuilderSchema schema, String name) throws UxBuilderSchemaServiceException {
		return found(byName(schema.getDefinition(lock).getPerspectives(), name), "perspective", name);
	}
}
