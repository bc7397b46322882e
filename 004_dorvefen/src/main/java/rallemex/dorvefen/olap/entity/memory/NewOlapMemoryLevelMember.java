/*
 * Keeps the names and keys of one level's members in columns and indexes both for lookup. While
 * members are added, each index starts as a hash map from upper-case name or key value to member
 * index. The first duplicate makes addIndex drop that map and rebuild it as a list of row
 * positions sorted by value; later additions keep that list sorted by binary-search insertion.
 * onProcessingDataCompleted drops any map still in use the same way, the key map only while
 * sameKeyAndStringColumn is false. Lookups then run binary searches over the sorted lists and walk
 * left and right to reach every equal entry, reading name rows as member indexes.
 */
package rallemex.dorvefen.olap.entity.memory;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdHolder;
import rallemex.common.collection.CdObject2IntHollowMap;
import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.collection.CdVisitor;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.facts.column.columns.OlapFactMemberNameColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapModifiedUtf8StringScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.stats.OlapLevelStats;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

/**
 * doInit must run before addIndex, since it creates the columns, sorted lists and maps that
 * addIndex writes to.
 */
class NewOlapMemoryLevelMember extends OlapBaseMemoryLevelMember {
    /**
     * Returned by addIndex when a member has no name, key or properties, so nothing is stored for
     * it.
     */
    private static final int DEFAULT_MISSING_VALUE = -1;
    private static final boolean CHECK = false;
    /**
     * Read from the level's unique-names flag; lets lookupMemberByKey4Check give up after a failed
     * name-hint lookup.
     */
    private final boolean nameUpperCaseUnique;
    protected IOlapStringColumnForLevel<String> nameColumn;
    protected OlapMemoryKeyColumn keyColumn;
    /**
     * Row positions ordered by name ignoring case; used once nameMap is null.
     */
    private CdPaginatedIntList nameSorted;
    /**
     * Row positions ordered by key value; used once keyMap is null.
     */
    private CdPaginatedIntList keySorted;
    private MapForUpperCaseString nameMap; // hollow hash map with name as upper case
    private MapForKey keyMap; // hollow hash map with get key as object with key as increasing int
    // starting at 0
    private int numberOfCollidingUpperCaseNames;
    /**
     * Count of added value keys equal to an earlier one; once above zero keyMap is dropped in
     * favour of keySorted.
     */
    private int numberOfCollidingKeys;
    /**
     * Set by the first addIndex call without a key and never reset; from then on no keys are
     * stored or indexed, and unmountKeymap leaves keyMap as it is.
     */
    private boolean sameKeyAndStringColumn;
    /**
     * Largest number of equal-key members seen by one scan in lookupMemberByKey4Check; it raises
     * the child count a parent needs before a scan is chosen again, and
     * lookupChildByNameIgnoreCase4Check adds it to its threshold too.
     */
    private int lookupKeyCost;
    /**
     * Largest number of equal-name members seen by one scan in lookupChildByNameIgnoreCase4Check.
     */
    private int lookupNameCost;

    /**
     * Only captures the unique-names flag; columns and maps are created later by doInit.
     */
    protected NewOlapMemoryLevelMember(OlapLevel level) {
        super(level);
        this.nameUpperCaseUnique = level.isNamesUniqueFlag();
    }

    /**
     * Creates empty columns, sorted lists and both maps; keys are typed up front only when the
     * level defines key types.
     */
    @Override
    protected void doInit() {
        final IOlapFactListFactory listFactory = dimension.getListFactory();
        nameColumn = new OlapModifiedUtf8StringScalarEntityFactColumn(listFactory,
            new OlapFactMemberNameColumnId(this.level),
            OlapBuilderInputType.STRING);
        nameSorted = new CdPaginatedIntList();
        keyColumn = new OlapMemoryKeyColumn(listFactory, this.level);
        keySorted = new CdPaginatedIntList();
        if (!this.level.getDefinedKeyTypes().isEmpty()) {
            this.keyColumn.init(this.level.getDefinedKeyTypes()
                .toArray(new OlapBuilderInputType[0]));
        }
        nameMap = new MapForUpperCaseString();
        keyMap = new MapForKey();
    }

