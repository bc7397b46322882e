/*
 * Turns each input row into a chain of members, one per level of a fixed multi-level hierarchy,
 * and returns the deepest one. It starts below the all member. For each level it reads and checks
 * the name and key columns, then looks for the member first in that level's LRU cache, keyed by
 * parent, key and name, and then through the level's data handler. It creates and registers a new
 * member only when both lookups miss. init must run before addToHierarchy because it builds one
 * cache per hierarchy level and resolves the level objects by name.
 */
package rallemex.dorvefen.builder.model.builders.hierarchy;

import rallemex.common.cache.CdLRUCacheHelper;
import rallemex.common.cache.CdLRUCacheI;
import rallemex.common.collection.CdComparableArray;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.memory.IOlapMemoryLevel4DimBuilder;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderBaseMultilevelHierarchyBuilder<T extends IOlapBuilderHierarchyDef> extends OlapBuilderHierarchyBuilder<T> {

	/**
	 * Capacity of each per-level LRU cache, passed to CdLRUCacheHelper.create.
	 */
	public static final int MAX_SIZE = 256;

	private final boolean isAttributeHierarchy;

	private interface CacheKey {
	}

	private static class LRUCacheSimple implements LevelCache {

		/**
		 * Entry identity is the triple of name, key value and parent, so the same key and name
		 * under two different parents are two separate entries; the parent may be null and is
		 * compared with OlapMember.equal.
		 */
		private static class Key implements CacheKey {
			final Object key;
			final String name;

			@Nullable
			private final OlapMember parent;

			public Key(OlapMember parent, Object key, String name) {
				this.parent = parent;
				this.key = key;
				this.name = name;
			}

			@Override
			public int hashCode() {
				return Objects.hash(name, key, parent);
			}

			@Override
			public boolean equals(Object obj) {
				Key myKey = (Key) obj;
				return key.equals(myKey.key) && name.equals(myKey.name) && OlapMember.equal(parent, myKey.parent);
			}
		}

		final CdLRUCacheI<CacheKey, OlapMember> cache;

		/**
		 * called counts every lookup and miss counts lookups that returned null; this class only
		 * increments them.
		 */
		int called, miss;

		public LRUCacheSimple() {
			cache = CdLRUCacheHelper.create(MAX_SIZE);
		}

		@Override
		public CacheKey build(OlapMember parentMember, Object key, String name) {
			return new Key(parentMember, key, name);
		}

		@Override
		public OlapMember get(CacheKey key) {
			OlapMember olapMember = cache.get(key);
			called++;
			miss += olapMember == null ? 1 : 0;
			return olapMember;
		}

		@Override
		public void add(CacheKey key, OlapMember member) {
			cache.put(key, member);
		}
	}

	/**
	 * A caller builds a key, tries get, and on a null result calls add with the same key once it
	 * has a member.
	 */
	private interface LevelCache {

		public CacheKey build(@Nullable OlapMember parent, Object key, String name);

		public OlapMember get(CacheKey key);

		public void add(CacheKey key, OlapMember member);
	}

	/**
	 * One cache per level, indexed by the position of the level definition in addToHierarchy.
	 */
	List<LevelCache> cache = new ArrayList<>();

	/**
	 * Level objects in the same order as the level definitions, so index ii gives the OlapLevel
	 * for levels.get(ii).
	 */
	private List<OlapLevel> matchingLevels;

	public OlapBuilderBaseMultilevelHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, T hierarchyDef) {
		super(context, olapDimension, hierarchyDef);

		isAttributeHierarchy = hierarchyDef.isAttributeHierarchy();
	}

	@Override
	public boolean hasColumnDefWithArray() {
		for (IOlapBuilderHierarchyLevelDef levelDef : hierarchyDef.getLevels()) {
			boolean hasArray = hasArray(levelDef.getKeyColumns()) || hasArray(levelDef.getNameColumn());
			for (IOlapBuilderPropertyDef propertyDef : levelDef.getProperties()) {
				hasArray |= hasArray(propertyDef.getPropertyColumn());
			}
			if (hasArray) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
		super.init(defaultHierarchy);

		// A new list on every init, so keys cached by an earlier init are not found again.
		cache = new ArrayList<>();

		List<IOlapBuilderHierarchyLevelDef> levels = hierarchyDef.getLevels();

		olapHierarchy.getLevels().forEach(olapLevel -> cache.add(new LRUCacheSimple()));

		matchingLevels = levels.stream().map(levelDef -> context.getLevelByName(olapHierarchy, levelDef.getName())).collect(Collectors.toList());

	}

	@Override
	public void onProcessingDataCompleted(OlapBuilderContext context) {
		super.onProcessingDataCompleted(context);
		cache.clear();
	}

	/**
	 * Walks the levels top-down, with parentMember moving to each member found or created. For
	 * example, a row with country France (key FR) and city Paris (key 75) first finds or creates
	 * France under the all member, then Paris under France, and returns Paris. A level with
	 * neither name nor key is skipped, so the next level hangs under the same parent.
	 */
	@Nullable
	@Override
	public OlapMember addToHierarchy(IOlapBuilderTableRow data) {

		OlapMember allMember = olapHierarchy.getAllMember();

		OlapMember parentMember = allMember;

		List<IOlapBuilderHierarchyLevelDef> levels = hierarchyDef.getLevels();

		final int size = levels.size();

		for (int ii = 0; ii < size; ii++) {
			final IOlapBuilderHierarchyLevelDef levelDef = levels.get(ii);

			final LevelCache levelCache = cache.get(ii);

			final IOlapBuilderDataColumnDef levelColumnName = levelDef.getNameColumn();

			final Comparable javaNativeDataValue = data.getJavaNativeDataValue(levelColumnName);
			final String memberName = toMemberName(javaNativeDataValue);

			final Comparable<?> memberKeyValue = getMemberKeyValues(data, levelDef, memberName);
			boolean nameIsNull;
			// When this is on, only a strictly empty or null name counts as missing. Otherwise the
			// wider CdStringUtils.isEmpty test decides.
			final boolean acceptSpaceAsMemberName = context.getSchema().getDefinitionFactory().isAcceptSpaceAsMemberName();
			if (acceptSpaceAsMemberName) {
				nameIsNull = CdStringUtils.isStrictlyEmptyOrNull(memberName);
			} else {
				nameIsNull = CdStringUtils.isEmpty(memberName);
			}

			if (nameIsNull) {
				// A key without a name is an error. validIfAcceptSpace is true when the name only
				// failed the wider test, and it selects MEMBER_WITH_SPACE_NAME instead of
				// MEMBER_WITHOUT_NAME.
				if (memberKeyValue != null) {
					boolean validIfAcceptSpace = !CdStringUtils.isStrictlyEmptyOrNull(memberName);
					return throwOnNameEmpty(levelDef, levelColumnName, memberKeyValue, validIfAcceptSpace);
				}

				// parentMember is null only when the all member is null and no level has produced
				// a member yet; the walk then stops.
				if (parentMember == null) {
					break;
				}

			} else {
				// A name without a key is an error and raises MEMBER_WITHOUT_KEY.
				if (memberKeyValue == null) {
					return throwOnMemberKeyNull(levelDef, memberName);
				}

				final CacheKey levalCacheKey = levelCache.build(parentMember, memberKeyValue, memberName);
				OlapMember member = levelCache.get(levalCacheKey);
				// On a cache hit the member's properties are still checked against this row.
				if (member != null) {
					assertMemberProperties(data, member);
					parentMember = member;
				} else {
					// On a cache miss the level's data handler searches with the key and name
					// uniqueness flags. A found member has its properties checked; otherwise a
					// member is created with its key and property values and registered. Either
					// way the member is cached and becomes the parent for the next level.
					final OlapLevel memberLevel = matchingLevels.get(ii);

					final IOlapMemoryLevel4DimBuilder dataHandler = memberLevel.getDataHandler();
					member = dataHandler.lookupMemberAndCheck(parentMember, memberKeyValue, memberName, this.checkLevelKeyUnique(memberLevel, levelDef), levelDef.isNameUniqueInLevel(), levelDef.isNameUniqueInParent(), levelDef.ignoreNameCollision());
					if (member == null) {
						final OlapMemberKey memberKey = this.asMemberKey(levelDef, memberKeyValue);
						final OlapMemberPropertiesValues propertiesValues = addPropertiesValues(hierarchyDef, memberLevel, data);
						member = OlapMemberFactory.createMember(context, hierarchyDef.isDefault(), memberLevel, parentMember, memberName, memberKey, propertiesValues);

						this.registerMember(memberLevel, member);
					} else {
						assertMemberProperties(data, member);
					}

					levelCache.add(levalCacheKey, member);
					parentMember = member;
				}
			}
		}

		// null means no level produced a member for this row.
		return parentMember == allMember ? null : parentMember;

	}

	@Override
	protected boolean isLevelStructureFixed() {
		return true;
	}

	/**
	 * Always throws; the nullable return type lets the caller write return throwOnNameEmpty(...).
	 * The message carries the member key, the name column (or "null") and the level name built as
	 * the hierarchy's unique name plus ".[level]".
	 */
	@Nullable
	public OlapMember throwOnNameEmpty(IOlapBuilderHierarchyLevelDef levelDef, IOlapBuilderDataColumnDef levelColumnName, Object memberKeyValue, boolean validIfAcceptSpaceMemberIsOn) {

		String uniqueLevelName = olapHierarchy.getUniqueName(nameContext) + ".[" + levelDef.getName() + "]";
		String nameColumn = levelColumnName == null ? "null" : levelColumnName.getName();
		String memberKeyAsString = asMemberKey(levelDef, memberKeyValue).toString();
		if (validIfAcceptSpaceMemberIsOn) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITH_SPACE_NAME, memberKeyAsString, nameColumn, uniqueLevelName);
		} else {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITHOUT_NAME, memberKeyAsString, nameColumn, uniqueLevelName);
		}

	}

	/**
	 * Always throws MEMBER_WITHOUT_KEY with the name (or "null"), the comma-joined key column
	 * names and the unique level name.
	 */
	@Nullable
	public OlapMember throwOnMemberKeyNull(IOlapBuilderHierarchyLevelDef levelDef, String memberName) {
		String uniqueLevelName = olapHierarchy.getUniqueName(nameContext) + ".[" + levelDef.getName() + "]";
		String keyColumns = this.getMemberKeyColumnNames(levelDef);
		String memberNameAsString = memberName == null ? "null" : memberName;
		throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITHOUT_KEY, memberNameAsString, keyColumns, uniqueLevelName);
	}

	/**
	 * The result depends only on olapLevel.isKeysUnique().
	 */
	private boolean checkLevelKeyUnique(OlapLevel olapLevel, IOlapBuilderHierarchyLevelDef levelDef) {
		return olapLevel.isKeysUnique();
	}

	/**
	 * With one key column the raw value is returned, possibly null. With several, all null gives
	 * null, a mix throws, and none null gives a CdComparableArray. For example, (2024, null)
	 * throws MULTIPLE_KEY_WITH_NULL_NOT_SUPPORTED, and (null, null) returns null.
	 */
	@Nullable
	private static Comparable<?> getMemberKeyValues(IOlapBuilderTableRow data, IOlapBuilderHierarchyLevelDef level, String memberName) {
		List<IOlapBuilderDataColumnDef> columnKeys = level.getKeyColumns();
		if (columnKeys.size() == 1) {

			return data.getJavaNativeDataValue(columnKeys.get(0));

		} else {

			boolean allNull = true;
			boolean oneNull = false;

			Comparable[] columnKeyValues = new Comparable[columnKeys.size()];
			for (int ii = 0; ii < columnKeys.size(); ii++) {
				final Comparable value = data.getJavaNativeDataValue(columnKeys.get(ii));

				allNull &= value == null;
				oneNull |= value == null;

				columnKeyValues[ii] = value;
			}

			if (oneNull && !allNull) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.MULTIPLE_KEY_WITH_NULL_NOT_SUPPORTED, memberName, level.getName(), Arrays.toString(columnKeyValues));
			}

			return allNull ? null : new CdComparableArray(columnKeyValues);
		}
	}

	/**
	 * Mirrors getMemberKeyValues for the same level: one column casts the raw value, several
	 * unwrap the CdComparableArray and pair its values with the column types.
	 */
	private OlapMemberKey asMemberKey(IOlapBuilderHierarchyLevelDef level, Object keyValues) {
		List<IOlapBuilderDataColumnDef> columnKeys = level.getKeyColumns();

		OlapMemberKey memberKey;
		if (columnKeys.size() == 1) {
			memberKey = OlapMemberKey.create(columnKeys.get(0).getType(), (Comparable<?>) keyValues);
		} else {

			OlapBuilderInputType[] columnKeyTypes = new OlapBuilderInputType[columnKeys.size()];
			for (int ii = 0; ii < columnKeys.size(); ii++) {
				columnKeyTypes[ii] = columnKeys.get(ii).getType();
			}

			memberKey = OlapMemberKey.create(columnKeyTypes, ((CdComparableArray) keyValues).getArray());
		}

		return memberKey;
	}

	/**
	 * Joins the key column names with commas and no spaces, for example "year,month".
	 */
	private String getMemberKeyColumnNames(IOlapBuilderHierarchyLevelDef level) {
		StringBuilder sb = new StringBuilder();

		List<IOlapBuilderDataColumnDef> columns = level.getKeyColumns();
		for (int ii = 0; ii < columns.size(); ii++) {
			IOlapBuilderDataColumnDef column = columns.get(ii);
			if (ii > 0) {
				sb.append(",");
			}
			sb.append(column.getName());
		}

		return sb.toString();
	}

	/**
	 * Members render as unique name, name and key; other entities render as their unique name;
	 * null renders as "NULL".
	 */
	private String asUniqueName(@Nullable OlapNameIdentifiableEntity olapEntity) {
		if (olapEntity instanceof OlapMember) {
			OlapMember member = (OlapMember) olapEntity;
			return member.getUniqueName(nameContext) + ", Name :" + member.getName(nameContext) + ", Key :" + member.getKey().toString();
		} else {
			return olapEntity == null ? "NULL" : olapEntity.getUniqueName(nameContext);

		}
	}
}
