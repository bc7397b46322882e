package rallemex.dorvefen.olap.cube;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.facts.OlapFactCubeManager;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.stats.OlapDimensionStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A cube built from facts definitions: its measures dimension, its facts (one measure group per
 * facts definition) and its calculated members.
 */
public class OlapRegularCube extends OlapCube {

	private OlapSchema cubeSchema;
	private final List<IOlapBuilderBaseFactsDef> cubeFacts;
	private final OlapMeasuresDimension measuresDimension;
	private final OlapCubeCalculatedMemberManager calcMemberManager = new OlapCubeCalculatedMemberManager();
	private final OlapFactCubeManager cubeFactManager;

	@Nullable
	private volatile Date lastDataUpdatedTime;

	public OlapRegularCube(OlapBuilderContext context,
								  IOlapFactListFactory factColumnListFactory,
								  S_FactBitmapContainerFactory factsBitmapContainerFactory,
								  OlapSchema schema,
								  String name,
								  @Nullable String description,
								  List<IOlapBuilderBaseFactsDef> cubeFacts,
								  OlapMeasuresDimension measuresDimension) {
		super(schema, name, description);
		this.cubeSchema = schema;
		this.cubeFacts = cubeFacts;
		this.measuresDimension = measuresDimension;
		measuresDimension.setupCube(this);
		this.cubeFactManager = new OlapFactCubeManager(context, factColumnListFactory, factsBitmapContainerFactory, this);
	}

	/**
	 * The schema the cube is in now: once merged into another schema, the cube belongs to it.
	 */
	@Override
	public OlapSchema getSchema() {
		return cubeSchema;
	}

	@Override
	public OlapCube getUnderlying() {
		return this;
	}

	@Override
	public boolean isFactless() {
		return cubeFacts.isEmpty();
	}

	@Nullable
	@Override
	public Date getLastDataUpdatedTime() {
		return lastDataUpdatedTime;
	}

	public void setLastDataUpdatedTime(Date lastDataUpdatedTime) {
		this.lastDataUpdatedTime = lastDataUpdatedTime;
	}

	public List<IOlapBuilderBaseFactsDef> getCubeFacts() {
		return cubeFacts;
	}

	/**
	 * The many-to-many facts this cube is made of, null for a cube of regular facts.
	 */
	@Nullable
	public IOlapBuilderManyToManyFactsDef getManyToManyDef() {
		for (IOlapBuilderBaseFactsDef facts : cubeFacts) {
			if (facts instanceof IOlapBuilderManyToManyFactsDef m2m) {
				return m2m;
			}
		}
		return null;
	}

	@Override
	public OlapMeasuresDimension getMeasuresDimension() {
		return measuresDimension;
	}

	@Override
	public List<OlapDimension> getDimensions() {
		List<OlapDimension> dimensions = new ArrayList<>();
		dimensions.add(measuresDimension);
		for (OlapDimension dimension : cubeSchema.getDimensions()) {
			if (!dimension.isMeasures()) {
				dimensions.add(dimension);
			}
		}
		return dimensions;
	}

	@Override
	public boolean isOwnDimension(OlapDimension dimension) {
		return dimension == measuresDimension || getIndexingDimensions().contains(dimension);
	}

	public List<OlapDimension> getIndexingDimensions() {
		return cubeFactManager.getIndexingDimensions();
	}

	@Override
	public OlapFactCubeManager getCubeFactManager() {
		return cubeFactManager;
	}

	@Override
	public OlapCubeCalculatedMemberManager getCalcMemberManager() {
		return calcMemberManager;
	}

	/**
	 * The cube whose facts answer the NON EMPTY requests on this cube.
	 */
	@Override
	public OlapRegularCube getNonEmptyCube() {
		return this;
	}

	public void listPartitions(List<OlapSchemaPartitionInformation> partitions) {
		cubeFactManager.listPartitions(partitions, getNameX());
	}

	public void dumpIndex(File out) {
		cubeFactManager.dumpIndex(out);
	}

	public void getInformationForPerformanceTests(OlapSchemaInformationForTests info) {
		cubeFactManager.getInformationForPerformanceTests(info);
	}

	public void deleteCategoryHierarchyBitmaps(OlapHierarchy hierarchy) {
		cubeFactManager.deleteCategoryHierarchyBitmaps(hierarchy);
	}

	public List<OlapFactsStats> createStats(OlapStatsContext context, Map<String, OlapDimensionStats> dimensions) {
		return cubeFactManager.createStats(context, dimensions);
	}

	public List<OlapFactsStats> createIncrLoadStats(OlapStatsContext context) {
		return cubeFactManager.createIncrLoadStats(context);
	}

	/**
	 * The cube moves into the schema it is merged into; its indexes are shifted after the ones
	 * already there.
	 */
	public void resetForSchema(OlapSchema schema, int nextDimensionIndexOffset, int nextHierarchyIndexOffset, int nextPartitionIndexOffset) {
		this.cubeSchema = schema;
		measuresDimension.resetForSchema(schema, nextDimensionIndexOffset, nextHierarchyIndexOffset);
		cubeFactManager.resetForSchema(schema, nextDimensionIndexOffset, nextHierarchyIndexOffset, nextPartitionIndexOffset);
	}

	public void validateForMergedSchema(OlapSchema mergedSchema, OlapSchema otherSchema) {
		measuresDimension.validateForMergedSchema(mergedSchema, otherSchema);
		cubeFactManager.validateForMergedSchema(mergedSchema, otherSchema);
	}
}