    /**
     * Runs the base completion first, then turns any map still in use into a sorted list, so
     * lookups after loading go through binary search over nameSorted and keySorted.
     */
    @Override
    public void onProcessingDataCompleted(OlapBuilderContext context) {
        super.onProcessingDataCompleted(context);
        unmountKeymap();
        unmountNameMap();
    }

    /**
     * Stores a member's name and key, updates both indexes and returns the index from the base
     * class. Example: adding "Paris" then "PARIS" makes nameMap.put return the first index, so the
     * collision count becomes 1 and the map is replaced by a sorted list holding both rows; later
     * names are inserted into that list by binary search.
     */
    @Override
    public int addIndex(OlapMember member,
        String name,
        @Nullable OlapMemberKey key,
        @Nullable OlapMemberPropertiesValues memberProperties,
        int uniqueHierarchyMemberIndex,
        @Nullable OlapMember parent) {
        // Nothing to index: the base class is not called and no row is added.
        if (name == null && key == null && memberProperties == null) {
            return DEFAULT_MISSING_VALUE;
        }
        final int index = super.addIndex(member,
            name,
            key,
            memberProperties,
            uniqueHierarchyMemberIndex,
            parent);
        // update names and keys
        nameColumn.addNewValue(key, name);
        // The first null key flips sameKeyAndStringColumn for good; after that even non-null keys
        // are not added to keyColumn.
        if (!sameKeyAndStringColumn && (key != null)) {
            keyColumn.addValue(key);
        } else {
            sameKeyAndStringColumn = true;
        }

        // put returns the index previously stored for the same upper-case name, or -1, so any
        // other result is a duplicate; unmountNameMap then sorts every row, this one included.
        if (nameMap != null) {
            numberOfCollidingUpperCaseNames += nameMap.put(name, index) != -1 ? 1 : 0;
            if (numberOfCollidingUpperCaseNames > 0) {
                unmountNameMap();
            }
        } else {
            // A miss gives minus the insertion point minus one, decoded back into the insertion
            // point; a hit inserts the new row at the found position, beside its equal names, and
            // counts the duplicate.
            int idx = nameColumn.binarySearchIgnoreCase(nameSorted, name);
            if (idx < 0) {
                nameSorted.insert(-idx - 1, index);
            } else {
                nameSorted.insert(idx, index);
                numberOfCollidingUpperCaseNames++;
            }
        }
        // Only value keys are indexed; other non-null keys are stored in keyColumn but enter
        // neither keyMap nor keySorted.
        if (!sameKeyAndStringColumn && (key != null) && key.isValueKey()) {
            if (keyMap != null) {
                numberOfCollidingKeys += keyMap.put(key.getValue(), index) != -1 ? 1 : 0;
                if (numberOfCollidingKeys > 0) {
                    unmountKeymap();
                }
            } else {
                // Same insertion rule as for names, searching by the key's native Java value.
                int idx = keyColumn.binarySearchByKeyValues(null, keySorted, key.asJavaNativeValue());
                if (idx < 0) {
                    keySorted.insert(-idx - 1, index);
                } else {
                    keySorted.insert(idx, index);
                    numberOfCollidingKeys++;
                }
            }
        }
        return index;
    }


    /**
     * Builds nameSorted from scratch by sorting every row position by name with
     * compareToIgnoreCase; the object overload of Arrays.parallelSort is stable, so equal names
     * stay in row order. nameMap is cleared even when nameColumn is still null.
     */
    private void unmountNameMap() {
        if (nameColumn != null && nameMap != null) {
            Integer[] positions = new Integer[nameColumn.size()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = i;
            }

            Arrays.parallelSort(positions, (row1, row2) -> {
                String row1String = nameColumn.getValueAsObject(row1);
                String row2String = nameColumn.getValueAsObject(row2);
                return row1String.compareToIgnoreCase(row2String);
            });
            nameSorted = new CdPaginatedIntList(positions);
        }
        this.nameMap = null;
    }

