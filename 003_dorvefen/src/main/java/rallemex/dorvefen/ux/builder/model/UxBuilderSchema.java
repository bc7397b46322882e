package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderColorsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.OlapBuilderScript;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A schema definition (file) as edited by the builder. Every accessor of the definition requires
 * the lock proving the definition is held by the current request.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class UxBuilderSchema {

	// The exception type parameter lets the forEach methods rethrow the visitor's own checked
	// exception without wrapping it.
	@FunctionalInterface
	public interface Visitor<T, E extends Exception> {
		void visit(T item) throws E;
	}

	/**
	 * A measure group with the cube holding it.
	 */
	public static class MeasureGroup {
		public final IOlapBuilderCubeDef cube;
		public final IOlapBuilderBaseFactsDef measureGroup;

		public MeasureGroup(IOlapBuilderCubeDef cube, IOlapBuilderBaseFactsDef measureGroup) {
			this.cube = cube;
			this.measureGroup = measureGroup;
		}
	}

	/**
	 * The bridge (lookup tables) of a many-to-many link of a measure group.
	 */
	public static class Bridge {
		public final IOlapBuilderBaseFactsDef measureGroup;
		public final OlapBridgeDef bridge;

		public Bridge(IOlapBuilderBaseFactsDef measureGroup, OlapBridgeDef bridge) {
			this.measureGroup = measureGroup;
			this.bridge = bridge;
		}

		public List<String> getTableIds() {
			return bridge.getTableIds();
		}
	}

	private final File file;
	private final IOlapBuilderSchemaDefFactory factory;

	public UxBuilderSchema(File file, IOlapBuilderSchemaDefFactory factory) {
		this.file = file;
		this.factory = factory;
	}

	public String getName() {
		return factory.getSchemaName();
	}

	public File getFile() {
		return file;
	}

	// The lock is not read here. Requiring it only forces callers to hold one.
	public IOlapBuilderSchemaDefFactory getFactory(UxBuilderSchemaLock lock) {
		return factory;
	}

	public IOlapBuilderSchemaDef getDefinition(UxBuilderSchemaLock lock) {
		return factory.getSchemaDefinition();
	}

	/**
	 * The persistent implementation of the definition (to update it).
	 */
	public OlapBuilderSchema getSchema(UxBuilderSchemaLock lock) {
		// The cast requires the factory's definition to be an OlapBuilderSchema; any other
		// implementation throws ClassCastException.
		return (OlapBuilderSchema) factory.getSchemaDefinition();
	}

	public IOlapBuilderLocalizationDef getLocalization(UxBuilderSchemaLock lock) {
		return getDefinition(lock).getLocalization();
	}

	public IOlapBuilderColorsDef getColors(UxBuilderSchemaLock lock) {
		return getDefinition(lock).getColors();
	}

	// The script is reached through the implementation class, not the definition interface.
	public OlapBuilderScript getScript(UxBuilderSchemaLock lock) {
		return getSchema(lock).getScript();
	}

	public List<String> getCubeNames(UxBuilderSchemaLock lock) {
		// A fresh list on each call, in the definition's cube order. Changing it does not touch
		// the schema.
		List<String> names = new ArrayList<>();
		for (IOlapBuilderCubeDef cube : getDefinition(lock).getCubes()) {
			names.add(cube.getName());
		}
		return names;
	}

	public List<String> getDimensionNames(UxBuilderSchemaLock lock) {
		List<String> names = new ArrayList<>();
		for (IOlapBuilderDimensionDef dimension : getDefinition(lock).getDimensions()) {
			names.add(dimension.getName());
		}
		return names;
	}

	@Nullable
	public String getFirstCubeName(UxBuilderSchemaLock lock) {
		List<IOlapBuilderCubeDef> cubes = getDefinition(lock).getCubes();
		// Returns null when the schema has no cube.
		return cubes.isEmpty() ? null : cubes.get(0).getName();
	}

	public <E extends Exception> void forEachDimension(UxBuilderSchemaLock lock, Visitor<IOlapBuilderDimensionDef, E> visitor) throws E {
		// Iterates over a copy, so the visitor may add or remove dimensions without a
		// ConcurrentModificationException.
		for (IOlapBuilderDimensionDef dimension : new ArrayList<>(getDefinition(lock).getDimensions())) {
			visitor.visit(dimension);
		}
	}

	public <E extends Exception> void forEachCubes(UxBuilderSchemaLock lock, Visitor<IOlapBuilderCubeDef, E> visitor) throws E {
		for (IOlapBuilderCubeDef cube : new ArrayList<>(getDefinition(lock).getCubes())) {
			visitor.visit(cube);
		}
	}

	public <E extends Exception> void forEachMeasureGroups(UxBuilderSchemaLock lock, Visitor<MeasureGroup, E> visitor) throws E {
		// Both the cube list and each cube's facts list are copied, so the visitor may change
		// either. A new MeasureGroup pair is built for every visit.
		for (IOlapBuilderCubeDef cube : new ArrayList<>(getDefinition(lock).getCubes())) {
			for (IOlapBuilderBaseFactsDef facts : new ArrayList<>(cube.getFacts())) {
				visitor.visit(new MeasureGroup(cube, facts));
			}
		}
	}

	public <E extends Exception> void forEachView(UxBuilderSchemaLock lock, Visitor<IOlapBuilderDataViewDef, E> visitor) throws E {
		for (IOlapBuilderDataViewDef view : new ArrayList<>(getDefinition(lock).getViews())) {
			visitor.visit(view);
		}
	}

	public <E extends Exception> void forEachDataSource(UxBuilderSchemaLock lock, Visitor<IOlapBuilderDataSource, E> visitor) throws E {
		for (IOlapBuilderDataSource dataSource : new ArrayList<>(getDefinition(lock).getDataSources())) {
			visitor.visit(dataSource);
		}
	}

	public <E extends Exception> void forEachPerspective(UxBuilderSchemaLock lock, Visitor<IOlapBuilderPerspectiveDef, E> visitor) throws E {
		for (IOlapBuilderPerspectiveDef perspective : new ArrayList<>(getDefinition(lock).getPerspectives())) {
			visitor.visit(perspective);
		}
	}

	/**
	 * The bridges built from the dimension links of every measure group.
	 */
	public <E extends Exception> void forEachBridge(UxBuilderSchemaLock lock, Visitor<Bridge, E> visitor) throws E {
		// Bridges are collected first and visited only after every measure group is walked.
		// Changes the visitor makes to links therefore cannot affect which bridges are found.
		List<Bridge> bridges = new ArrayList<>();
		forEachMeasureGroups(lock, facts -> {
			Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> links = facts.measureGroup.getDimensionMap();
			// A measure group without a dimension map has no bridges.
			if (links != null) {
				for (IOlapBuilderDataViewLinksDef link : links.values()) {
					// Only OlapBuilderDataViewLinks can build a bridge. Other link kinds are
					// skipped, as are links whose buildBridge returns null.
					if (link instanceof OlapBuilderDataViewLinks regular) {
						OlapBridgeDef bridge = regular.buildBridge();
						if (bridge != null) {
							bridges.add(new Bridge(facts.measureGroup, bridge));
						}
					}
				}
			}
		});
		for (Bridge bridge : bridges) {
			visitor.visit(bridge);
		}
	}

	@Nullable
	public IOlapBuilderDataSource getDataSourceByName(UxBuilderSchemaLock lock, String name) {
		for (IOlapBuilderDataSource dataSource : getDefinition(lock).getDataSources()) {
			// The first data source with that name wins. The name must be non-null, since equals
			// is called on it.
			if (name.equals(dataSource.getName())) {
				return dataSource;
			}
		}
		return null;
	}

	@Nullable
	public UxBuilderTableReference getDataTable(UxBuilderSchemaLock lock, UxBuilderTablePathName tableName) {
		IOlapBuilderDataSource dataSource = getDataSourceByName(lock, tableName.getDataSourceName());
		if (dataSource == null) {
			return null;
		}
		// The table list is raw, so each element is cast. Returns null when the data source or the
		// table is missing.
		for (Object table : dataSource.getTables()) {
			IOlapBuilderDataTableDef dataTable = (IOlapBuilderDataTableDef) table;
			if (tableName.getTableName().equals(dataTable.getName())) {
				return new UxBuilderTableReference(dataSource, dataTable);
			}
		}
		return null;
	}

	@Nullable
	public IOlapBuilderDataViewDef getDataViewByName(UxBuilderSchemaLock lock, String name) {
		for (IOlapBuilderDataViewDef view : getDefinition(lock).getViews()) {
			if (name.equals(view.getName())) {
				return view;
			}
		}
		return null;
	}

	@Nullable
	public IOlapBuilderCubeDef getCubeById(UxBuilderSchemaLock lock, String uuid) {
		for (IOlapBuilderCubeDef cube : getDefinition(lock).getCubes()) {
			// A linear scan matched on getId. The uuid must be non-null.
			if (uuid.equals(cube.getId())) {
				return cube;
			}
		}
		return null;
	}

	@Nullable
	public IOlapBuilderDimensionDef getDimensionById(UxBuilderSchemaLock lock, String uuid) {
		for (IOlapBuilderDimensionDef dimension : getDefinition(lock).getDimensions()) {
			if (uuid.equals(dimension.getId())) {
				return dimension;
			}
		}
		return null;
	}

	@Nullable
	public MeasureGroup getMeasureGroupById(UxBuilderSchemaLock lock, String uuid) {
		for (IOlapBuilderCubeDef cube : getDefinition(lock).getCubes()) {
			for (IOlapBuilderBaseFactsDef facts : cube.getFacts()) {
				// Measure groups are matched on getUUID, not getId as cubes and dimensions are.
				if (uuid.equals(facts.getUUID())) {
					return new MeasureGroup(cube, facts);
				}
			}
		}
		return null;
	}
}
