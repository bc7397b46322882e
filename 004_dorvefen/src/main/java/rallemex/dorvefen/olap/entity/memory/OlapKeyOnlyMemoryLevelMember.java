/*
 * Stores one level's members by a single typed key value. Each added member appends its key, or
 * null, to a fact column at its level index, and each value key is also indexed in a hash map.
 * Members added with the no-value key are kept in two parallel name and index lists instead, and
 * name, key and lookup methods check those lists first. Name lookups convert the text into the key
 * type and search the map, so text that fails to convert finds nothing. The map hashes and
 * compares its stored rows by reading their keys back from the key column, upper-casing string
 * keys when the level ignores case.
 */
package rallemex.dorvefen.olap.entity.memory;

import rallemex.common.collection.CdObject2IntHollowMap;
import rallemex.common.collection.CdVisitor;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.member.OlapNoValueMemberKey;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapFactMemberKeyColumnId;
import rallemex.dorvefen.olap.schema.stats.OlapLevelStats;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Level member for key (name) + member key type based data
 */
public class OlapKeyOnlyMemoryLevelMember extends OlapBaseMemoryLevelMember {
	private final OlapBuilderInputType  keyType;
	/**
	 * Holds level indexes of value-keyed members; its hashing and equality read keyColumn at the
	 * stored row, so that row must already be written before the index is put.
	 */
	private final MapForKey             keyMap;
	/**
	 * One row per added member in add order, so row i holds the key of level index i, or null when
	 * the member has no value key.
	 */
	private final IOlapFactColumn       keyColumn;
	//
	private ArrayList<Integer> noKeyIdx = new ArrayList<>();
	/**
	 * Parallel to noKeyIdx: the same position pairs a no-key member's name with its level index,
	 * and every lookup scans both lists linearly.
	 */
	private ArrayList<String>  noKeyNames = new ArrayList<>();

	/**
	 * Constructor
	 *
	 * @param level         - level
	 * @param keyType - type of key
	 */
	public OlapKeyOnlyMemoryLevelMember(
			final OlapLevel level,
			final OlapBuilderInputType keyType
	) {
		super(level);
		this.keyType = keyType;
		// keyType must be assigned before this line because the MapForKey constructor reads it to
		// set isStringType.
		this.keyMap = new MapForKey();


		this.keyColumn = keyType
				.createScalarEntityFactColumn(
						this.dimension
								.getListFactory(),
						new OlapFactMemberKeyColumnId(level, 0)
				);
	}

	@Override
	public boolean isStringKeyUpperCase() {
		// True only for string keys under an ignore-case strategy; transformKey upper-cases keys
		// exactly when this holds.
		return keyMap.isStringType && level.membersUpperLowerCaseStrategy().ignoreCase();
	}

	private void addNoKeyMember(String name, int idx) {
		noKeyIdx.add(idx);
		noKeyNames.add(name);
	}

	private @Nullable String getNoKeyName(int dataHandlerIdx) {
		// A result of null means the member at this index is not a no-key member, which callers
		// use to fall through to the key column.
		int idx = noKeyIdx.indexOf(dataHandlerIdx);
		if (idx == -1) {
			return null;
		}

		return noKeyNames.get(idx);
	}

	private int getNoKeyIdx(String name) {
		for (int i = 0; i < noKeyNames.size(); i++) {
			String noKeyName = noKeyNames.get(i);
			// Matches ignore case whatever the level's case strategy is, and the first matching
			// entry wins.
			if (noKeyName.equalsIgnoreCase(name)) {
				return noKeyIdx.get(i);
			}
		}

		return -1;
	}

	@Override
	protected boolean checkNameUnique(boolean nameUniqueInLevel) {
		return false;
	}

