package rallemex.dorvefen.olap.cube;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaPermissions;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionMeta;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.facts.OlapFactCubeManager;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspective;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A cube of a schema as MDX sees it: the regular cube built from the facts, or a view of it (a
 * perspective, a sub-select), or the placeholder used to evaluate the static sets of a schema
 * without cube. The views take their dimensions, measures and facts from their underlying cube.
 */
public abstract class OlapCube {

	protected final OlapSchema schema;
	protected final String name;
	@Nullable
	protected final String description;

	protected OlapCube(OlapSchema schema, String name, @Nullable String description) {
		this.schema = schema;
		this.name = name;
		this.description = description;
	}

	public OlapSchema getSchema() {
		return schema;
	}

	/**
	 * The base ignores the context and returns the stored name; the perspective cube overrides it.
	 */
	public String getName(OlapNameContext nameContext) {
		return name;
	}

	public String getNameX() {
		return getName(OlapNameContext.DEFAULT_VALUES);
	}

	public String getUniqueName(OlapNameContext nameContext) {
		// Escaped by CdMdxUtils, then bracketed: a plain name like Sales gives [Sales].
		return "[" + CdMdxUtils.escape(getName(nameContext)) + "]";
	}

	/**
	 * The caption of the schema localization for the locale, else the name.
	 */
	public String getCaption(Locale locale, OlapNameContext nameContext) {
		String caption = schema.getLocalization().getCubeCaption(locale, this);
		// The fallback goes through getName, so an overriding subclass also supplies the fallback
		// caption.
		return caption != null ? caption : getName(nameContext);
	}

	@Nullable
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The cube holding the facts this cube is a view of (itself for a regular cube).
	 */
	public abstract OlapCube getUnderlying();

	/**
	 * The cube known by the cluster (the one holding the facts).
	 */
	public OlapCube getClusterCube() {
		return getUnderlying();
	}

	/**
	 * The cube whose facts answer the NON EMPTY requests on this cube.
	 */
	public OlapRegularCube getNonEmptyCube() {
		// A cube whose getUnderlying returns itself must override this and the other delegating
		// methods, or the call recurses without end.
		return getUnderlying().getNonEmptyCube();
	}

	/**
	 * The default time hierarchy visible with the permissions, null when the cube has no default
	 * time dimension or none of its hierarchies is visible.
	 */
	@Nullable
	public OlapHierarchy getDefaultTimeHierarchy(OlapRoleSchemaPermissions permissions) {
		// Only the first default time dimension counts: if none of its hierarchies is visible, the
		// result is null and later dimensions are not tried.
		for (OlapDimension dimension : getDimensions()) {
			if (dimension.isDefaultTimeDimension()) {
				return dimension.getDefaultTimeHierarchy(permissions.getDimensionsPermissions(this));
			}
		}
		return null;
	}

	public boolean isFactless() {
		return getUnderlying().isFactless();
	}

	/**
	 * The filter of the members a sub-select keeps, null when the cube is not a sub-select.
	 */
	@Nullable
	public OlapMemberFilter getSubSelectTupleFilter() {
		return null;
	}

	public boolean hasPerspective() {
		// Schema-wide: true for every cube of a schema that defines any perspective, not only for
		// perspective cubes.
		return !schema.getPerspectiveManager().isEmpty();
	}

	/**
	 * The perspective this cube stands for, if any.
	 */
	@Nullable
	public OlapPerspective getPerspective() {
		return null;
	}

	@Nullable
	public Date getLastDataUpdatedTime() {
		return getUnderlying().getLastDataUpdatedTime();
	}

	// dimensions

	public OlapMeasuresDimension getMeasuresDimension() {
		return getUnderlying().getMeasuresDimension();
	}

	/**
	 * The measures first, then the dimensions of the schema.
	 */
	public List<OlapDimension> getDimensions() {
		return getUnderlying().getDimensions();
	}

	/**
	 * The measures and the dimensions indexing the facts of the cube.
	 */
	public boolean isOwnDimension(OlapDimension dimension) {
		return getUnderlying().isOwnDimension(dimension);
	}