    /**
     * Keeps keyMap while sameKeyAndStringColumn is set; otherwise takes keyColumn's own sorted
     * positions as keySorted and clears the map.
     */
    private void unmountKeymap() {
        if (this.sameKeyAndStringColumn) {
            return;
        }
        if (keyColumn != null && keyMap != null) {
            Integer[] positions = keyColumn.sort(true);
            keySorted = new CdPaginatedIntList(positions);
        }
        this.keyMap = null;
    }

    /**
     * Rebuilds a key order by inserting every row one at a time, as addIndex does, into a fresh
     * column so keyColumn is untouched, then compares it with the given positions and throws
     * CdShouldNotBeHereProgrammingException where they disagree on a value.
     */
    private void checkKeyMap(Integer[] positions) {
        CdPaginatedIntList keySorted = new CdPaginatedIntList();
        var listFactory = this.dimension
            .getListFactory();
        OlapMemoryKeyColumn newKeyColumn = new OlapMemoryKeyColumn(listFactory, level);

        for (int i = 0; i < keyColumn.size(); i++) {
            OlapMemberKey key = keyColumn.getValue(i);
            newKeyColumn.addValue(key);
            int idx = newKeyColumn.binarySearchByKeyValues(null, keySorted, key.asJavaNativeValue());
            if (idx < 0) {
                keySorted.insert(-idx - 1, i);
            } else {
                keySorted.insert(idx, i);
            }
        }

        for (int i = 0; i < keyColumn.size(); i++) {
            int colPos = keySorted.get(i);
            Integer pos = positions[i];
            // Equal keys may sit in a different order in the two lists, so only differing values,
            // arrays compared element by element, count as a mismatch.
            if (colPos != pos) {
                Object keyValue1 = keyColumn.getKeyValue(colPos);
                Object keyValue2 = keyColumn.getKeyValue(pos);
                if (keyValue1 instanceof Comparable[]) {
                    if (!Arrays.equals((Comparable[]) keyValue1, (Comparable[]) keyValue2)) {
                        throw new CdShouldNotBeHereProgrammingException();
                    }
                } else if (!keyValue1.equals(keyValue2)) {
                    throw new CdShouldNotBeHereProgrammingException();
                }
            }
        }
    }

    /**
     * Same check for names: rebuilds the case-insensitive order by one-at-a-time insertion into a
     * fresh column and throws CdShouldNotBeHereProgrammingException where the given order holds a
     * name that differs ignoring case.
     */
    private void checkStrings(Integer[] positions) {
        CdPaginatedIntList nameSorted = new CdPaginatedIntList();
        var listFactory = this.dimension
            .getListFactory();
        var newNameColumn =
            new OlapModifiedUtf8StringScalarEntityFactColumn(listFactory,
                new OlapFactMemberNameColumnId(this.level),
                OlapBuilderInputType.STRING);

        for (int i = 0; i < nameColumn.size(); i++) {
            String name = nameColumn.getValueAsObject(i);
            newNameColumn.addNewValue(name);
            int idx = newNameColumn.binarySearchIgnoreCase(nameSorted, name);
            if (idx < 0) {
                nameSorted.insert(-idx - 1, i);
            } else {
                nameSorted.insert(idx, i);
            }
        }

        for (int i = 0; i < keyColumn.size(); i++) {
            int colPos = nameSorted.get(i);
            Integer pos = positions[i];
            if (colPos != pos) {
                boolean namesEqualIgnoreCase = nameColumn.getValueAsObject(colPos)
                    .equalsIgnoreCase(nameColumn.getValueAsObject(pos));
                if (!namesEqualIgnoreCase) {
                    throw new CdShouldNotBeHereProgrammingException();
                }
            }
        }
    }

    @Override
    public String getName(int dataHandlerIdx) {
        return nameColumn.getValueAsObject(dataHandlerIdx);
    }

    @Override
    public OlapMemberKey getKey(int dataHandlerIdx) {
        return keyColumn.getValue(dataHandlerIdx);
    }

