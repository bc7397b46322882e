/*
 * Records, during a dimension load, which members of other hierarchies ("no-base" members) are
 * linked to each base member, and replays those links per base member. Each no-base hierarchy gets
 * a stable integer index that selects its HierarchyMapper. Inside the mapper, links are split by
 * base level depth and no-base level depth into LevelCache objects, which store member positions
 * instead of member objects. addLink also records the link for every fact-indexing ancestor of the
 * base member, forEachNoBaseMembers reads the links back, and onDimensionLoadDone shrinks all
 * backing lists once loading ends.
 */
package rallemex.dorvefen.builder;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdIntArrayList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderBaseToNoBaseMapper {
    /**
     * Shallow size is the same for every instance, so it is measured on the first sizeOf call and
     * cached in this static field; -1 means not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1L;
    /**
     * Hierarchy indices come from this counter, which only increments, so an index is never
     * reused, even after clear.
     */
    private final AtomicInteger nextBaseToNoBaseIndex = new AtomicInteger(0);
    private final Map<OlapHierarchy, Integer> hierarchyIndices = new ConcurrentHashMap<>();
    /**
     * Indexed by hierarchy index; a slot stays null until a link for that hierarchy is added.
     */
    private final CdArrayList<HierarchyMapper> hierarchyMappers = new CdArrayList<>();

    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        // Adds the list's own footprint and then each mapper's estimate, skipping null slots.
        size += CdRamUsageEstimator.shallowSizeOfEx(hierarchyMappers);
        for (HierarchyMapper hierarchyMapper : hierarchyMappers)
            if (hierarchyMapper != null)
                size += hierarchyMapper.sizeOf();
        return size;
    }

    /**
     * This method clears all the hierarchy mappers; the hierarchy indices are kept.
     */
    public void clear() {
        hierarchyMappers.clear();
    }

    private int getHierarchyIndex(OlapHierarchy hierarchy) {
        // computeIfAbsent on a ConcurrentHashMap runs the counter at most once per hierarchy, so
        // two threads adding the first links of one hierarchy get the same index. The first three
        // hierarchies seen get 0, 1 and 2.
        return hierarchyIndices.computeIfAbsent(hierarchy, h -> nextBaseToNoBaseIndex.getAndIncrement());
    }

    public boolean addLink(OlapMember baseMember, OlapMember noBaseMember) {
        OlapHierarchy noBaseHierarchy = noBaseMember.getHierarchy();
        // Links whose no-base member sits in a hollow hierarchy are dropped, yet still reported as
        // true.
        if (noBaseHierarchy.isHollow())
            return true; // ignore

        int noBaseHierarchyIndex = getHierarchyIndex(noBaseHierarchy);
        HierarchyMapper mapper = null;
        // Locking the list makes get-or-create atomic, so concurrent callers for one hierarchy
        // share a single mapper.
        synchronized (hierarchyMappers) {
            mapper = hierarchyMappers.getExtra(noBaseHierarchyIndex, null);
            if (mapper == null) {
                mapper = new HierarchyMapper(noBaseHierarchy);
                hierarchyMappers.set(noBaseHierarchyIndex, mapper);
            }
        }

        boolean ret;
        // The per-mapper lock lets links for different hierarchies proceed in parallel, while the
        // base link and its ancestor links for one hierarchy are added together.
        synchronized (mapper) {
            ret = mapper.addLink(baseMember, noBaseMember);
            handleNoTerminalMembersLinking(baseMember, noBaseMember, mapper);
        }
        // Reflects only the base member's own link; the results for the ancestor links are
        // ignored.
        return ret;
    }

    private void handleNoTerminalMembersLinking(OlapMember baseMember, OlapMember noBaseMember, HierarchyMapper mapper) {
        // baseMember contains terminal member linking info in terms of fact indexing. but we need
        // linking info for any level in terms of fact indexing. so here we calculate no base members

        OlapMember parent = baseMember.getParent();
        // Walks up until there is no parent or the All member is reached, and the All member is
        // never linked. Ancestors on levels that are not fact-indexing are skipped, but the walk
        // continues past them.
        while (parent != null && !parent.isAll()) {
            if (parent.getLevel().isFactIndexing())
                mapper.addLink(parent, noBaseMember);
            parent = parent.getParent();
        }
    }

    public void forEachNoBaseMembers(OlapMember baseMember, CdAction<OlapMember> action) {
        List<OlapHierarchy> hierarchies = baseMember.getDimension().getHierarchies();
        for (int i = 0, size = hierarchies.size(); i < size; i++) {
            OlapHierarchy hierarchy = hierarchies.get(i);
            // Looks up the mapper at each hierarchy of the base member's dimension.
            // getHierarchyIndex assigns a fresh index to a hierarchy not seen before, and that
            // index then finds no mapper.
            int hierarchyIndex = getHierarchyIndex(hierarchy);
            HierarchyMapper mapper = hierarchyMappers.getExtra(hierarchyIndex, null);
            if (mapper != null)
                mapper.forEach(baseMember, action);
        }
    }

    public void onDimensionLoadDone() {
        // Shrinks the outer list first, then every mapper's nested lists.
        hierarchyMappers.trimToSize();
        for (int ii = 0, size = hierarchyMappers.size(); ii < size; ii++) {
            HierarchyMapper hierarchyMapper = hierarchyMappers.get(ii);
            if (hierarchyMapper != null)
                hierarchyMapper.trimToSize();
        }
    }

    private static class HierarchyMapper {
        private static long SHALLOW_SIZE_OF = -1L;
        private final OlapHierarchy noBaseHierarchy;
        /**
         * The outer index is the base level depth and the inner index is the no-base level depth.
         * For example, a base member at depth 2 linked to a no-base member at depth 3 is stored in
         * bigMap[2][3].
         */
        private final CdArrayList<CdArrayList<LevelCache>> bigMap = new CdArrayList<>();

        private HierarchyMapper(OlapHierarchy noBaseHierarchy) {
            this.noBaseHierarchy = noBaseHierarchy;
        }

        public long sizeOf() {
            long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
            size += CdRamUsageEstimator.shallowSizeOfEx(bigMap);
            for (CdArrayList<LevelCache> map : bigMap) {
                if (map != null) {
                    size += CdRamUsageEstimator.shallowSizeOfEx(map);
                    for (LevelCache cache : map)
                        if (cache != null)
                            size += cache.sizeOf();
                }
            }
            return size;
        }

        private boolean addLink(OlapMember baseMember, OlapMember noBaseMember) {
            OlapLevel noBaseLevel = noBaseMember.getLevel();
            OlapLevel baseLevel = baseMember.getLevel();

            // Nested lists are created on demand, so only depth pairs that actually occur get a
            // LevelCache.
            CdArrayList<LevelCache> map = bigMap.getExtra(baseLevel.getDepth(), null);
            if (map == null) {
                map = new CdArrayList<>();
                bigMap.set(baseLevel.getDepth(), map);
            }

            LevelCache levelCache = map.getExtra(noBaseLevel.getDepth(), null);
            if (levelCache == null) {
                levelCache = new LevelCache(baseLevel, noBaseLevel);
                map.set(noBaseLevel.getDepth(), levelCache);
            }

            return levelCache.addLink(baseMember, noBaseMember);
        }

        private void forEach(OlapMember baseMember, CdAction<OlapMember> action) {
            // Only the row for the member's own level depth is visited, and every no-base depth in
            // that row is replayed in ascending depth order.
            CdArrayList<LevelCache> map = bigMap.getExtra(baseMember.getLevel().getDepth(), null);
            if (map != null) {
                for (int i = 0, size = map.size(); i < size; i++) {
                    LevelCache levelCache = map.get(i);
                    if (levelCache != null)
                        levelCache.forEach(baseMember, action);
                }
            }
        }

        private void trimToSize() {
            bigMap.trimToSize();
            for (CdArrayList<LevelCache> map : bigMap) {
                if (map != null) {
                    map.trimToSize();
                    for (LevelCache levelCache : map) {
                        if (levelCache != null)
                            levelCache.trimToSize();
                    }
                }
            }
        }
    }

    private static class LevelCache {
        private static long SHALLOW_SIZE_OF = -1L;
        private final OlapLevel baseLevel;
        private final OlapLevel noBaseLevel;
        /**
         * One-to-one mode: the slot at a base position holds the linked no-base position, with 0
         * meaning no link. It stays non-null until some base member gets a second, different
         * no-base member.
         */
        @Nullable
        private CdIntArrayList simpleMapper = new CdIntArrayList();
        /**
         * Many-to-many mode, created when simpleMapper is dropped. Each slot is null, an Integer
         * for one linked position, or a CdIntArrayList for several.
         */
        @Nullable
        private CdArrayList<Object> many2ManyMapper = null;

        public LevelCache(OlapLevel baseLevel, OlapLevel noBaseLevel) {
            this.baseLevel = baseLevel;
            this.noBaseLevel = noBaseLevel;
        }

        public long sizeOf() {
            // Counts whichever mapper is live; boxed Integer slots and list slots are sized
            // separately.
            long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
            if (simpleMapper != null)
                size += simpleMapper.sizeOf();
            if (many2ManyMapper != null) {
                size += CdRamUsageEstimator.shallowSizeOfEx(many2ManyMapper);
                for (Object m2m : many2ManyMapper) {
                    if (m2m == null)
                        continue;
                    if (m2m instanceof CdIntArrayList) {
                        size += ((CdIntArrayList) m2m).sizeOf();
                    } else if (m2m instanceof Integer) {
                        size += CdRamUsageEstimator.sizeOf((Integer) m2m);
                    }
                }
            }
            return size;
        }

        public void forEach(OlapMember baseMember, CdAction<OlapMember> action) {
            // Exactly one of the two mappers is non-null at any time, so this null check picks the
            // mode.
            int baseIdx = getMemberIdx(baseMember);
            if (simpleMapper != null)
                forEachSimple(action, baseIdx);
            else
                forEachMany2Many(action, baseIdx);
        }

        private int getMemberIdx(OlapMember baseMember) {
            // Positions are shifted by one so that 0 can mark an empty slot; data index 0 is
            // stored as 1.
            return baseMember.getDataHandlerIdx() + 1;
        }

        private void forEachSimple(CdAction<OlapMember> action, int baseIdx) {
            int pos = simpleMapper.get(baseIdx);
            // 0 means this base member has no link for this level pair.
            if (pos > 0) {
                // pos - 1 undoes the shift made by getMemberIdx.
                OlapMember member = noBaseLevel.getMemberAtDataIdx(pos - 1);
                action.apply(member);
            }
        }

        private void forEachMany2Many(CdAction<OlapMember> action, int baseIdx) {
            Object item = many2ManyMapper.getExtra(baseIdx, null);
            if (item != null) {
                if (item instanceof CdIntArrayList) {
                    CdIntArrayList list = (CdIntArrayList) item;
                    for (int i = 0; i < list.size(); i++) {
                        int pos = list.getQuick(i);
                        OlapMember member = noBaseLevel.getMemberAtDataIdx(pos - 1);
                        action.apply(member);
                    }
                } else {
                    int pos = (Integer) item;
                    OlapMember member = noBaseLevel.getMemberAtDataIdx(pos - 1);
                    action.apply(member);
                }
            }
        }

        public boolean addLink(OlapMember baseMember, OlapMember noBaseMember) {
            // A cache serves exactly one base level and one no-base level; any other pairing is a
            // caller error.
            if (noBaseLevel != noBaseMember.getLevel() || baseMember.getLevel() != baseLevel)
                throw new CdShouldNotBeHereProgrammingException();

            int noBasememberIdx = getMemberIdx(noBaseMember);
            int baseIdx = getMemberIdx(baseMember);

            boolean added = false;
            if (simpleMapper != null) {
                int lookupNoBaseMemberIdx = simpleMapper.get(baseIdx);
                // An empty slot keeps the first link in one-to-one mode. A value equal to the new
                // position is a duplicate and leaves added false.
                if (lookupNoBaseMemberIdx == 0) {
                    simpleMapper.set(baseIdx, noBasememberIdx);
                    added = true;
                } else if (lookupNoBaseMemberIdx != noBasememberIdx) {
                    // Example: base data index 3 (position 4) already maps to position 8. A new
                    // no-base data index 9 (position 10) converts the cache, slot 4 becomes
                    // Integer 8, and addMany2Many below turns it into the list [8, 10].
                    moveSimpleToManyToMany();
                }
            }

            // This also runs right after the conversion, so the link that triggered it is stored.
            if (many2ManyMapper != null)
                added = addMany2Many(baseIdx, noBasememberIdx);

            return added;
        }

        private void moveSimpleToManyToMany() {
            // Copies every non-empty slot as a boxed Integer; the switch is one-way for this
            // cache.
            many2ManyMapper = new CdArrayList<>(simpleMapper.size());
            for (int i = 0; i < simpleMapper.size(); i++) {
                int pos = simpleMapper.get(i);
                if (pos != 0)
                    many2ManyMapper.set(i, pos);
            }
            simpleMapper = null;
        }

        private boolean addMany2Many(int baseIdx, int noBasememberIdx) {
            boolean added = false;
            Object item = many2ManyMapper.getExtra(baseIdx, null);
            // A slot grows from null to a single Integer to a list, and a list never shrinks back.
            if (item == null) {
                many2ManyMapper.set(baseIdx, noBasememberIdx);
                added = true;
            } else if (item instanceof CdIntArrayList) {
                CdIntArrayList list = (CdIntArrayList) item;
                // contains keeps positions unique per base member, so a repeated link returns
                // false.
                if (!list.contains(noBasememberIdx)) {
                    list.add(noBasememberIdx);
                    added = true;
                }
            } else if (((Integer) item) != noBasememberIdx) {
                CdIntArrayList list = new CdIntArrayList();
                list.add((Integer) item);
                list.add(noBasememberIdx);
                many2ManyMapper.set(baseIdx, list);
                added = true;
            }
            return added;
        }

        public void trimToSize() {
            if (simpleMapper != null)
                simpleMapper.trimToSize();
            if (many2ManyMapper != null) {
                many2ManyMapper.trimToSize();
                for (Object item : many2ManyMapper) {
                    if (item != null && item instanceof CdIntArrayList) {
                        CdIntArrayList list = (CdIntArrayList) item;
                        list.trimToSize();
                    }
                }
            }
        }
    }
}
