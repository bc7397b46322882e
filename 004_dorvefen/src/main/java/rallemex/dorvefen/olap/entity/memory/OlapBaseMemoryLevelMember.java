/*
 * Keeps one level's members in memory, in the order they are added, and answers lookups, parent,
 * bitmap, property and attribute queries by each member's position (its data handler index).
 * During a build, callers run lookupMemberAndCheck before addIndex: the first either returns the
 * existing member or throws a uniqueness error, and the second appends the member, its parent
 * link, properties and bitmap. After data loading, onProcessAttributes rebuilds the per-name
 * property and attribute functions by walking this level and its ancestor levels. addIndex and
 * addAttributeMember clear the cached reverse index and the relation flags, so those flags must be
 * recomputed after any further additions.
 */
package rallemex.dorvefen.olap.entity.memory;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdActionEx;
import rallemex.common.collection.CdActionStoppable;
import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdIntArrayList;
import rallemex.common.collection.CdIntObjectHashMap;
import rallemex.common.collection.CdVisitor;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierMultiValueKeyPart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierSingleValueKeyPart;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.schema.stats.OlapLevelStats;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang.mutable.MutableLong;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.RoaringBitmap;

abstract class OlapBaseMemoryLevelMember implements IOlapMemoryLevelMember {

	/**
	 * The parent storage strategy is chosen once here from the level's depth, so the level's
	 * position in its hierarchy must already be set.
	 */
	public OlapBaseMemoryLevelMember(OlapLevel level) {
		this.level = level;
		this.hierarchy = level.getHierarchy();
		members = new ArrayList<>();

		parents = ParentList.build(level);
		dimension = level.getDimension();
	}

	/**
	 * Lazy set-up: the property column is created at most once, on the first lookup or add, and
	 * doInit runs only in that same call.
	 */
	protected final void init() {
		if (propertyColumn == null) {
			IOlapFactListFactory listFactory = dimension.getListFactory();
			propertyColumn = new OlapMemoryPropertiesColumn(listFactory, level);
			doInit();
		}
	}

	protected abstract void doInit();

	@Override
	public OlapLevel getLevel() {
		return level;
	}

