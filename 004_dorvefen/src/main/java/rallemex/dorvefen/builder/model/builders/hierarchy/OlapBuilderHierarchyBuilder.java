package rallemex.dorvefen.builder.model.builders.hierarchy;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.entityfactory.OlapMultiLevelHierarchyFactory;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Fills one OLAP hierarchy of a dimension from the rows of the dimension table: the hierarchy
 * (with its All level and member, and its levels when they are defined up front) is created on
 * init, then each row gives (or finds) the member it belongs to.
 */
public abstract class OlapBuilderHierarchyBuilder<T extends IOlapBuilderHierarchyDef> implements IOlapBuilderDimensionListener {

	protected final OlapBuilderContext context;
	protected final OlapDimension olapDimension;
	protected final T hierarchyDef;
	protected final OlapNameContext nameContext;

	protected OlapMultiLevelHierarchy olapHierarchy;

	protected OlapBuilderHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, T hierarchyDef) {
		this.context = context;
		this.olapDimension = olapDimension;
		this.hierarchyDef = hierarchyDef;
		this.nameContext = context.getNameContext();
	}

	/**
	 * Reuses the hierarchy already in the dimension (e.g. incremental load), else creates it.
	 */
	@Override
	public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
		OlapHierarchy existing = olapDimension.lookupHierarchyByName(nameContext, hierarchyDef.getName());
		// A reused hierarchy returns before the All member and levels are created, so they are not
		// added a second time.
		if (existing instanceof OlapMultiLevelHierarchy) {
			olapHierarchy = (OlapMultiLevelHierarchy) existing;
			return;
		}
		boolean hasAllLevel = hierarchyDef.hasAll();
		olapHierarchy = createHierarchy(hasAllLevel, hierarchyDef.getAllLevelName());
		olapDimension.addHierarchy(olapHierarchy);
		if (hasAllLevel) {
			// When present, the All level is always the first one, at index 0.
			OlapLevel allLevel = olapHierarchy.getLevels().get(0);
			String allMemberName = hierarchyDef.getAllMemberName();
			// Without a configured name, the All member takes the creation name of the All level.
			OlapMember allMember = OlapMemberFactory.createOlapAllMember(context, allLevel, allMemberName != null ? allMemberName : allLevel.getCreationName());
			registerMember(allLevel, allMember);
		}
		if (isLevelStructureFixed()) {
			// Level depths start after the All level. For example, with an All level, three
			// defined levels get depths 1, 2 and 3.
			createLevels(hasAllLevel ? 1 : 0);
		}
	}

	protected OlapMultiLevelHierarchy createHierarchy(boolean hasAllLevel, String allLevelName) {
		return OlapMultiLevelHierarchyFactory.getInstance().create(olapDimension, hierarchyDef, hasAllLevel, allLevelName);
	}

	private void createLevels(int firstDepth) {
		List<IOlapBuilderHierarchyLevelDef> levels = hierarchyDef.getLevels();
		for (int ii = 0; ii < levels.size(); ii++) {
			IOlapBuilderHierarchyLevelDef levelDef = levels.get(ii);
			boolean isLast = ii == levels.size() - 1;
			// The last level of the default hierarchy is always fact indexing, whatever its
			// definition says. Other levels are fact indexing only when flagged.
			OlapLevel level = new OlapLevel(context.getMode(), olapHierarchy, levelDef.getName(), firstDepth + ii, levelDef.getLevelType(), false,
											levelDef.getOrderMembersByType(), levelDef.getOrderKind(), levelDef.getOrderNoKey(),
											levelDef.isKeyUniqueInLevel(), levelDef.isNameUniqueInLevel(), levelDef.isNameUniqueInParent(),
											levelDef.isNameUniqueInLevel(), levelDef.isNameUniqueInParent(),
											levelDef.isFactIndexing() || (isLast && hierarchyDef.isDefault()),
											levelDef.isDoNotValidateEmptyLevel(), levelDef.isNameSameAsKey(), levelDef.getKeyTypes(), isLast,
											levelDef.getAttributes(), levelDef.getMissingAttributeMemberName());
			olapHierarchy.addLevel(level);
			for (IOlapBuilderPropertyDef propertyDef : levelDef.getProperties()) {
				// Plain properties are registered with false as the last argument, attributes
				// below with true.
				level.addMemberProperty(nameContext, new OlapUserDefinedMemberProperty(level, propertyDef.getName(), propertyDef.getPropertyColumn().getType(), false));
			}
			for (IOlapBuilderAttributeDef attributeDef : levelDef.getAttributes()) {
				level.addMemberProperty(nameContext, new OlapUserDefinedMemberProperty(level, attributeDef.getName(), attributeDef.getAttributeColumn().getType(), true));
			}
		}
	}

	/**
	 * Whether the levels are known up front (from the definition) or created while reading the
	 * rows (e.g. parent-child hierarchies).
	 */
	protected boolean isLevelStructureFixed() {
		// Subclasses that return false get no level from init and must create levels while reading
		// the rows.
		return true;
	}

	/**
	 * Adds the member to its level (and to its parent).
	 */
	protected void registerMember(OlapLevel level, OlapMember member) {
		context.addMember(level, member);
	}

	/**
	 * A null value gives a null name.
	 */
	@Nullable
	protected static String toMemberName(@Nullable Comparable value) {
		return value == null ? null : value.toString();
	}

	/**
	 * A null column, or a null list below, counts as having no array.
	 */
	protected static boolean hasArray(@Nullable IOlapBuilderDataColumnDef column) {
		return column != null && column.isArray();
	}

	protected static boolean hasArray(@Nullable List<IOlapBuilderDataColumnDef> columns) {
		if (columns != null) {
			for (IOlapBuilderDataColumnDef column : columns) {
				if (hasArray(column)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The values of the member properties of the level read from the row; null when the level
	 * defines no member property.
	 */
	@Nullable
	protected OlapMemberPropertiesValues addPropertiesValues(IOlapBuilderHierarchyDef hierarchyDef, OlapLevel level, IOlapBuilderTableRow data) {
		// null is returned only when the level has no member property. A level missing from the
		// definition gives an empty value set.
		if (level.getMemberProperties(null).isEmpty()) {
			return null;
		}
		OlapMemberPropertiesValues values = new OlapMemberPropertiesValues();
		IOlapBuilderHierarchyLevelDef levelDef = lookupLevelDef(hierarchyDef, level);
		if (levelDef != null) {
			for (IOlapBuilderPropertyDef propertyDef : levelDef.getProperties()) {
				OlapUserDefinedMemberProperty property = level.lookupPropertyByName(propertyDef.getName());
				// Definition entries with no matching property on the level are skipped.
				if (property != null) {
					values.put(property, data.getJavaNativeDataValue(propertyDef.getPropertyColumn()));
				}
			}
			for (IOlapBuilderAttributeDef attributeDef : levelDef.getAttributes()) {
				OlapUserDefinedMemberProperty property = level.lookupPropertyByName(attributeDef.getName());
				if (property != null) {
					values.put(property, data.getJavaNativeDataValue(attributeDef.getAttributeColumn()));
				}
			}
		}
		return values;
	}

	@Nullable
	private static IOlapBuilderHierarchyLevelDef lookupLevelDef(IOlapBuilderHierarchyDef hierarchyDef, OlapLevel level) {
		String levelName = level.getNameX();
		for (IOlapBuilderHierarchyLevelDef levelDef : hierarchyDef.getLevels()) {
			// Levels are matched by name, and the first definition with that name wins.
			if (levelDef.getName().equals(levelName)) {
				return levelDef;
			}
		}
		return null;
	}

	/**
	 * Rows giving an existing member must not give other property values for it.
	 */
	protected void assertMemberProperties(IOlapBuilderTableRow data, OlapMember member) {
		// Nothing is checked when the check is disabled or the level is not in the definition.
		if (!context.hasMemberPropertyConsistencyCheck()) {
			return;
		}
		IOlapBuilderHierarchyLevelDef levelDef = lookupLevelDef(hierarchyDef, member.getLevel());
		if (levelDef == null) {
			return;
		}
		// Only plain properties are compared. Attributes are not checked.
		for (IOlapBuilderPropertyDef propertyDef : levelDef.getProperties()) {
			IOlapBuilderDataColumnDef column = propertyDef.getPropertyColumn();
			Comparable rowValue = data.getJavaNativeDataValue(column);
			OlapScalarEntity memberValue = member.getPropertyValue(propertyDef.getName());
			// Values compare as strings. An empty member value counts as no value, so it matches a
			// null row value.
			String existing = memberValue == null || memberValue.isEmpty() ? null : memberValue.asString();
			String given = rowValue == null ? null : column.getType().toScalarEntity(rowValue).asString();
			if (!Objects.equals(existing, given)) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_PROPERTY_INCONSISTENT, member.getNameX(), propertyDef.getName(), String.valueOf(existing), String.valueOf(given));
			}
		}
	}

	@Override
	public void addNoBaseBaseLink(OlapMember noBaseMember, OlapMember member) {
		context.addNoBaseBaseLink(noBaseMember, member);
	}

	@Override
	public void onProcessingDataCompleted(OlapBuilderContext context) {
	}

	@Override
	public String getHierarchyName() {
		return hierarchyDef.getName();
	}

	@Override
	public boolean isAttributeHierarchy() {
		return hierarchyDef.isAttributeHierarchy();
	}

	/**
	 * The member of an attribute hierarchy standing for rows without value: named after the
	 * missing attribute name of its level; null when the level defines none.
	 */
	@Override
	@Nullable
	public OlapMember addMissingAttributeMember() {
		List<IOlapBuilderHierarchyLevelDef> levels = hierarchyDef.getLevels();
		if (levels.isEmpty()) {
			return null;
		}
		// The missing attribute member comes from the last level definition only.
		IOlapBuilderHierarchyLevelDef levelDef = levels.get(levels.size() - 1);
		String name = levelDef.getMissingAttributeMemberName();
		if (name == null || name.isEmpty()) {
			return null;
		}
		OlapLevel level = context.getLevelByName(olapHierarchy, levelDef.getName());
		// Looked up by name first, so repeated calls return the member created on the first call.
		OlapMember member = context.lookupMember(level, name);
		if (member == null) {
			OlapMemberKey key = OlapMemberKey.create(levelDef.getNameColumn().getType(), name);
			// Its parent is the All member of the hierarchy. The key is built from the name, typed
			// like the name column.
			member = OlapMemberFactory.createMember(context, hierarchyDef.isDefault(), level, olapHierarchy.getAllMember(), name, key, null);
			registerMember(level, member);
		}
		return member;
	}

	/**
	 * Rows giving no member in a (non attribute) hierarchy are not linked to it.
	 */
	@Override
	@Nullable
	public OlapMember addMissingNoBaseHierarchyMember() {
		return null;
	}
}