    @Override
    public int naturalCompareWithKeyForCompare(int dataHandlerIdx, Object keyForCompare) {
        return keyColumn.naturalCompareWithKeyForCompare(dataHandlerIdx, keyForCompare);
    }

    @Override
    public boolean nameEqualsIgnoreCase(int dataHandlerIdx, String name) {
        return nameColumn.equalsIgnoreCase(dataHandlerIdx, name);
    }

    /**
     * Returns null while keyColumn is null, that is before doInit.
     */
    @Nullable
    @Override
    public Object getKeyValueForCompare(Object keyValue) {
        return keyColumn == null ? null : keyColumn.transformKeyValueForCompare(keyValue);
    }

    public OlapBuilderInputType getKeyType(int dataHandlerIdx) {
        return keyColumn.getKeyType(dataHandlerIdx);
    }

    @Override
    public Comparable getSingleKeyValue(int dataHandlerIdx) {
        return keyColumn.getKeySingleValue(dataHandlerIdx);
    }

    /**
     * Null while keyColumn has not been created.
     */
    @Nullable
    @Override
    public OlapBuilderInputType[] getKeyType() {
        return keyColumn == null ? null : keyColumn.getTypes();
    }

    /**
     * Uses nameMap while it exists; otherwise one binary search over nameSorted, returning
     * whichever equal name the search lands on, or null when nameColumn is missing or nothing
     * matches.
     */
    @Nullable
    @Override
    public OlapMember lookupMemberByNameIgnoreCase(String name) {
        if (nameMap != null) {
            return nameMap.getMember(name);
        }
        int pos = nameColumn == null
            ? -1
            : nameColumn.binarySearchIgnoreCase(nameSorted, name);
        return pos < 0 ? null : members.get(nameSorted.get(pos));
    }

