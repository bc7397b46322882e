/*
 * Converts a builder schema definition and the already built OLAP dimensions into a shared
 * S_SchemaDef. It first obtains the builder definition from the factory. It then copies each
 * dimension and hierarchy by name and index, recording the base hierarchy that each non-base
 * hierarchy belongs to. Finally it turns each regular cube and each many-to-many facts definition
 * into an S_CubeDef whose facts become measure groups holding measure definitions. All work is
 * done in static methods, and the private constructor prevents instantiation.
 */
package rallemex.dorvefen.cluster.master.schema;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderCubeBasedSchemaDefFactory;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDefRole;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_DimensionDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactsMeasureColumns;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureColumn;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class M_SchemaDefFactory {
	private M_SchemaDefFactory() {
	}

	public static S_SchemaDef createSchemaDef(S_SchemaRef ref, String name, IOlapBuilderSchemaDefFactory definitionFactory,
											  List<OlapDimension> dimensions, IOlapFactListFactory factsColumnListFactory,
											  S_FactBitmapContainerFactory factsBitmapContainerFactory) {
		OlapBuilderErrorManager errorManager;
		OlapBuilderConnectionPool connectionPool;
		// Only a cube-based factory gets a new error manager and connection pool; any other
		// factory receives null for both.
		if (definitionFactory instanceof OlapBuilderCubeBasedSchemaDefFactory) {
			errorManager = new OlapBuilderErrorManager(true);
			connectionPool = new OlapBuilderConnectionPool();
		} else {
			errorManager = null;
			connectionPool = null;
		}
		IOlapBuilderSchemaDef def;
		try {
			def = definitionFactory.createSchemaDefinition(connectionPool, errorManager);
		} finally {
			if (connectionPool != null) {
				connectionPool.close();
			}
		}
		// Maps a non-base hierarchy's tuple dimensionality index to the index of its dimension's
		// base hierarchy. For a dimension whose base hierarchy has index 3 and whose other
		// hierarchy has index 4, the entry is 4 to 3. Base hierarchies get no entry.
		Map<Integer, Integer> hierarchyIndexToBaseHierarchyIndices = new HashMap<>();
		S_SchemaDef cSchema = new S_SchemaDef(ref, name, definitionFactory.incrementalLoadActive(), definitionFactory.useFactPartitioning(), definitionFactory.getDistinctCountOptim(), factsColumnListFactory, factsBitmapContainerFactory, definitionFactory.enableReverseLink());
		// All dimension and hierarchy names below are resolved with the default name context.
		OlapNameContext nc = OlapNameContext.DEFAULT_VALUES;
		for (OlapDimension dimension : dimensions) {
			S_DimensionDef cDimension = new S_DimensionDef(dimension.getName(nc));
			for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
				S_HierarchyDef cHierarchy = new S_HierarchyDef(hierarchy.getName(nc), hierarchy.isBase(), hierarchy.getTupleDimensionalityIndex(), hierarchy.getMaxUniqueMemberIndex());
				cDimension.addHierarchy(cHierarchy);
				if (!hierarchy.isBase()) {
					hierarchyIndexToBaseHierarchyIndices.put(hierarchy.getTupleDimensionalityIndex(), dimension.getBaseHierarchy().getTupleDimensionalityIndex());
				}
			}
			cSchema.addDimension(cDimension);
		}
		cSchema.setHierarchyIndexToBaseHierarchyIndices(hierarchyIndexToBaseHierarchyIndices);
		// Regular cubes are added before the many-to-many facts cubes, and both kinds go through
		// addCube.
		for (IOlapBuilderCubeDef cube : def.getCubes()) {
			S_CubeDef cCube = new S_CubeDef(cSchema, new S_CubeRef(cube.getName()), S_CubeDefRole.CUBE, cube.getName());
			createMeasureGroups(cSchema, cCube, cube);
			cSchema.addCube(cCube);
		}
		for (IOlapBuilderManyToManyFactsDef m2mFacts : def.getDimManyToManyDef()) {
			IOlapBuilderCubeDef cube = m2mFacts.getCubeDefinition();
			// A many-to-many definition that is also deployed as a cube gets the combined role;
			// otherwise it is marked only as M2M.
			S_CubeDefRole role = m2mFacts.deployAsCube() ? S_CubeDefRole.M2M_AND_CUBE : S_CubeDefRole.M2M;
			S_CubeDef cCube = new S_CubeDef(cSchema, new S_CubeRef(cube.getName()), role, cube.getName());
			createMeasureGroups(cSchema, cCube, cube);
			cSchema.addCube(cCube);
		}
		return cSchema;
	}

	/**
	 * Adds one measure group to cCube for each facts definition of the builder cube, in the cube's
	 * facts order.
	 */
	private static void createMeasureGroups(S_SchemaDef cSchema, S_CubeDef cCube, IOlapBuilderCubeDef cube) {
		for (IOlapBuilderBaseFactsDef facts : cube.getFacts()) {
			S_MeasureGroupRef ref = new S_MeasureGroupRef(facts.getName(), facts.getMeasureGroupName());
			Set<S_DimensionDef> dimensionWithReverseIndex = facts.getDimensionsWithReverseIndex(cSchema);
			// Collects the base hierarchy of each dimension that has a reverse index for these
			// facts; the set collapses duplicates.
			Set<S_HierarchyDef> baseHierarchyIdxs = dimensionWithReverseIndex.stream().
					map(dim -> dim.getBaseHierarchy().get()).collect(Collectors.toSet());
			S_MeasureGroupDef cMeasureGroup = new S_MeasureGroupDef(ref, cube.getName(), facts.getName(), facts.getMeasureGroupName(), facts.getPartitioningType(), baseHierarchyIdxs);
			List<IOlapBuilderMeasureDef> measures = facts.getMeasures();
			S_FactsMeasureColumns measureColumnInfos = S_FactsMeasureColumns.create(facts);
			for (int measureDefIndex = 0; measureDefIndex < measures.size(); measureDefIndex++) {
				IOlapBuilderMeasureDef measureDef = measures.get(measureDefIndex);
				S_MeasureColumn columnInfo = measureColumnInfos.getColumn(measureDef);
				// Pairs the measure's position in the measure list with its facts column index;
				// for example, the third measure stored in column 5 gets (2, 5).
				S_MeasureIndex index = new S_MeasureIndex(measureDefIndex, columnInfo.getFactsColumnIndex());
				String name = measureDef.getName();
				OlapBuilderInputType factDataType = measureDef.getFactDataType();
				OlapBuilderColumnDecorationType factDataTypeDecoration = measureDef.getFactDataTypeDecoration();
				OlapAggregationType hierarchyAggregationType = measureDef.getAggregationType();
				boolean emptyIsZero = measureDef.emptyIsZero();
				// Whether an empty value read as zero is a double depends on the aggregation
				// type's output type, given whether the fact column is float or double.
				boolean emptyIsZeroAsDouble = hierarchyAggregationType.outputScalarTypeIsDouble(factDataType.isFloatDouble());
				S_MeasureDef cMeasure = new S_MeasureDef(name, cMeasureGroup, index, factDataType, factDataTypeDecoration, hierarchyAggregationType, emptyIsZero, emptyIsZeroAsDouble);
				cMeasureGroup.addMeasure(cMeasure);
			}
			// The group is attached to the cube only after all its measures have been added.
			cCube.addMeasureGroup(cMeasureGroup);
		}
	}
}