	public List<OlapDimension> getOwnDimensions(IOlapDimensionsPermission permissions) {
		List<OlapDimension> dimensions = new ArrayList<>();
		for (OlapDimension dimension : getDimensions()) {
			// The measures dimension is always kept; other dimensions need the permission.
			if (isOwnDimension(dimension) && (dimension.isMeasures() || permissions.isDimensionAuthorized(dimension))) {
				dimensions.add(dimension);
			}
		}
		return dimensions;
	}

	/**
	 * The own dimensions but the measures; with a measure group, only the dimensions indexing it.
	 */
	public List<OlapDimension> getOwnDimensionsWithoutMeasures(IOlapDimensionsPermission permissions, @Nullable String measureGroupName) {
		List<OlapDimension> dimensions = new ArrayList<>();
		// An unknown measure group name gives a null manager, and then no dimension is dropped by
		// group.
		OlapFactMeasureGroupBaseManager measureGroup = measureGroupName != null ? getFactManager(measureGroupName) : null;
		for (OlapDimension dimension : getOwnDimensions(permissions)) {
			if (dimension.isMeasures()) {
				continue;
			}
			if (measureGroup != null && !measureGroup.containsDimension(dimension)) {
				continue;
			}
			dimensions.add(dimension);
		}
		return dimensions;
	}

	/**
	 * The position of the dimension in the dimensions of the cube, -1 if not one of them.
	 */
	public int getDimensionOrdinal(OlapDimension dimension) {
		// Goes by equals over a list rebuilt on each call for a regular cube; measures are at
		// ordinal 0 there.
		return getDimensions().indexOf(dimension);
	}

	/**
	 * The own authorized dimensions, each with the (authorized) measure groups it indexes.
	 */
	public List<OlapDimensionMeta> getDimensionsMeta(Locale locale, IOlapCubePermission cubePermissions, IOlapDimensionsPermission dimensionsPermissions) {
		OlapFactCubeManager factManager = getCubeFactManager();
		List<OlapDimensionMeta> metas = new ArrayList<>();
		for (OlapDimension dimension : getOwnDimensions(dimensionsPermissions)) {
			metas.add(new OlapDimensionMeta(dimension,
													  factManager.getMeasureGroupNames(cubePermissions, dimension),
													  factManager.getMeasureGroupCaptions(locale, cubePermissions, dimension)));
		}
		return metas;
	}

	@Nullable
	public OlapDimension lookupDimensionByName(OlapNameContext nameContext, String name) {
		for (OlapDimension dimension : getDimensions()) {
			// Case-insensitive, and the first match wins in getDimensions order, so measures come
			// before schema dimensions.
			if (OlapCaseInsensitiveName.equals(dimension.getName(nameContext), name)) {
				return dimension;
			}
		}
		return null;
	}

	// measures and facts

	@Nullable
	public OlapMeasureMember lookupMeasureByName(OlapNameContext nameContext, String name) {
		// Unfiltered: no permission check is done here.
		return getMeasuresDimension().unfilteredLookupMeasureByName(nameContext, name);
	}

	/**
	 * The measures of the measure group.
	 */
	public List<OlapMeasureMember> getMeasuresMembers(String measureGroupName) {
		List<OlapMeasureMember> measures = new ArrayList<>();
		for (OlapMeasureMember measure : getMeasuresDimension().getMeasureMembers(null)) {
			// Measures with no measure group never match; the group name is compared without case.
			if (measure.getMeasureGroup() != null && OlapCaseInsensitiveName.equals(measure.getMeasureGroup().getMeasureGroupName(), measureGroupName)) {
				measures.add(measure);
			}
		}
		return measures;
	}

	/**
	 * The measure groups the permissions give access to (all of them without permissions).
	 */
	public Set<String> getMeasureGroupNames(@Nullable IOlapCubePermission permissions) {
		// Keeps the fact managers' order and drops duplicate names.
		Set<String> names = new LinkedHashSet<>();
		for (OlapFactMeasureGroupBaseManager measureGroup : getCubeFactManager().getFactManagers()) {
			String measureGroupName = measureGroup.getMeasureGroupName();
			if (permissions == null || permissions.isMeasureGroupAuthorized(measureGroupName)) {
				names.add(measureGroupName);
			}
		}
		return names;
	}