    /**
     * Visits every member whose name equals the given one ignoring case; the visitor returns true
     * to keep going. With nameMap there is at most one match, since the map only exists while no
     * names collide.
     */
    @Override
    public void forEachMatchingNameIgnoreCase(String name, CdVisitor<OlapMember> visitor) {
        if (nameMap != null) {
            int idx = nameMap.get(name);
            if (idx == -1) {
                return;
            }
            visitor.visit(members.get(idx));
        } else if (nameColumn != null && nameColumn.size() != 0) {
            int pos = nameColumn.binarySearchIgnoreCase(nameSorted, name);
            // The binary search may land anywhere inside a run of equal names, so the hit is
            // visited first, then the run is walked left and right until a name differs or the
            // visitor stops.
            if (pos >= 0) {
                if (visitor.visit(members.get(nameSorted.get(pos)))) {
                    for (int down = pos; --down >= 0; ) {
                        int keyIdx = nameSorted.get(down);
                        if (!OlapCaseInsensitiveName.equals(name, nameColumn.getValueAsObject(keyIdx))) {
                            break;
                        }
                        OlapMember olapMember = members.get(keyIdx);
                        if (!visitor.visit(olapMember)) {
                            return;
                        }
                    }
                    // Walk right; a false from the visitor ends it, just as the left walk returns.
                    for (int up = pos; ; ) {
                        up++;
                        if (up > nameSorted.size() - 1) {
                            break;
                        }
                        int keyIdx = nameSorted.get(up);
                        if (!OlapCaseInsensitiveName.equals(name, nameColumn.getValueAsObject(keyIdx))) {
                            break;
                        }
                        OlapMember olapMember = members.get(keyIdx);
                        if (!visitor.visit(olapMember)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Array keys are wrapped by toComparableKey before the keyMap lookup so they hash and compare
     * like the map's stored keys; the sorted path searches with the raw value.
     */
    @Nullable
    @Override
    public OlapMember lookupMemberByKeyValue(Object memberKeyArray) {
        if (keyMap != null) {
            return keyMap.getMember(toComparableKey(memberKeyArray));
        }
        if (keyColumn == null || keyColumn.size() == 0) {
            return null;
        }
        int pos = keyColumn.binarySearchByKeyValues(null, keySorted, memberKeyArray);
        if (pos < 0) {
            return null;
        }
        int keySortedIndex = keySorted.get(pos);
        return this.members.get(keySortedIndex);
    }

    /**
     * Counterpart taking the comparable form: used as is for keyMap, turned back by toObjectKey
     * for the binary search over keySorted.
     */
    @Nullable
    @Override
    public OlapMember lookupMemberByKeyValue(Comparable memberKeyCdArray) {
        if (keyMap != null) {
            return keyMap.getMember(memberKeyCdArray);
        }
        if (keyColumn == null || keyColumn.size() == 0) {
            return null;
        }
        Object memberOldKey = toObjectKey(memberKeyCdArray);
        int pos = keyColumn.binarySearchByKeyValues(null, keySorted, memberOldKey);
        if (pos < 0) {
            return null;
        }
        int keySortedIndex = keySorted.get(pos);
        return this.members.get(keySortedIndex);
    }


    /**
     * Finds the member with this key under parentMember, cheapest source first: keyMap, then the
     * name hint through nameMap, a global key lookup when there is no parent, and otherwise either
     * a scan of all equal keys or the parent's own child lookup.
     */
    @Nullable
    @Override
    public OlapMember lookupMemberByKey4Check(OlapMember parentMember,
        Comparable memberKeyCdArray,
        String hintMemberName) {
        if (keyMap != null) {
            return keyMap.getMember(memberKeyCdArray);
        }
        // With names unique at the level, a failed hint ends the lookup with null and no key
        // search follows.
        if (this.nameMap != null) {
            OlapMember f = nameMap.getMember(hintMemberName);
            if (f != null && OlapMember.equal(parentMember, f.getParent()) && sameKey(f, memberKeyCdArray)) {
                return f;
            } else if (this.nameUpperCaseUnique) {
                return null;
            }
        }
        if (parentMember == null) {
            return lookupMemberByKeyValue(memberKeyCdArray);
        }
        int childrenCount = parentMember.getChildrenCount();
        if (childrenCount == 0) {
            return null;
        }
        // A child level directly below the parent and ordered by key always goes to
        // parentMember.lookupChildByKeyValue, whatever the child count.
        boolean binarySearchOnParent = parentMember.getLevel().getNextLevel() == this.level
            && this.level.getOrderBy() == OlapMemberOrderByType.BY_KEY;
        Object keyValue = toObjectKey(memberKeyCdArray);
        // A global scan needs many children: with 1000 members the binary search cost is 9, so
        // with lookupKeyCost 3 a parent needs more than 16 and more than 12 children, say 20.
        if (!binarySearchOnParent
            && childrenCount > 16
            && (childrenCount > getBinarySearchCost() + this.lookupKeyCost)) {
            MutableInt countEquals = new MutableInt();
            CdHolder<OlapMember> holder = new CdHolder<>();
            CdHolder<OlapMember> matchingKey = new CdHolder<>();
            // Stops at the first equal key under parentMember; otherwise remembers the last equal
            // key seen, returned as a fallback when no parent matches.
            this.forEachMatchingKeyValue(null, keyValue, olapMember -> {
                countEquals.increment();
                if (OlapMember.equal(olapMember.getParent(), parentMember)) {
                    holder.item = olapMember;
                    return false;
                }
                matchingKey.item = olapMember;
                return true;
            });
            // Keeps the widest run of equal keys, so later lookups weigh a scan as dearer.
            this.lookupKeyCost = Math.max(this.lookupKeyCost, countEquals.intValue());
            return holder.item == null ? matchingKey.item : holder.item;
        }
        return parentMember.lookupChildByKeyValue(level, keyValue);
    }


    /**
     * Name counterpart: nameMap holds one candidate per name, so a different parent means no
     * match. Otherwise it scans all equal names when the parent has many children, using the same
     * threshold as the key lookup, or asks the parent; unlike the key lookup, no fallback member
     * is returned.
     */
    @Override
    protected OlapMember lookupChildByNameIgnoreCase4Check(OlapMember parent, String lookupChildName) {
        if (this.nameMap != null) {
            OlapMember f = nameMap.getMember(lookupChildName);
            return f != null && OlapMember.equal(f.getParent(), parent) ? f : null;
        }
        int childrenCount = parent.getChildrenCount();
        if (childrenCount == 0) {
            return null;
        }
        if (childrenCount > 16 && childrenCount > getBinarySearchCost() + this.lookupKeyCost) {

            MutableInt countEquals = new MutableInt();
            CdHolder<OlapMember> holder = new CdHolder<>();
            this.forEachMatchingNameIgnoreCase(lookupChildName, olapMember -> {
                countEquals.increment();
                if (OlapMember.equal(olapMember.getParent(), parent)) {
                    holder.item = olapMember;
                    return false;
                }
                return true;
            });
            // Records the widest run of equal names in lookupNameCost.
            this.lookupNameCost = Math.max(this.lookupNameCost, countEquals.intValue());
            return holder.item;
        }
        return parent.lookupChildByNameIgnoreCase(lookupChildName);
    }

    /**
     * With keyMap at most one member is visited, found through the wrapped comparable key; context
     * is only passed on to the binary search.
     */
    @Override
    public void forEachMatchingKeyValue(@Nullable IOlapEvaluationExceptionContext context,
        Object memberKeyValue,
        CdVisitor<OlapMember> visitor) {
        if (keyMap != null) {
            int idx = keyMap.getInt(toComparableKey(memberKeyValue));
            OlapMember member = idx == -1 ? null : members.get(idx);
            if (member != null) {
                visitor.visit(member);
            }
            return;
        }
        if (keyColumn == null || keyColumn.size() == 0) {
            return;
        }
        // Same walk as for names: visit the hit, then the equal keys to its left and right,
        // comparing the raw key values by content, arrays included.
        int pos = keyColumn.binarySearchByKeyValues(context, keySorted, memberKeyValue);
        if (pos >= 0) {
            if (visitor.visit(members.get(keySorted.get(pos)))) {
                // on parcourt vers la gauche puis vers la droite
                for (int down = pos; --down >= 0; ) {
                    int idx = keySorted.get(down);
                    Object lookupKeyValue = this.keyColumn.getKeyValue(idx);
                    if (!Objects.deepEquals(memberKeyValue, lookupKeyValue)) {
                        break;
                    }
                    OlapMember olapMember = members.get(idx);
                    if (!visitor.visit(olapMember)) {
                        return;
                    }
                }
                for (int up = pos; ; ) {
                    up++;
                    if (up > keySorted.size() - 1) {
                        break;
                    }
                    int idx = keySorted.get(up);
                    Object lookupKeyValue = this.keyColumn.getKeyValue(idx);
                    if (!Objects.deepEquals(memberKeyValue, lookupKeyValue)) {
                        break;
                    }
                    OlapMember olapMember = members.get(idx);
                    if (!visitor.visit(olapMember)) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean isKeyType(Class<?> clazz) {
        return this.keyColumn.isType(clazz);
    }

    /**
     * Wraps an array key in CdComparableArray; the array's runtime type must be assignable to
     * Comparable[] or the cast throws ClassCastException. Non-arrays are only cast.
     */
    protected Comparable toComparableKey(Object memberKeyValue) {
        return memberKeyValue.getClass().isArray() ? new CdComparableArray((Comparable[]) memberKeyValue) : (Comparable) memberKeyValue;
    }

    /**
     * Shrinks each column and sorted list that exists to its current size.
     */
    @Override
    protected void doTrim() {
        if (nameColumn != null) {
            nameColumn.trimToSize();
        }
        if (keyColumn != null) {
            keyColumn.trimToSize();
        }
        if (keySorted != null) {
            keySorted.trimToSize();
        }
        if (nameSorted != null) {
            nameSorted.trimToSize();
        }
    }

    /**
     * Floor of log2 of the member count, 0 for none: 1000 members give 31 - 22 = 9, the step count
     * the lookup heuristics compare child counts against.
     */
    public int getBinarySearchCost() {
        final int size = members.size();
        return size == 0 ? 0 : 31 - Integer.numberOfLeadingZeros(size);
    }

    /**
     * Index size counts both the sorted list and any map still alive, since either may hold the
     * index.
     */
    @Override
    public OlapLevelStats createStats() {
        final OlapLevelStats stats = super.createStats();
        long nameSize = nameColumn != null ? nameColumn.sizeOf() : 0;
        long nameSortedSize = (nameSorted != null ? nameSorted.sizeOf() : 0) + (nameMap != null ? nameMap.sizeOf() : 0);
        long keySize = keyColumn != null ? keyColumn.sizeOf() : 0;
        long keySortedSize = (keySorted != null ? keySorted.sizeOf() : 0) + (keyMap != null ? keyMap.sizeOf() : 0);
        return stats.setNameAnKeySize(nameSize, nameSortedSize, keySize, keySortedSize);
    }

    /**
     * Incremental-load stats carry the level name, member count and hollow flag, with all five
     * size figures zero.
     */
    @Override
    public OlapLevelStats createIncrLoadStats() {
        return new OlapLevelStats(
            level.getName(OlapNameContext.DEFAULT_VALUES),
            level.getMemberCount(),
            0,
            0,
            0,
            0,
            0,
            level.isHollow());

    }

    @Override
    public String toString() {
        return this.level.getNameX();
    }

    /**
     * Hash map from key value to member index that stores only ints: a stored index is turned back
     * into its key through keyColumn.getComparableKey for both hashing and equality, so probe keys
     * must be in that comparable form and both hashOnKey overloads must agree.
     */
    class MapForKey extends CdObject2IntHollowMap<Object> {

        @Override
        public int put(Object k, int v) {
            return super.put(k, v);
        }

        /**
         * Null on an empty map or on a miss, where get returns -1.
         */
        @Nullable
        public OlapMember getMember(Object key) {
            if (size == 0) {
                return null;
            }
            int formerIdx = get(key);
            if (formerIdx == -1) {
                return null;
            }
            return members.get(formerIdx);

        }

        protected int hashOnKey(int key) {
            return hashOnKey(NewOlapMemoryLevelMember.this.keyColumn.getComparableKey(key));
        }

        protected int hashOnKey(Object key) {
            return secondHash(key.hashCode());
        }

        protected boolean equals(Object first, int secondIdx) {
            return first.equals(NewOlapMemoryLevelMember.this.keyColumn.getComparableKey(secondIdx));
        }

        public int getInt(Object memberKeyValue) {
            return get(memberKeyValue);
        }
    }

    /**
     * Upper-cases names on get and put and upper-cases stored names from nameColumn before
     * hashing, so a probe and a stored row that differ only in case land in the same bucket and
     * then match through equalsIgnoreCase.
     */
    public class MapForUpperCaseString extends CdObject2IntHollowMap<String> {
        MapForUpperCaseString() {
            super();
        }

        @Override
        public int get(String k) {
            return super.get(k.toUpperCase());
        }

        @Override
        public int put(String k, int v) {
            return super.put(k.toUpperCase(), v);
        }

        @Nullable
        private OlapMember getMember(String key) {
            if (size == 0) {
                return null;
            }
            int formerIdx = get(key);
            if (formerIdx == -1) {
                return null;
            }
            return members.get(formerIdx);
        }

        protected int hashOnKey(int key) {
            var valueAsObject = nameColumn.getValueAsObject(key);
            return secondHash(valueAsObject.toUpperCase().hashCode());
        }

        /**
         * Receives names already upper-cased by get or put, so it must not be called with raw
         * names.
         */
        @Override
        protected int hashOnKey(String key) {
            return secondHash(key.hashCode());
        }

        @Override
        protected boolean equals(String first, int secondIdx) {
            return nameColumn.equalsIgnoreCase(secondIdx, first);
        }

        public int getInt(String memberKeyValue) {
            return get(memberKeyValue);
        }

    }
}