	/**
	 * Transforms string into key value
	 *
	 * @param lookupChildName - string to transform
	 * @return transformed key value
	 */
	private @Nullable Comparable transformKeyInString(String lookupChildName) {
		try {
			// Any conversion failure yields null, and getMember returns null for a null key, so
			// text that cannot be parsed as the key type finds no member.
			return keyType.getTypeConverter().toJavaNativeValue("Transformer", lookupChildName);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Transforms key value of member in level (dataHandler index) into string
	 *
	 * @param dataHandlerIdx - index of member in level (dataHandler index)
	 * @return transformed key value into string
	 */
	private @Nullable String transformToString(int dataHandlerIdx) {
		Comparable value = keyColumn.getValueAsObject(dataHandlerIdx);
		// A keyed member's name is its key's toString, so a numeric key 42 gives the name "42"; a
		// null row gives a null name.
		return value == null ? null : value.toString();
	}

	@Override
	protected void doInit() {
	}


	@Override
	protected void doTrim() {
		if (keyColumn != null) {
			keyColumn.trimToSize();
		}
		if (keyMap != null) {
			keyMap.trim();
		}
	}

	@Override
	public int addIndex(
			final OlapMember member,
			final String name,
			@Nullable final OlapMemberKey key,
			@Nullable final OlapMemberPropertiesValues memberProperties,
			final int uniqueHierarchyMemberIndex,
			@Nullable final OlapMember parent
	) {
		int idx = super.addIndex(
				member,
				name,
				key,
				memberProperties,
				uniqueHierarchyMemberIndex,
				parent
		);
		// Compared by identity with the shared singleton, so only that exact instance marks a
		// no-key member.
		if (key == OlapNoValueMemberKey.INSTANCE) {
			addNoKeyMember(name, idx);
		}

		// Only value keys are indexed; any other key appends a null row so later rows stay
		// aligned with their level indexes.
		if (key != null && key.isValueKey()) {
			Comparable value = key.getValue();
			keyColumn.addNewValue(value);
			// Must follow addNewValue, because the map hashes and compares this entry by reading
			// keyColumn at idx.
			keyMap.put(value, idx);
		} else {
			keyColumn.addNewValue(null);
		}
		return idx;
	}

	@Nullable
	@Override
	public OlapMember lookupMemberByKeyValue(Object memberKeyArray) {
		return this.keyMap.getMember(memberKeyArray);
	}

	@Nullable
	@Override
	OlapMember lookupMemberByKeyValue(Comparable memberKeyCdArray) {
		return this.keyMap.getMember(memberKeyCdArray);
	}


	@Override
	protected OlapMember lookupChildByNameIgnoreCase4Check(
			final OlapMember parent,
			final String lookupChildName
	) {
		OlapMember foundMember = keyMap.getMember(
				transformKeyInString(lookupChildName)
		);
		// The key lookup itself ignores the parent, so the hit is accepted only when its parent
		// equals the given one.
		return foundMember != null && OlapMember.equal(foundMember.getParent(), parent)
				? foundMember : null;
	}

	@Override
	protected OlapMember lookupMemberByKey4Check(
			@Nullable OlapMember parentMember,
			Comparable memberKeyCdArray,
			String hintMemberName
	) {
		// The result depends only on the key value; the parent and name arguments do not affect
		// it.
		return this.keyMap.getMember(memberKeyCdArray);
	}

	@Override
	public OlapMemberKey getKey(int dataHandlerIdx) {
		// No-key members return the shared no-value key, since their column row is null.
		if (getNoKeyName(dataHandlerIdx) != null) {
			return OlapNoValueMemberKey.INSTANCE;
		}

		Comparable singleKeyValue = getSingleKeyValue(dataHandlerIdx);
		if (level.membersUpperLowerCaseStrategy().ignoreCase()) {
			// transformKey changes only string keys, so under ignore case "abc" becomes "ABC"
			// while numeric keys pass through unchanged.
			singleKeyValue = (Comparable) keyMap.transformKey(singleKeyValue);
		}
		return OlapMemberKey.create(keyType, singleKeyValue);
	}

	@Override
	public Comparable getSingleKeyValue(int dataHandlerIdx) {
		return keyColumn.getValueAsObject(dataHandlerIdx);
	}

	@Override
	public String getName(int dataHandlerIdx) {
		String noKeyName = getNoKeyName(dataHandlerIdx);
		return noKeyName != null
				? noKeyName : transformToString(dataHandlerIdx);
	}

	@Override
	public boolean nameEqualsIgnoreCase(int dataHandlerIdx, String name) {
		String noKeyName = getNoKeyName(dataHandlerIdx);
		if (noKeyName != null) {
			return noKeyName.equalsIgnoreCase(name);
		}
		return getName(dataHandlerIdx).equalsIgnoreCase(name);
	}

	@Override
	public Object getKeyValueForCompare(Object keyValue) {
		return keyValue;
	}

	@Override
	public int naturalCompareWithKeyForCompare(int dataHandlerIdx, Object keyForCompare) {
		Comparable key = getSingleKeyValue(dataHandlerIdx);
		// A null row key always yields -1; otherwise the sign is flipped, so row key 5 against 3
		// gives compareTo 1 and a result of -1.
		return key == null ? -1 : -key.compareTo(keyForCompare);
	}

	@Override
	public OlapBuilderInputType[] getKeyType() {
		// Builds a new one-element array on each call.
		return new OlapBuilderInputType[]{keyType};
	}

	@Override
	public boolean isKeyType(Class<?> clazz) {
		// Compares class objects by identity, so a subclass or a primitive's wrapper type does not
		// match.
		return this.keyType.getJavaNativeValueType() == clazz;
	}

	@Override
	@Nullable
	public OlapMember lookupMemberByNameIgnoreCase(String name) {
		// No-key names are checked first, ignoring case, before the text is converted and looked
		// up in the key map.
		int noKeyIdx = getNoKeyIdx(name);
		if (noKeyIdx != -1) {
			return members.get(noKeyIdx);
		}
		return this.keyMap == null ? null
				: this.keyMap.getMember(this.transformKeyInString(name));
	}

	@Override
	public void forEachMatchingKeyValue(
			@Nullable IOlapEvaluationExceptionContext context,
			Object memberKeyValue,
			CdVisitor<OlapMember> visitor
	) {
		// The map yields at most one index per key, so the visitor is called at most once.
		this.keyMap.visit((Comparable) memberKeyValue, visitor);
	}

	@Override
	public void forEachMatchingNameIgnoreCase(
			String name,
			CdVisitor<OlapMember> visitor
	) {
		int noKeyIdx = getNoKeyIdx(name);
		if (noKeyIdx != -1) {
			// At most one member is visited, from either the no-key list or the key map, never
			// both.
			visitor.visit(members.get(noKeyIdx));
		} else if (this.keyMap != null) {
			this.keyMap.visit(
					this.transformKeyInString(name),
					visitor
			);
		}
	}

	@Override
	public OlapLevelStats createStats() {
		OlapLevelStats stats = super.createStats();
		final long keySize = keyColumn != null ? keyColumn.sizeOf() : 0;
		final long keySortedSize = keyMap != null ? keyMap.sizeOf() : 0;
		// The name sizes are passed as zero; the key column's size and the map's size fill the two
		// key size fields.
		return stats.setNameAnKeySize(0, 0, keySize, keySortedSize);
	}

	@Override
	public OlapLevelStats createIncrLoadStats() {
		// Incremental-load stats carry only the level name, member count and hollow flag, with
		// every size set to zero.
		return new OlapLevelStats(
				level.getName(OlapNameContext.DEFAULT_VALUES),
				level.getMemberCount(),
				0, 0,
				0, 0, 0,
				level.isHollow()
		);
	}


	//<editor-fold desc="KeyMaps">
	class MapForKey
			extends CdObject2IntHollowMap<Object>
	{
		final boolean isStringType;

		MapForKey() {
			super();
			isStringType = keyType.isString();
		}


		private Object transformKey(Object key) {
			// String keys are upper-cased only when the level's case strategy ignores case, so
			// string lookups ignore case there and match exactly otherwise.
			key = isStringKeyUpperCase()
					? ((String) key).toUpperCase() : key;
			return key;
		}

		@Override
		public int put(Object key, int rowIdx) {
			key = transformKey(key);
			return super.put(key, rowIdx);
		}

		@Nullable
		public OlapMember getMember(Object key) {
			// Returning early on an empty map or a null key keeps transformKey and hashCode from
			// ever seeing null.
			if (size == 0) {
				return null;
			}
			if (key == null) {
				return null;
			}

			key = transformKey(key);
			int formerIdx = super.get(key);

			if (formerIdx == -1) {
				return null;
			}
			return OlapKeyOnlyMemoryLevelMember.this.members.get(formerIdx);
		}

		/**
		 * Re-hashes a stored row from the key column through the same transformation as put, so
		 * under ignore case "abc" and "ABC" hash alike.
		 */
		protected int hashOnKey(int rowIdx) {
			Object key = OlapKeyOnlyMemoryLevelMember.this.keyColumn
					.getValueAsObject(rowIdx);
			key = transformKey(key);
			return this.hashOnKey(key);
		}

		protected int hashOnKey(Object key) {
			return this.secondHash(key.hashCode());
		}

		/**
		 * The probe key was already transformed in getMember, and the stored row's key is
		 * transformed the same way before equals.
		 */
		protected boolean equals(Object first, int secondIdx) {
			Object key = OlapKeyOnlyMemoryLevelMember.this.keyColumn
					.getValueAsObject(secondIdx);
			key = transformKey(key);
			return first.equals(key);
		}

		public void visit(Comparable key, CdVisitor<OlapMember> visitor) {
			OlapMember member = this.getMember(key);

			if (member != null) {
				visitor.visit(member);
			}
		}

	}

}
