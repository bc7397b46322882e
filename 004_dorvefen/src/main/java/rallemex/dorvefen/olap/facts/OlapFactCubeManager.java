/*
 * Owns the fact managers of one regular cube, one per facts definition, all built in the
 * constructor and held in two maps: one keyed by measure group name and one keyed by the identity
 * of the definition object. Other methods answer queries by looking up or scanning these managers,
 * filtering by permission, dimension, definition or cluster reference. Schema-level work is passed
 * on to every manager: cluster setup, schema reset and merge validation, bitmap deletion,
 * statistics, and partition listing, adoption and unloading. Entries are added only in the
 * constructor.
 */
package rallemex.dorvefen.olap.facts;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadEntityContext;
import rallemex.dorvefen.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.olap.schema.stats.OlapDimensionStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;
import gnu.trove.TObjectHashingStrategy;
import gnu.trove.TObjectIdentityHashingStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapFactCubeManager implements IOlapCubeFactsForEval {
	private final OlapRegularCube cube;

	/**
	 * Keys are compared with OlapCaseInsensitiveName.HASHING_STRATEGY instead of String.equals. A
	 * later definition whose name that strategy treats as equal overwrites the earlier entry here
	 * while both stay in the identity map, so this map can hold fewer managers.
	 */
	private final THashMap<String, OlapFactMeasureGroupBaseManager> factManagersPerMeasureGroupName = new THashMap<>(
			OlapCaseInsensitiveName.HASHING_STRATEGY
	);

	/**
	 * Identity hashing means a definition matches only as the same object returned by
	 * cube.getCubeFacts(), never as an equal copy. The raw cast fits the untyped identity strategy
	 * into the typed map.
	 */
	private final THashMap<IOlapBuilderBaseFactsDef, OlapFactMeasureGroupBaseManager> factManagersPerMeasureGroup
			= new THashMap<>((TObjectHashingStrategy) new TObjectIdentityHashingStrategy());

	public OlapFactCubeManager(final OlapBuilderContext context, final IOlapFactListFactory factColumnListFactory,
			final S_FactBitmapContainerFactory factsBitmapContainerFactory, final OlapRegularCube cube) {

		this.cube = cube;

		for (final IOlapBuilderBaseFactsDef factsDef : cube.getCubeFacts()) {
			final OlapSchema schema = cube.getSchema();
			// The licence check sits inside the loop, so a cube with no facts definitions builds
			// without it even when the schema partitions facts.
			if (schema.useFactsPartitioning() && !context.isFactsPartitioningLicensed()) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED);
			}

			// The definition's own partitioning type applies only when the schema enables facts
			// partitioning; otherwise the manager gets NONE.
			final OlapPartitioningType partitionType;
			if (schema.useFactsPartitioning()) {
				partitionType = factsDef.getPartitioningType();
			} else {
				partitionType = OlapPartitioningType.NONE;
			}
			// Every manager built here is an M_FactsLocalMeasureGroupManager, and the same
			// instance is registered in both maps below.
			final OlapFactMeasureGroupBaseManager factBaseManager = new M_FactsLocalMeasureGroupManager(
					context,
					factColumnListFactory,
					factsBitmapContainerFactory,
					cube,
					factsDef,
					partitionType);
			factManagersPerMeasureGroupName.put(factsDef.getMeasureGroupName(), factBaseManager);
			factManagersPerMeasureGroup.put(factsDef, factBaseManager);
		}

	}

	/**
	 * Returns the names of measure groups that the permission authorizes and that contain the
	 * dimension. They come in hash iteration order, not definition order, and the list is empty
	 * when none match.
	 */
	public List<String> getMeasureGroupNames(final IOlapCubePermission cPerms, final OlapDimension dimension) {
		final List<String> measureGroups = new ArrayList<>();
		for (final OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroup.values()) {
			final String measureGroupName = measureGroup.getMeasureGroupName();
			if (cPerms.isMeasureGroupAuthorized(measureGroupName) && measureGroup.containsDimension(dimension)) {
				measureGroups.add(measureGroupName);
			}
		}
		return measureGroups;
	}

	/**
	 * Uses the same filter as getMeasureGroupNames, but each entry is the caption localized for
	 * the locale, falling back to the raw name when the caption is empty. For example, a group
	 * named Sales with no caption yields Sales.
	 */
	public List<String> getMeasureGroupCaptions(final Locale locale, final IOlapCubePermission cPerms,
			final OlapDimension dimension) {
		final List<String> measureGroups = new ArrayList<>();
		for (final OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroup.values()) {
			final String measureGroupName = measureGroup.getMeasureGroupName();
			if (cPerms.isMeasureGroupAuthorized(measureGroupName) && measureGroup.containsDimension(dimension)) {
				final OlapSchemaLocalization localization = cube.getSchema().getLocalization();
				final String caption = localization.getMeasureGroupCaption(locale, cube, measureGroupName);
				measureGroups.add(CdStringUtils.isNotEmpty(caption) ? caption : measureGroupName);
			}
		}
		return measureGroups;
	}

	/**
	 * Membership is tested with the set's own contains, so, unlike the identity map, an equal but
	 * distinct definition can match here.
	 */
	public List<OlapFactMeasureGroupBaseManager> getMeasureGroups(final Set<IOlapBuilderBaseFactsDef> factsDefs) {
		final List<OlapFactMeasureGroupBaseManager> measureGroups = new ArrayList<>();
		for (final OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroup.values()) {
			if (factsDefs.contains(measureGroup.getFactsDefinition())) {
				measureGroups.add(measureGroup);
			}
		}
		return measureGroups;
	}

	/**
	 * Runs cluster setup on every manager held in the name map.
	 */
	public void setupClusterInformation() {
		for (final OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroupName.values()) {
			manager.setupClusterInformation();
		}
	}

	/**
	 * Every manager receives the same three offsets unchanged.
	 */
	public void resetForSchema(final OlapSchema schema, final int nextDimensionIndexOffset,
			final int nextHierarchyIndexOffset, final int nextPartitionIndexOffset) {
		for (final OlapFactMeasureGroupBaseManager factManager : factManagersPerMeasureGroupName.values()) {
			factManager.resetForSchema(schema, nextDimensionIndexOffset, nextHierarchyIndexOffset,
					nextPartitionIndexOffset);
		}
	}

	public void validateForMergedSchema(final OlapSchema mergedSchema, final OlapSchema otherSchema) {
		for (final OlapFactMeasureGroupBaseManager factManager : factManagersPerMeasureGroupName.values()) {
			factManager.validateForMergedSchema(mergedSchema, otherSchema);
		}
	}

	/**
	 * Lookup goes through the name map's hashing strategy and returns null for an unknown name.
	 */
	public OlapFactMeasureGroupBaseManager getFactManager(final String measureGroupName) {
		return factManagersPerMeasureGroupName.get(measureGroupName);
	}

	/**
	 * Looks up the measure's own definition object by identity, so the result is null when that
	 * object is not one this cube built a manager for.
	 */
	@Nullable
	@Override
	public OlapFactMeasureGroupBaseManager getFactManager(final OlapMeasureMember measure) {
		return this.factManagersPerMeasureGroup.get(measure.getMeasureGroup());
	}

	/**
	 * Collects the name-map keys of groups whose indexing dimension list contains the dimension.
	 */
	@Override
	public List<String> getLinkingMeasureGroups(final OlapDimension dimension) {
		final ArrayList<String> names = new ArrayList<>();
		factManagersPerMeasureGroupName.forEach((measGroupName, mea) -> {
			if (mea.getIndexingDimensions().contains(dimension)) {
				names.add(measGroupName);
			}
		});
		return names;
	}

	public Collection<OlapFactMeasureGroupBaseManager> getFactManagers() {
		return factManagersPerMeasureGroup.values();
	}

	public OlapRegularCube getCube() {
		return cube;
	}

	/**
	 * Counts the name map, which can be smaller than getFactManagers when names collide under its
	 * hashing strategy.
	 */
	public int getFactsCount() {
		return factManagersPerMeasureGroupName.size();
	}

	public boolean containsDimension(final OlapDimension dimension) {
		for (final OlapFactMeasureGroupBaseManager factBaseManager : factManagersPerMeasureGroup.values()) {
			if (factBaseManager.containsDimension(dimension)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsDimension(final OlapDimension dimension, final String measureGroupName) {
		final OlapFactMeasureGroupBaseManager facts = factManagersPerMeasureGroupName.get(measureGroupName);
		// An unknown measure group name yields false rather than an exception.
		return (facts != null) && facts.containsDimension(dimension);
	}

	/**
	 * With exactly one measure group, that manager's list is returned as given. Otherwise the
	 * lists are merged without duplicates, keyed by dimensionality index and kept in first-seen
	 * order. For example, groups with Time(0), Product(2) and with Product(2), Store(5) give Time,
	 * Product, Store. With no groups, the merge branch returns an empty list.
	 */
	public List<OlapDimension> getIndexingDimensions() {
		List<OlapDimension> dimensions = null;

		// The size comes from the identity map while the loop reads the name map; with a single
		// definition, both hold the one manager the constructor built.
		if (factManagersPerMeasureGroup.size() == 1) {
			for (final OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroupName.values()) {
				dimensions = measureGroup.getIndexingDimensions();
			}
		} else {
			dimensions = new ArrayList<>();
			final BitSet indices = new BitSet();
			for (final OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroupName.values()) {
				final List<OlapDimension> mgDimensions = measureGroup.getIndexingDimensions();
				final int size = mgDimensions.size();
				for (int dd = 0; dd < size; dd++) {
					final OlapDimension mgDimension = mgDimensions.get(dd);
					// The BitSet marks indices already added, so a dimension shared by several
					// groups appears once.
					if (!indices.get(mgDimension.getDimensionalityIndex())) {
						indices.set(mgDimension.getDimensionalityIndex());
						dimensions.add(mgDimension);
					}
				}
			}
		}

		// Reached only when the single-group branch produces no list, because its manager returned
		// null.
		if (dimensions == null) {
			throw new RuntimeException("internal error: inconsistent indexing dimensions for cube ["
					+ cube.getNameX() + "]");
		}

		return dimensions;
	}

	/**
	 * Returns the indexing dimensions of the first manager, in hash iteration order, that contains
	 * the measure name, or null when none does.
	 */
	@Nullable
	public Collection<OlapDimension> getIndexingDimensions(final String measureName) {
		for (OlapFactMeasureGroupBaseManager factBaseManager : factManagersPerMeasureGroup.values()) {
			if (factBaseManager.containsMeasure(measureName)) {
				return factBaseManager.getIndexingDimensions();
			}
		}

		return null;
	}

	public void deleteCategoryHierarchyBitmaps(final OlapHierarchy hierarchy) {
		for (final OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroupName.values()) {
			manager.deleteCategoryHierarchyBitmaps(hierarchy);
		}
	}

	/**
	 * Appends to the caller's list and returns that same list, so partitions of several cubes can
	 * accumulate in one list.
	 */
	public List<OlapSchemaPartitionInformation> listPartitions(final List<OlapSchemaPartitionInformation> partitions,
			final String cube) {
		for (final OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
			manager.listPartitions(partitions, cube, manager.getMeasureGroupName());
		}
		return partitions;
	}

	/**
	 * Each group's name is logged at warn level before its manager adds to the info object.
	 */
	public void getInformationForPerformanceTests(final OlapSchemaInformationForTests info) {
		for (final OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
			OlapLoggers.GENERAL.warn("[###] facts : " + manager.getMeasureGroupName());
			manager.getInformationForPerformanceTests(info);
		}
	}

	/**
	 * As above, each group's name is logged at warn level before its manager writes its index
	 * dump.
	 */
	public void dumpIndex(final File out) {
		for (final OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
			OlapLoggers.GENERAL.warn("[###] facts : " + manager.getMeasureGroupName());
			manager.dumpIndex(out);
		}
	}

	/**
	 * Produces one stats entry per identity-map manager, in iteration order; the debug message is
	 * built only when debug logging is enabled.
	 */
	public List<OlapFactsStats> createStats(final OlapStatsContext context,
			final Map<String, OlapDimensionStats> dimensions) {
		final List<OlapFactsStats> facts = new ArrayList<>();
		for (final OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
			if (OlapLoggers.BUILDER.isDebugEnabled()) {
				OlapLoggers.BUILDER.debug("[stats] facts : " + manager.getMeasureGroupName());
			}
			facts.add(manager.createStats(context, dimensions));
		}
		return facts;
	}

	/**
	 * Produces one incremental-load stats entry per identity-map manager, with no logging.
	 */
	public List<OlapFactsStats> createIncrLoadStats(final OlapStatsContext context) {
		final List<OlapFactsStats> facts = new ArrayList<>();
		for (final OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
			facts.add(manager.createIncrLoadStats(context));
		}
		return facts;
	}

	/**
	 * For each loaded definition, finds its manager both in the loaded cube manager and in this
	 * one, by identity, so the same definition object must key both maps. A definition missing
	 * from either side is logged at info and skipped. Every matching pair is attempted even after
	 * one adopts, and the result is true if at least one manager adopted partitions.
	 */
	public boolean adoptPartitions(final OlapBuilderLoadEntityContext context, final OlapBuilderContext bContext,
			OlapFactCubeManager loadedCubeFactManager, final Set<IOlapBuilderBaseFactsDef> loadedFactsDefs) {
		boolean adopted = false;
		final Logger schemaLogger = context.getSchemaLogger();
		for (final IOlapBuilderBaseFactsDef loadedFactsDef : loadedFactsDefs) {
			final OlapFactMeasureGroupBaseManager loadedMeasureGroupManager = loadedCubeFactManager.factManagersPerMeasureGroup
					.get(loadedFactsDef);
			if (loadedMeasureGroupManager == null) {
				if (schemaLogger.isInfoEnabled()) {
					schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " cube [" + cube.getNameX()
							+ "] missing loaded facts [" + loadedFactsDef.getName() + "]");
				}
				continue;
			}
			final OlapFactMeasureGroupBaseManager existingMeasureGroupManager = factManagersPerMeasureGroup
					.get(loadedFactsDef);
			if (existingMeasureGroupManager == null) {
				if (schemaLogger.isInfoEnabled()) {
					schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " cube [" + cube.getNameX()
							+ "] missing existings facts [" + loadedFactsDef.getName() + "]");
				}
				continue;
			}
			if (schemaLogger.isInfoEnabled()) {
				schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " cube [" + cube.getNameX()
						+ "] updating facts [" + loadedFactsDef.getName() + "]");
			}
			if (existingMeasureGroupManager.adoptPartitions(context, bContext, loadedMeasureGroupManager)) {
				adopted = true;
			}
		}
		return adopted;
	}

	public boolean unloadPartitions(final OlapBuilderUnloadPartitionsContext context,
			final OlapFactMeasureGroupBaseManager measureGroup, final List<String> partitionKeys) {
		// The measure group must be one of this cube's managers, as checked by containsValue;
		// otherwise a RuntimeException names the cube and the group.
		if (!factManagersPerMeasureGroup.containsValue(measureGroup)) {
			throw new RuntimeException("internal error: cube [" + getCube().getNameX() + "] missing measure group ["
					+ measureGroup.getMeasureGroupName() + "]");
		}

		boolean unloaded = false;

		final Logger schemaLogger = context.getSchemaLogger();
		if (schemaLogger.isInfoEnabled()) {
			schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " schema [" + cube.getSchema().getName()
					+ "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName()
					+ "] unloading facts");
		}
		// The result is exactly what the manager's unloadPartitions returns.
		if (measureGroup.unloadPartitions(context, partitionKeys)) {
			unloaded = true;
		}

		return unloaded;
	}

	/**
	 * Does a linear search over the managers, comparing cluster references with equals, and
	 * returns null when none matches.
	 */
	@Nullable
	public OlapFactMeasureGroupBaseManager lookupMeasureGroup(final S_MeasureGroupRef measureGroupRef) {
		for (final OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroup.values()) {
			if (measureGroup.getClusterRef().equals(measureGroupRef)) {
				return measureGroup;
			}
		}

		return null;
	}
}