	public OlapFactCubeManager getCubeFactManager() {
		return getUnderlying().getCubeFactManager();
	}

	@Nullable
	public OlapFactMeasureGroupBaseManager getFactManager(String measureGroupName) {
		return getCubeFactManager().getFactManager(measureGroupName);
	}

	public boolean hasMeasureGroup(String measureGroupName) {
		return getFactManager(measureGroupName) != null;
	}

	public OlapCubeCalculatedMemberManager getCalcMemberManager() {
		return getUnderlying().getCalcMemberManager();
	}

	public List<OlapMember> getCalcMembers() {
		return getCalcMemberManager().getVisibleCalculatedMembers(null);
	}

	// MDX identifiers

	public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext,
																			 IOlapDimensionsPermission permissions,
																			 @Nullable List<OlapHierarchy> extraHierarchies,
																			 @Nullable List<OlapDimension> extraDimensions,
																			 OlapEntityIdentifier identifier) {
		List<OlapDimension> dimensions = getDimensions();
		// The same list serves both the lookup by dimension name and the whole-identifier search.
		return lookupEntityByMdxIdentifier(nameContext, permissions, extraHierarchies, extraDimensions, dimensions, dimensions, identifier);
	}

	/**
	 * The entity named by the identifier: first by dimension name (the extra dimensions, then the
	 * given ones), else the identifier is looked up as a whole in each of the dimensions to search
	 * (hierarchy or level names, member names...). The null entity when nothing is found.
	 */
	public static OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext,
																					  IOlapDimensionsPermission permissions,
																					  @Nullable List<OlapHierarchy> extraHierarchies,
																					  @Nullable List<OlapDimension> extraDimensions,
																					  List<OlapDimension> dimensions,
																					  List<OlapDimension> searchedDimensions,
																					  OlapEntityIdentifier identifier) {
		OlapEntityIdentifierPart first = identifier.getFirstPart();

		// Extra dimensions are tried first, so one of them hides a cube dimension of the same
		// name.
		if (extraDimensions != null) {
			OlapNonScalarEntity entity = lookupByDimensionName(nameContext, permissions, extraHierarchies, extraDimensions, first, identifier);
			if (entity != null) {
				return entity;
			}
		}

		OlapNonScalarEntity entity = lookupByDimensionName(nameContext, permissions, extraHierarchies, dimensions, first, identifier);
		// Java null only when no authorized dimension has the first part's name. Once a dimension
		// matches, its result is returned even when it is the MDX null entity, and the
		// whole-identifier search below is skipped.
		if (entity != null) {
			return entity;
		}

		for (OlapDimension dimension : searchedDimensions) {
			// Measures are always searched; other dimensions only when authorized.
			if (!dimension.isMeasures() && !permissions.isDimensionAuthorized(dimension)) {
				continue;
			}
			OlapNonScalarEntity found = dimension.lookupEntityByMdxIdentifier(nameContext, permissions, extraHierarchies, identifier);
			if (!found.isMdxNull()) {
				return found;
			}
		}
		// Never Java null: callers test isMdxNull().
		return OlapNullEntity.INSTANCE;
	}

	@Nullable
	private static OlapNonScalarEntity lookupByDimensionName(OlapNameContext nameContext,
																				IOlapDimensionsPermission permissions,
																				@Nullable List<OlapHierarchy> extraHierarchies,
																				List<OlapDimension> dimensions,
																				OlapEntityIdentifierPart first,
																				OlapEntityIdentifier identifier) {
		for (OlapDimension dimension : dimensions) {
			if (!dimension.isMeasures() && !permissions.isDimensionAuthorized(dimension)) {
				continue;
			}
			if (first.isIdentifying(nameContext, dimension)) {
				// A single part names the dimension itself; otherwise the rest of the identifier
				// is looked up in it, e.g. [Geography].[Europe] looks up [Europe] in Geography.
				if (identifier.getPartCount() == 1) {
					return dimension;
				}
				return dimension.lookupEntityByMdxIdentifier(nameContext, permissions, extraHierarchies, identifier.subIdentifier(1));
			}
		}
		return null;
	}
}