	/**
	 * Returns the member that already matches the key, parent and name, returns null when a new
	 * member may be created, and throws when the key or name breaks a uniqueness rule. The checks
	 * run from the most specific match to the broadest.
	 */
	@Override
	public OlapMember lookupMemberAndCheck(
			@Nullable OlapMember lookupParent,
			Comparable lookupCdKey,
			String lookupName,
			boolean keyUniqueInLevel,
			boolean nameUniqueInLevel,
			boolean nameUniqueInParent,
			boolean ignoreNameCollision) {

		init();

		OlapMember memberWithSameKey = lookupMemberByKey4Check(lookupParent, lookupCdKey, lookupName);

		// Same key and same parent: either collisions are ignored or the names match without
		// regard to case, so this counts as the same member.
		if (memberWithSameKey != null && OlapMember.equal(lookupParent, memberWithSameKey.getParent()) && (ignoreNameCollision || memberWithSameKey.getNameX().equalsIgnoreCase(lookupName))) {
			String memberWithSameKeyName = memberWithSameKey.getNameX();
			// The outer condition already made the names equal when case is ignored, so this
			// throws only when the names differ by case alone and the level's case strategy is
			// case-sensitive. For example, with "Paris" stored, "PARIS" is rejected on a
			// case-sensitive level and returned on a case-insensitive one.
			if (!ignoreNameCollision && nameUniqueInLevel && !memberWithSameKeyName.equals(lookupName) && (!memberWithSameKey.getLevel().membersUpperLowerCaseStrategy().ignoreCase() || !memberWithSameKeyName.equalsIgnoreCase(lookupName))) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_NAME_NOT_UNIQUE_IN_LEVEL, lookupName, lookupCdKey.toString(), level.getUniqueName(OlapNameContext.DEFAULT_VALUES), forErrorLog(memberWithSameKey, false));
			}
			return memberWithSameKey;
		}

		// A key reused under another parent, or reused with a different name, is an error when
		// keys must be unique in the level. The second lookup runs only when the parent-aware
		// lookup found nothing.
		if (keyUniqueInLevel && (memberWithSameKey != null || (memberWithSameKey = lookupMemberByKeyValue(lookupCdKey)) != null)) {
			if (level.isKeysUniqueFlag()) {
				// With the base checkNameUnique this test is always false; it can only pass when a
				// subclass returns false while nameUniqueInLevel is true, which reports the name
				// clash ahead of the key clash.
				if (!checkNameUnique(nameUniqueInLevel) && nameUniqueInLevel) {
					OlapMember memberOnName = lookupMemberByNameIgnoreCase(lookupName);
					if (memberOnName != null) {
						throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_NAME_NOT_UNIQUE_IN_LEVEL, lookupName, lookupCdKey.toString(), level.getNameX(), forErrorLog(memberOnName, false));
					}
				}
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_KEY_NOT_UNIQUE_IN_LEVEL, lookupCdKey.toString(), lookupName, level.getNameX(), forErrorLog(memberWithSameKey, false));
			} else throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_KEY_NOT_UNIQUE_IN_FACT_INDEXING_LEVEL, lookupCdKey.toString(), lookupName, level.getNameX(), forErrorLog(memberWithSameKey, false));
		}

		if (checkNameUnique(nameUniqueInLevel)) {
			OlapMember memberOnName = lookupMemberByNameIgnoreCase(lookupName);
			if (memberOnName != null) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_NAME_NOT_UNIQUE_IN_LEVEL, lookupName, lookupCdKey.toString(), level.getNameX(), forErrorLog(memberOnName, false));
			}
		}

		// Reaching here with the same parent means the names differ beyond case and collisions are
		// not ignored, so the key is duplicated within that parent.
		if (memberWithSameKey != null && OlapMember.equal(memberWithSameKey.getParent(), lookupParent))
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITH_SAME_KEY_IN_PARENT, lookupCdKey.toString(), lookupName, lookupParent == null ? "NO PARENT" : lookupParent.getNameX(), forErrorLog(memberWithSameKey, true));

		if (lookupParent != null) {
			// The parent-scoped name search runs only when the level-wide name check above was
			// skipped.
			if (nameUniqueInParent && !checkNameUnique(nameUniqueInLevel)) {
				OlapMember memberOnName = lookupChildByNameIgnoreCase4Check(lookupParent, lookupName);
				if (memberOnName != null) {
					throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITH_SAME_NAME_IN_PARENT, lookupName, lookupCdKey.toString(), lookupParent.getNameX(), forErrorLog(memberOnName, true));
				}
			}
		}
		// No conflicting member exists, so the caller may create one.
		return null;
	}

	/**
	 * Hook that subclasses can override to turn off the level-wide name uniqueness check, whatever
	 * the caller asked for.
	 */
	protected boolean checkNameUnique(boolean nameUniqueInLevel) {
		return nameUniqueInLevel;
	}

	/**
	 * Formats a member for error text. For example, a key of 7 and the name "Rome" give "('7',
	 * 'Rome' )", followed by " parent :" and the parent's name when wParent is set and a parent
	 * exists.
	 */
	private String forErrorLog(OlapMember member, boolean wParent) {
		if (member == null) return "NULL";
		OlapMemberKey key = member.getKey();
		return "('" + (key != null ? key.toString() : "<null>") + "', '" + member.getNameX() + "' )"
				+ (wParent && member.getParent() != null ?
				(" parent :" + member.getParent().getNameX()) : "");
	}

	abstract @Nullable OlapMember lookupMemberByKeyValue(Comparable lookupCdKey);

	protected abstract OlapMember lookupChildByNameIgnoreCase4Check(OlapMember lookupParent, String lookupName);

	/**
	 * Visits nothing when the level has no key types or when the identifier carries a different
	 * number of values than the key has columns.
	 */
	@Override
	public void forEachMatchingKeyValue(OlapEntityIdentifierKeyPart key, CdVisitor<OlapMember> visitor) {
		OlapBuilderInputType[] types = getKeyType();
		if (types == null || types.length != key.getValueCount()) {
			return;
		}
		Object keyValue = asKeyValue(key, types);
		if (keyValue != null) {
			forEachMatchingKeyValue(null, keyValue, visitor);
		}
	}

	/**
	 * A single-value key part is converted with the first key type; any other key part is treated
	 * as multi-valued and converted column by column.
	 */
	protected @Nullable Object asKeyValue(OlapEntityIdentifierKeyPart key, OlapBuilderInputType[] types) {
		Object keyValue;
		if (key instanceof OlapEntityIdentifierSingleValueKeyPart singleKey) {
			keyValue = singleKey.getJavaNativeValue(types[0]);
		} else {
			OlapEntityIdentifierMultiValueKeyPart singleKey = (OlapEntityIdentifierMultiValueKeyPart) key;
			keyValue = singleKey.getJavaNativeValues(types);
		}
		return keyValue;
	}

	/**
	 * Returns false when either argument is null; otherwise the key value is first normalised
	 * through getKeyValueForCompare before the member compares it.
	 */
	boolean sameKey(@Nullable OlapMember member, @Nullable Comparable memberKeyValue) {
		if (member == null || memberKeyValue == null) {
			return false;
		}
		Object keyForCompare = getKeyValueForCompare(memberKeyValue);
		return member.equalsWithKeyForCompare(keyForCompare);
	}

	protected abstract OlapMember lookupMemberByKey4Check(@Nullable OlapMember lookupParent, Comparable lookupCdKey, String lookupName);

	/**
	 * Each member gets its own bitmap with one bit set, at its hierarchy-wide index. Because the
	 * bitmap is appended, its position in the bitmaps list matches the member's data handler
	 * index.
	 */
	private void setupBitmapForMember(int uniqueHierarchyMemberIndex) {
		OlapBitmap bitmap = OlapBitmapFactory.createBitmap();
		bitmap.setBit(uniqueHierarchyMemberIndex);

		bitmaps.add(bitmap);
	}

	/**
	 * Returns null for a level whose dimension has a single hierarchy, or before any member with a
	 * non-negative hierarchy index has been added.
	 */
	@Override
	public @Nullable OlapBitmap getMemberBitmap(int dataHandlerIdx) {
		if (bitmaps == null) return null;

		return bitmaps.get(dataHandlerIdx);
	}

	/**
	 * Returns true when the property column was never created, that is, when no lookup or add has
	 * run on this level.
	 */
	@Override
	public boolean isSamePropertyValue(int dataHandlerIdx, OlapUserDefinedMemberProperty property, Object value) {
		if (propertyColumn == null) return true;
		return propertyColumn.isSamePropertyValue(dataHandlerIdx, property, value);
	}

	protected abstract void doTrim();

	@Override
	public OlapMember getMember(int dataHandlerIdx) {
		return members.get(dataHandlerIdx);
	}

	@Override
	public final OlapDimension getDimension() {
		return dimension;
	}

	@Override
	public final OlapHierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public void forEachMember(CdAction<OlapMember> action) {
		for (OlapMember member : members) {
			action.apply(member);
		}
	}

	/**
	 * The name is upper-cased, and it only matches once onProcessAttributes has filled the
	 * function maps.
	 */
	@Override
	public boolean hasUserDefinedProperty(String propName) {
		String propertyName = propName.toUpperCase();
		return attributeFunctions.containsKey(propertyName) || propertyFunctions.containsKey(propertyName);
	}

	/**
	 * Attribute functions win over property functions when a name is in both. A data handler index
	 * of -1 gives null.
	 */
	@Override
	public @Nullable OlapScalarEntity getPropertyValue(int dataHandlerIdx, @Nullable OlapMemberFilter memberFilter, String propName) {

		if (dataHandlerIdx == -1) return null;

		String propertyName = propName.toUpperCase();

		BiFunction<OlapMember, OlapMemberFilter, OlapScalarEntity> attrFunction = attributeFunctions.get(propertyName);
		if (attrFunction != null) return attrFunction.apply(getMember(dataHandlerIdx), memberFilter);

		Function<OlapMember, OlapScalarEntity> propFunction = propertyFunctions.get(propertyName);
		if (propFunction != null) return propFunction.apply(getMember(dataHandlerIdx));

		// Before onProcessAttributes has run, values are read straight from this level's property
		// column; afterwards, names that are not registered give null.
		if (!functionsProcessed && propertyColumn != null) {
			return propertyColumn.getFallbackValue(dataHandlerIdx, propertyName);
		}
		return null;
	}

	/**
	 * The action receives the position together with the member, and returning false stops the
	 * loop.
	 */
	@Override
	public void forEachMemberEx(CdActionEx<OlapMember> action) {
		for (int i = 0; i < members.size(); i++) {
			OlapMember member = members.get(i);
			if (!action.apply(i, member)) break;
		}
	}

	@Override
	public OlapMember getParent(int dataHandlerIdx) {
		return parents.getParent(dataHandlerIdx);
	}

	/**
	 * Lazily builds a reverse index from the hierarchy-wide index to the data handler index and
	 * caches it under the fixed key 1. addIndex clears the cache, so the next call rebuilds it.
	 * For example, a member at position 0 with hierarchy index 42 is stored as 42→1, so looking up
	 * 42 returns members.get(0), while an absent index reads as 0 and gives null.
	 */
	@Override
	public OlapMember getMemberFromUniqueHierarchyIdx(int uniqueHierarchyMemberIndex) {
		// indices are stored shifted by one so that 0 means "not found"
		int dataHandlerIdx = hack.computeIfAbsent(1, i -> {
			TIntIntHashMap map = new TIntIntHashMap();
			for (int j = 0; j < members.size(); j++) {
				OlapMember member = members.get(j);
				map.put(member.getUniqueHierarchyMemberIndex(), j + 1);
			}
			map.trimToSize();
			return map;
		}).get(uniqueHierarchyMemberIndex);
		if (dataHandlerIdx > 0)
			return members.get(dataHandlerIdx - 1);
		return null;
	}

	/**
	 * Appends the member and returns its data handler index, taken from the index counter, which
	 * grows by one per call alongside members. The parent list relies on that same value.
	 */
	@Override
	public int addIndex(OlapMember member, String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues memberProperties, int uniqueHierarchyMemberIndex, @Nullable OlapMember parent) {
		// Adding a member invalidates the cached reverse index and the relation flags.
		hack.clear();
		clearNoBaseMemberLinkRelations();

		init();
		members.add(member);

		if (member.getDataHandlerIdx() != -1) {
			if (uniqueHierarchyMemberIndex >= 0) {
				// Bitmaps are kept only for dimensions with more than one hierarchy.
				if (dimension.getHierarchyCount() > 1) {
					if (bitmaps == null) {

						// The bitmap list may only be started with the first member, so that
						// bitmap positions stay equal to data handler indices.
						if (index != 0) {
							throw new RuntimeException("internal error : inconsistent first index [" + index + "] for member : " + ONames.uname4Log(member));
						}
						bitmaps = new ArrayList<>();
					}
					setupBitmapForMember(uniqueHierarchyMemberIndex);
				}
			} else {
				// Once bitmaps exist, a member without a hierarchy index would leave a gap in
				// them, so it is rejected.
				if (bitmaps != null) {
					throw new RuntimeException("internal error : inconsistency error - adding a null index for member : " + ONames.uname4Log(member));
				}
			}
		}

		if (memberProperties != null) {
			propertyColumn.add(memberProperties);
		}
		// The parent is stored under the same index that is returned, before the counter advances.
		parents.addParent(parent, index);
		return index++;
	}

	@Override
	public abstract OlapLevelStats createIncrLoadStats();

	/**
	 * With no filter, or one that does not filter this hierarchy, every member counts; a filter
	 * that rejects the level gives 0.
	 */
	@Override
	public int getXmlaCardinality(@Nullable OlapMemberFilter tupleFilter) {
		int count = 0;
		if (tupleFilter == null || tupleFilter.isNotFiltering(level.getHierarchy())) {
			count = members.size();
		} else {
			if (tupleFilter.isAccepting(level)) {
				for (int i = 0; i < members.size(); i++) {
					OlapMember member = members.get(i);
					if (tupleFilter.isAccepting(member)) count++;
				}
			}
		}
		return count;
	}

	/**
	 * Shrinks the storage once loading is over. Nothing is shrunk during an incremental load, so
	 * later appends do not reallocate.
	 */
	@Override
	public final void trimToSize(boolean incrLoad, boolean incrLoadActive) {

		if (incrLoad) return; // TODO add incrLoadActive

		members.trimToSize();
		parents.trimToSize();
		if (propertyColumn != null) propertyColumn.trimToSize();
		if (bitmaps != null) {
			bitmaps.trimToSize();
			for (OlapBitmap bitmap : bitmaps) {
				if (bitmap != null) {
					bitmap.compact();
				}
			}
		}
		// Includes the shared "not possible" marker list whenever it is stored for some hierarchy.
		noBaseAttributes.forEach((olapHierarchy, olapMembers) -> {
			olapMembers.trimToSize();
		});

		// Subclass storage is trimmed last, after the shared structures.
		doTrim();
	}

	@Override
	public boolean forEachMemberStoppable(CdActionStoppable<OlapMember> action) {
		for (OlapMember member : members) {
			if (!action.apply(member)) return false;
		}
		return true;
	}

	/**
	 * Adds the shallow list sizes to each element's own size; noBaseSize is a MutableLong because
	 * the lambda cannot assign a local variable.
	 */
	@Override
	public OlapLevelStats createStats() {
		long memberSize = CdRamUsageEstimator.shallowSizeOfEx(members);
		for (OlapMember member : members) {
			memberSize += member.sizeOf();
		}

		long parentSize = parents.sizeOf();

		long bitmapsSize = 0L;
		if (bitmaps != null) {
			bitmapsSize = CdRamUsageEstimator.shallowSizeOfEx(bitmaps);
			for (OlapBitmap bitmap : bitmaps) {
				bitmapsSize += bitmap.sizeOf();
			}
		}

		long propertiesSize = propertyColumn != null ? propertyColumn.sizeOf() : 0L;
		int memberCount = level.getMemberCount();
		String name = level.getName(OlapNameContext.DEFAULT_VALUES);

		MutableLong noBaseSize = new MutableLong(0);

		noBaseAttributes.forEach((olapHierarchy, listInts) -> {
			noBaseSize.add(listInts.sizeOf());
		});

		return new OlapLevelStats(name, memberCount, memberSize, parentSize, bitmapsSize, propertiesSize, noBaseSize.longValue(), level.isHollow());
	}

	@Override
	public void onProcessingDataCompleted(OlapBuilderContext context) {
		onProcessAttributes();
	}

	/**
	 * Recomputes the relation flags and rebuilds the name-to-function maps. functionsProcessed is
	 * set at the end, which switches getPropertyValue away from the raw column fallback.
	 */
	@Override
	public void onProcessAttributes() {

		clearNoBaseMemberLinkRelations();
		boolean lastLevel = getLevel().isLast();
		noBaseAttributes.entrySet().forEach(entry -> {
			OlapHierarchy olapHierarchy = entry.getKey();

			// A link to a hierarchy that is not an attribute hierarchy is kept only on the last
			// level; on other levels it is replaced by the marker.
			if (!olapHierarchy.isAttributeHierarchy()) {
				if (!lastLevel) {
					entry.setValue(ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL);
				}
			}

			// A flag is true only when a real link list remains for the hierarchy.
			boolean hasNoBaserelation = hasAttributeRelation(entry.getValue());
			hasOneRelationWithBase.put(olapHierarchy, hasNoBaserelation);
		});

		attributeFunctions.clear();
		propertyFunctions.clear();
		attributesByName.clear();

		OlapLevel currentLevel = getLevel();
		OlapDimension dimension = currentLevel.getDimension();

		// Only this level's own attributes that name a hierarchy of this dimension are indexed.
		getLevel().forEachAttribute(attributeName -> {
			OlapHierarchy olapHierarchy = dimension.getHierarchyByName(attributeName);
			if (olapHierarchy != null) {
				attributesByName.put(olapHierarchy.getNameX().toUpperCase(), olapHierarchy);
			}
		});

		// Walks from this level up through the previous levels, stopping at the first level whose
		// handler is not of this class.
		do {
			IOlapMemoryLevelMember dataHandler = currentLevel.getDataHandler();
			if (!(dataHandler instanceof OlapBaseMemoryLevelMember currentMemoryLevel)) {
				break;
			}

			currentLevel.forEachProperty(propertyDef -> {
				String key = propertyDef.getName().toUpperCase();
				// This level is visited first, so a name defined on a deeper level shadows the
				// same name on an ancestor level.
				if (!propertyFunctions.containsKey(key)) {
					// The lambdas capture currentMemoryLevel because currentLevel is reassigned in
					// the loop and so cannot be captured. Each call resolves the member's ancestor
					// at that level and reads the property at the ancestor's index.
					propertyFunctions.put(key, member -> {
						OlapMember memberAtLevel = member.getAncestor(currentMemoryLevel.level);
						if (memberAtLevel == null) {
							return OlapEmptyEntity.INSTANCE;
						}
						int idx = memberAtLevel.getDataHandlerIdx();
						OlapMemoryPropertiesColumn currentPropertyColumn = currentMemoryLevel.propertyColumn;
						return currentPropertyColumn == null ? OlapEmptyEntity.INSTANCE : currentPropertyColumn.getValue(idx, propertyDef);
					});
				}
			});

			currentLevel.forEachAttribute(attributeName -> {
				String key = attributeName.toUpperCase();
				// An ancestor's attributes are found only if that level's attributesByName was
				// already filled, meaning its onProcessAttributes ran before this one.
				OlapHierarchy noBaseHier = currentMemoryLevel.attributesByName.get(key);
				if (noBaseHier != null) {
					if (!attributeFunctions.containsKey(key)) {
						attributeFunctions.put(key, (member, memberFilter) -> {
							OlapMember memberAtLevel = member.getAncestor(currentMemoryLevel.level);
							if (memberAtLevel == null) {
								return OlapEmptyEntity.INSTANCE;
							}
							int idx = memberAtLevel.getDataHandlerIdx();
							return currentMemoryLevel.getAttributeValue(memberFilter, idx, noBaseHier);
						});
					}
				}
			});

			currentLevel = currentLevel.getPreviousLevel();
		} while (currentLevel != null);
		functionsProcessed = true;
	}

	/**
	 * The marker is compared by identity.
	 */
	private boolean hasAttributeRelation(CdIntArrayList list) {
		return list != null && list != ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL;
	}

	/**
	 * Links a member of this level to a last-level member of another hierarchy, storing that
	 * member's index plus one so that 0 means unlinked. It returns the stored value, 0 when
	 * skipped, or the earlier value negated on a conflict. For example, linking position 5 to
	 * index 3 stores and returns 4, repeating the same link returns 4 again, and then linking it
	 * to index 7 marks the hierarchy as not possible and returns -4.
	 */
	@Override
	public int addAttributeMember(int dataHandlerIdx, OlapMember noBaseMember) {
		if (dataHandlerIdx == -1) return 0;

		if (noBaseMember.getDimension() != getDimension())
			throw new CdShouldNotBeHereProgrammingException(noBaseMember.getDimension().getNameX() + ":" + getDimension().getNameX());

		if (!noBaseMember.getLevel().isLast()) {
			throw new CdShouldNotBeHereProgrammingException(noBaseMember.getNameX());
		}

		// The relation flags are stale after any link change, until onProcessAttributes runs
		// again.
		clearNoBaseMemberLinkRelations();

		CdIntArrayList list = noBaseAttributes.computeIfAbsent(noBaseMember.getHierarchy(), o -> new CdIntArrayList());

		// Once a hierarchy is marked as not possible, every later call for it returns 0.
		if (list == ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL) return 0;

		int dhidx = noBaseMember.getDataHandlerIdx() + 1;
		int lhidx = dataHandlerIdx >= list.size() ? 0 : list.get(dataHandlerIdx);

		if (lhidx != 0 && lhidx != dhidx) {
			noBaseAttributes.put(noBaseMember.getHierarchy(), ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL);
			return -lhidx;
		}
		list.set(dataHandlerIdx, dhidx);
		return dhidx;
	}

	/**
	 * Resolves the stored link. A hierarchy with no list on this level is looked up through the
	 * ancestor at the previous level.
	 */
	@Override
	public @Nullable OlapMember getAttributeMember(int dataHandlerIdx, OlapHierarchy noBaseHierarchy) {

		if (noBaseHierarchy.getDimension() != getDimension())
			throw new CdShouldNotBeHereProgrammingException(noBaseHierarchy.getDimension() + ":" + getDimension());

		TIntArrayList list = noBaseAttributes.get(noBaseHierarchy);
		if (list == null) return getParentAttributeMember(dataHandlerIdx, noBaseHierarchy);
		if (list == ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL) return null;
		int dhidx = dataHandlerIdx >= list.size() ? 0 : list.get(dataHandlerIdx);
		if (dhidx == 0) return null;
		// Subtracts one to undo the shift applied in addAttributeMember.
		return noBaseHierarchy.getLastLevel().getDataHandler().getMember(dhidx - 1);
	}

	/**
	 * Reads the map that onProcessAttributes fills, so it returns null before that method has run.
	 */
	@Override
	public OlapHierarchy getAttributeHierarchy(String propName) {
		String propertyName = propName.toUpperCase();
		return attributesByName.get(propertyName);
	}

	/**
	 * Recurses up one level at a time and stops at the first level or just below an All level.
	 */
	private @Nullable OlapMember getParentAttributeMember(int dataHandlerIdx, OlapHierarchy noBaseHierarchy) {
		OlapLevel previousLevel = getLevel().getPreviousLevel();
		if (previousLevel != null && !previousLevel.isAll()) {
			OlapMember ancestor = getMember(dataHandlerIdx).getAncestor(previousLevel);
			if (ancestor == null) return null;

			return previousLevel.getDataHandler().getAttributeMember(ancestor.getDataHandlerIdx(), noBaseHierarchy);
		}
		return null;
	}

	/**
	 * A missing linked member, a linked member without a key, or one that the filter rejects gives
	 * the empty entity rather than null.
	 */
	private @Nullable OlapScalarEntity getAttributeValue(OlapMemberFilter memberFilter, int dataHandlerIdx, OlapHierarchy attributeHierarchy) {
		OlapMember noBaseMember = getAttributeMember(dataHandlerIdx, attributeHierarchy);

		if (noBaseMember == null) return OlapEmptyEntity.INSTANCE;

		OlapMemberKey key = noBaseMember.getKey();

		if (key == null) return OlapEmptyEntity.INSTANCE;

		if (memberFilter != null && !memberFilter.isAccepting(noBaseMember)) return OlapEmptyEntity.INSTANCE;

		return key.asScalarEntity();
	}

	/**
	 * Comparing with Boolean.TRUE also treats a missing entry as false, as happens after the flags
	 * are cleared.
	 */
	@Override
	public boolean hasOneRelationWithBase(OlapHierarchy noBaseHierarchy) {
		return hasOneRelationWithBase.get(noBaseHierarchy) == Boolean.TRUE;
	}

	private void clearNoBaseMemberLinkRelations() {
		hasOneRelationWithBase.clear();
	}

	/**
	 * Unwraps a composite key to its underlying array and returns any other key unchanged.
	 */
	Object toObjectKey(Object memberKeyValue) {
		return memberKeyValue instanceof CdComparableArray ? ((CdComparableArray) memberKeyValue).getArray() : memberKeyValue;
	}

	/**
	 * Maps each data handler index to a parent member. Indices are passed in order as members are
	 * added.
	 */
	private interface ParentList {
		OlapMember getParent(int dataHandlerIdx);

		void addParent(@Nullable OlapMember parent, int dataHandlerIdx);

		/**
		 * Depth 0 has no parents. Depth 1 under an All level shares one parent, so only a compact
		 * record is kept, and every other level stores an index into the previous level.
		 */
		static ParentList build(OlapLevel level) {
			if (level.getDepth() == 0) {
				return new FirstLevelParentList();
			}
			if (level.getDepth() == 1 && level.getHierarchy().getLevelAtDepth(0).isAll()) {
				return new PreviousIsAllParentList();
			}
			return new OtherParentList(level);
		}

		void trimToSize();

		long sizeOf();
	}

	private static class FirstLevelParentList implements ParentList {
		FirstLevelParentList() {
		}

		@Override
		public OlapMember getParent(int dataHandlerIdx) {
			return null;
		}

		@Override
		public void addParent(OlapMember parent, int dataHandlerIdx) {
			// A member of the first level must have no parent.
			if (parent != null) throw new CdShouldNotBeHereProgrammingException();
		}

		@Override
		public void trimToSize() {
		}

		@Override
		public long sizeOf() {
			return CdRamUsageEstimator.shallowSizeOf(this);
		}
	}

	private static class PreviousIsAllParentList implements ParentList {
		private OlapMember allMember;
		private RoaringBitmap nullMembers;

		public PreviousIsAllParentList() {
		}

		@Override
		public OlapMember getParent(int dataHandlerIdx) {
			// Every member has the same All parent, except those recorded with a null parent.
			if (nullMembers != null && nullMembers.contains(dataHandlerIdx)) return null;
			return allMember;
		}

		@Override
		public void addParent(@Nullable OlapMember parent, int dataHandlerIdx) {
			if (parent == null) {
				if (nullMembers == null) nullMembers = new RoaringBitmap();
				nullMembers.add(dataHandlerIdx);
				return;
			}
			// Only an All member may be a parent here; the last one given is kept.
			if (!parent.isAll()) throw new CdShouldNotBeHereProgrammingException();
			allMember = parent;
		}

		@Override
		public void trimToSize() {
			if (nullMembers != null) nullMembers.trim();
		}

		@Override
		public long sizeOf() {
			return CdRamUsageEstimator.shallowSizeOf(this) + (nullMembers == null ? 0L : nullMembers.getLongSizeInBytes());
		}
	}

	/**
	 * Stores the parent's position in the previous level for each member, with negative markers
	 * for null and ragged parents.
	 */
	private static class OtherParentList implements ParentList {
		private final OlapLevel level;
		private final CdIntArrayList parentIdx = new CdIntArrayList();
		/**
		 * Keyed by the child's position, which is parentIdx.size() at the time of adding; this
		 * equals the index that addIndex passes in.
		 */
		private CdIntObjectHashMap<OlapMember> ragged = new CdIntObjectHashMap<>();

		public OtherParentList(OlapLevel level) {
			this.level = level;
		}

		@Override
		public OlapMember getParent(int dataHandlerIdx) {
			int parentHandlerIdx = parentIdx.get(dataHandlerIdx);
			// Negative values are markers; real positions are never negative.
			if (parentHandlerIdx < 0) {
				if (parentHandlerIdx == OtherParentListType.NULL_MEMBER.value) return null;
				if (parentHandlerIdx == OtherParentListType.RAGGED_MEMBER.value) return ragged.get(dataHandlerIdx);
			}
			return level.getPreviousLevel().getDataHandler().getMember(parentHandlerIdx);
		}

		@Override
		public void addParent(@Nullable OlapMember parent, int dataHandlerIdx) {

			if (parent == null) {
				parentIdx.add(OtherParentListType.NULL_MEMBER.value);
				return;
			}

			int parentDataHandlerIdx = parent.getDataHandlerIdx();
			// A parent with no data handler index, or one that is not on the immediately previous
			// level, cannot be stored as a position, so the member itself is kept in the map.
			if (parentDataHandlerIdx == -1 || parent.getLevel() != level.getPreviousLevel()) {
				ragged.put(parentIdx.size(), parent);
				parentIdx.add(OtherParentListType.RAGGED_MEMBER.value);
				return;
			}

			parentIdx.add(parentDataHandlerIdx);
		}

		@Override
		public void trimToSize() {
			parentIdx.trimToSize();
			ragged.trimToSize();
		}

		@Override
		public long sizeOf() {
			return CdRamUsageEstimator.shallowSizeOf(this) + ragged.sizeOf() + parentIdx.sizeOf();
		}
	}

	/**
	 * Marker values are kept negative so they cannot collide with a position. -1 is not a marker,
	 * because parents with index -1 go to the ragged map.
	 */
	private enum OtherParentListType {
		NULL_MEMBER(-2),
		RAGGED_MEMBER(-3);

		public final int value;

		OtherParentListType(int value) {
			this.value = value;
		}
	}

	/**
	 * Shared marker meaning that a hierarchy cannot be linked from this level; it is always
	 * compared by identity.
	 */
	private static final CdIntArrayList ATTRIBUTES_NOT_POSSIBLE_ON_LEVEL = new CdIntArrayList(0);
	protected final OlapDimension dimension;
	protected final OlapHierarchy hierarchy;
	protected final OlapLevel level;
	/**
	 * A member's position in this list is its data handler index.
	 */
	protected final ArrayList<OlapMember> members;
	protected final ParentList parents;
	/**
	 * Both function maps are keyed by upper-case name and are filled only by onProcessAttributes.
	 */
	private final Map<String, BiFunction<OlapMember, OlapMemberFilter, OlapScalarEntity>> attributeFunctions = new HashMap<>();
	private final Map<String, Function<OlapMember, OlapScalarEntity>> propertyFunctions = new HashMap<>();
	private final Map<OlapHierarchy, Boolean> hasOneRelationWithBase = new HashMap<>();
	private final Map<String, OlapHierarchy> attributesByName = new HashMap<>();
	/**
	 * For each attribute hierarchy, the list is indexed by this level's data handler index and
	 * holds the linked member's index plus one.
	 */
	private final Map<OlapHierarchy, CdIntArrayList> noBaseAttributes = new HashMap<>();
	/**
	 * Holds at most one reverse index, under key 1; computeIfAbsent builds it at most once until
	 * addIndex clears it.
	 */
	private final Map<Integer, TIntIntHashMap> hack = new ConcurrentHashMap<>();
	/**
	 * Null until init runs.
	 */
	protected OlapMemoryPropertiesColumn propertyColumn;
	/**
	 * Null unless the dimension has several hierarchies and the first member carried a hierarchy
	 * index.
	 */
	protected ArrayList<OlapBitmap> bitmaps;
	/**
	 * The next data handler index to hand out.
	 */
	private int index;
	/**
	 * Set by onProcessAttributes; it ends the raw column fallback in getPropertyValue.
	 */
	private boolean functionsProcessed = false;
}
