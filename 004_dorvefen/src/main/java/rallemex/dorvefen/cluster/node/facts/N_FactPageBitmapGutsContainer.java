/*
 * Keeps, for one fact page, a bitmap per (hierarchy index, member index) pair, where each set bit
 * is the row id of a fact that carries that member. Rows come in through addFactsRow: for each
 * tuple member it records the member's level in the shared indexingLevels map, then sets the row's
 * bit in the bitmap that the subclass returns from getOrCreateBitmap. createLevelStats reads the
 * same map to decide which levels to report. getRowId goes the other way, intersecting the bitmaps
 * of a tuple's members to find its single row. Storage, sizing, persistence and dimension rebuilds
 * are left to subclasses.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.cluster.shared.common.S_MemberList;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDef;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapGuts;
import rallemex.dorvefen.olap.index.bitmap.guts.IOlapBitmapGuts;
import rallemex.dorvefen.olap.index.bitmap.guts.IOlapBitmapGutsContainer;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelBitmapStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

/**
 * GUTS is the per-bitmap storage type that getGutsForStats returns; only guts that are
 * OlapConciseBitmapGuts feed the level statistics.
 */
public abstract class N_FactPageBitmapGutsContainer<GUTS extends IOlapBitmapGuts>
        implements IOlapBitmapGutsContainer<GUTS> {

    /**
     * Partition label used in the builder error log and exposed through getNameForStats.
     */
    protected final String nameForStats;
    protected final S_SchemaDef schemaDef;
    protected final N_MeasureGroup measureGroup;

    /**
     * Maps a hierarchy index to a BitSet of the level depths that received fact members. Null
     * means level tracking is off and every level counts as indexed. Both register methods return
     * early on null, so the map never comes back once dropped.
     */
    @Nullable
    private Map<Integer, BitSet> indexingLevels = new ConcurrentHashMap<>();

    protected N_FactPageBitmapGutsContainer(N_MeasureGroup measureGroup, String nameForStats,
                                            S_SchemaDef schemaDef) {
        this.measureGroup = measureGroup;
        this.nameForStats = nameForStats;
        this.schemaDef = schemaDef;
    }

    public abstract void cleanupResources(OlapFileCleaner cleaner);

    public String getNameForStats() {
        return nameForStats;
    }

    public S_SchemaDef getSchemaDef() {
        return schemaDef;
    }

    public abstract boolean isIndexInFiles();

    public abstract int getBitmapCount();

    public abstract long getBitmapsFilesSize();

    public abstract long getBitmapsFilesLostSize();

    public abstract long sizeOf();

    public abstract long serializedSizeOf();

    /**
     * Runs the subclass rebuild first, then passes each from/to hierarchy and member pair of the
     * update to duplicate, in the update's order. An update with zero members only does the
     * rebuild.
     */
    public void onDimensionChanged(N_BuildSchemaContext context,
                                   N_MeasureGroup measureGroup,
                                   S_SchemaDef schemaDef,
                                   S_HollowUpdate hollowUpdate) {
        onDimensionChanged(context, measureGroup, schemaDef);
        for (int ii = 0; ii < hollowUpdate.getMemberCount(); ii++) {
            int fromHierarchyIndex = hollowUpdate.getFromHierarchyIndex(ii);
            int fromMemberIndex = hollowUpdate.getFromMemberIndex(ii);
            int toHierarchyIndex = hollowUpdate.getToHierarchyIndex(ii);
            int toMemberIndex = hollowUpdate.getToMemberIndex(ii);
            duplicate(fromHierarchyIndex, fromMemberIndex, toHierarchyIndex, toMemberIndex);
        }
    }

    public abstract void onDimensionChanged(N_BuildSchemaContext context,
                                            N_MeasureGroup measureGroup,
                                            S_SchemaDef schemaDef);

    /**
     * Adds to the totals rather than setting them, so calling this on several containers sums
     * their counts and sizes into one info object.
     */
    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info) {
        info.factsBitmapsCount += getBitmapCount();
        info.factsBitmapsSizeOf += sizeOf();
        info.factsBitmapsSerializedSizeOf += serializedSizeOf();
    }

    public abstract void dumpIndex(File dir);

    /**
     * Reports per-level bitmap figures for fact-indexing dimensions only, keyed by
     * "dimension.hierarchy" and then by level name. Because it calls addForPartition on a shared
     * entry, several partitions calling this with the same statsPerLevel add into the same level
     * record.
     */
    public void createLevelStats(OlapFactsLevelsBitmapsStats statsPerLevel, Set<OlapDimension> dimensions) {
        for (OlapDimension dimension : dimensions) {
            // ignore non indexing dimension ?
            if (!dimension.isFactIndexing()) {
                continue;
            }
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                List<OlapLevel> levels = hierarchy.getLevels();
                String dName = dimension.getName(OlapNameContext.DEFAULT_VALUES);
                String hName = hierarchy.getName(OlapNameContext.DEFAULT_VALUES);
                String hierarchyName = dName + "." + hName;
                int hierarchyIndex = hierarchy.getTupleDimensionalityIndex();
                // iLevels is null either when tracking is off or when this hierarchy never
                // registered a level, and in both cases every level of the hierarchy is processed.
                BitSet iLevels = indexingLevels != null ? indexingLevels.get(hierarchyIndex) : null;
                for (OlapLevel level : levels) {
                    // Bits were set from level ids and are read here as depths. Example: if
                    // hierarchy 3 holds {0, 2}, its depth-1 level is skipped while depths 0 and 2
                    // are counted.
                    if ((iLevels != null) && !iLevels.get(level.getDepth())) {
                        continue;
                    }
                    String levelName = level.getName(OlapNameContext.DEFAULT_VALUES);
                    N_FactPageLevelStats stats = new N_FactPageLevelStats();
                    level.forEachMember(obj -> {
                        OlapMember member = obj;
                        OlapMember factMember = member.getFactIndexingMember();
                        // A member is counted only when OlapMember.equal says it is its own
                        // fact-indexing member. This keeps members that map to another
                        // fact-indexing member out of the totals.
                        if (OlapMember.equal(factMember, member)) {
                            int memberIndex = member.getUniqueHierarchyMemberIndex();
                            GUTS guts = getGutsForStats(hierarchyIndex, memberIndex);
                            // Guts of another type, or null, fail this test and add nothing. A
                            // level whose bitmaps are all non-concise therefore stays unreported.
                            if (guts instanceof OlapConciseBitmapGuts) {
                                OlapConciseBitmapGuts cGuts = (OlapConciseBitmapGuts) guts;
                                stats.isIndexingLevel = true;
                                stats.levelMemberCount++;
                                stats.levelBitmapsWordCount += cGuts.getEffectiveWordLength();
                                stats.levelBitmapsRamSize += cGuts.sizeOf();
                                stats.levelBitmapsFileSize += cGuts.getFilesSize();
                                stats.levelBitmapsFilesLostSize += cGuts.getFilesLostSize();
                            }
                        }
                    });
                    // Levels where no member had concise guts are left out entirely instead of
                    // being recorded with zero counts.
                    if (stats.isIndexingLevel) {
                        Map<String, OlapFactsLevelBitmapStats> hierarchyStats =
                                statsPerLevel.getOrCreateHierarchy(hierarchyName);
                        OlapFactsLevelBitmapStats levelStats = hierarchyStats
                                .computeIfAbsent(levelName,
                                        levelName_ ->
                                                new OlapFactsLevelBitmapStats(hierarchyName,
                                                        levelName_));
                        levelStats.addForPartition(stats.levelMemberCount,
                                stats.levelBitmapsWordCount,
                                stats.levelBitmapsRamSize,
                                stats.levelBitmapsFileSize,
                                stats.levelBitmapsFilesLostSize);
                    }
                }
            }
        }
    }

    @Nullable
    public abstract OlapBitmap getForRead(int hierarchyIdx,
                                          int memberIdx);

    /**
     * Each member of the tuple gets the same rowId set in its own bitmap. For example, a
     * two-member tuple at row 5 sets bit 5 in two bitmaps.
     */
    public void addFactsRow(N_FactPage page, S_MemberList tuple,
                            int rowId) {
        int size = tuple.getMemberCount();
        for (int ii = 0; ii < size; ii++) {
            int hierId = tuple.getHierIdx(ii);
            Integer levelId = tuple.getLevelIdx(ii);
            int memberId = tuple.getMemberIdx(ii);
            addFactRowMember(tuple, ii, hierId, levelId, memberId, rowId);
        }
    }

    /**
     * The level is registered before the bit is set, so the level is recorded even if bitmap
     * creation fails.
     */
    protected void addFactRowMember(@Nullable S_MemberList tuple, int tupleIndex,
                                    int hierId, @Nullable Integer levelId, int memberId,
                                    int rowId) {
        registerIndexingLevel(hierId, levelId);
        doAddFactRowMember(tuple, tupleIndex, hierId, memberId, rowId);
    }

    protected void doAddFactRowMember(@Nullable S_MemberList tuple, int tupleIndex,
                                      int hierId, int memberId, int rowId) {
        OlapBitmap bitmap = getOrCreateBitmap(tuple, tupleIndex, hierId, memberId);
        bitmap.setBit(rowId);
    }

    /**
     * Example: hierarchy 2 with level 1 leaves the map as {2: {1}}. A null level id instead drops
     * the whole map, turning tracking off for good and making createLevelStats treat every level
     * as indexed.
     */
    protected void registerIndexingLevel(int hierarchyId, @Nullable Integer levelId) {
        if (indexingLevels == null) {
            return;
        }
        if (levelId == null) {
            indexingLevels = null;
        } else {
            BitSet levels = indexingLevels
                    .computeIfAbsent(hierarchyId, id -> new BitSet());
            levels.set(levelId);
        }
    }

    /**
     * Merges the given levels into what is already known by OR and never clears bits. It does
     * nothing once tracking is off.
     */
    public void registerIndexingLevels(int hierarchyIdx, BitSet levels) {
        // no level tracking anymore: every level is considered indexed
        if (indexingLevels == null) {
            return;
        }
        BitSet hierarchyLevels = indexingLevels
                .computeIfAbsent(hierarchyIdx, idx -> new BitSet());
        hierarchyLevels.or(levels);
    }

    public abstract OlapBitmap getOrCreateBitmap(@Nullable S_MemberList tuple,
                                                 int tupleIndex,
                                                 int hierarchyIdx,
                                                 int memberIdx);

    /**
     * The default refuses the call. appendToMemberBitmap relies on this method, so it works only
     * in subclasses that override it.
     */
    protected OlapBitmap getOrCreateBitmapMT(@Nullable S_MemberList tuple,
                                             int tupleIndex,
                                             int hierarchyIdx,
                                             int memberIdx) {
        throw new RuntimeException("internal error: MT processing not supported yet");
    }

    /**
     * Logs the measure group, partition, hierarchy, member and array details, then returns the
     * same exception so that the caller can rethrow it. With a null tuple the names are logged as
     * "null".
     */
    public ArrayIndexOutOfBoundsException
    onGetOrCreateBitmapArrayIndexOutOfBoundsException(ArrayIndexOutOfBoundsException ex,
                                                      int hierarchyWordsLen,
                                                      boolean hierarchyWordsCreated,
                                                      @Nullable S_MemberList tuple,
                                                      int tupleIndex,
                                                      int hierarchyIdx,
                                                      int memberIdx) {
        String hierarchyName = (tuple != null) ? tuple.getHierName(tupleIndex) : null;
        String memberName = (tuple != null) ? tuple.getMemberName(tupleIndex) : null;
        OlapLoggers.BUILDER.error("[facts] error for "
                + "[measures:" + measureGroup.getName() + " - " + measureGroup.getMeasureGroupName() + "] "
                + "[partition:" + nameForStats + "] "
                + "[hierarchy:" + hierarchyName + "] [hierarchy-idx:" + hierarchyIdx + "] ]"
                + "[member:" + memberName + "] [member-idx:" + memberIdx + "] "
                + "[array-len:" + hierarchyWordsLen + "] [array-created:" + hierarchyWordsCreated + "] : "
                + ex.getMessage());
        // The schema lookup sits in its own try block so that a failure while gathering extra
        // details is logged and does not replace the exception being reported.
        try {
            S_HierarchyDef hierarchy = schemaDef.getHierarchy(hierarchyIdx);
            if (hierarchy != null) {
                OlapLoggers.BUILDER.error("[facts] local hierarchy info [" + hierarchy.getName() + "] " +
                        "[idx:" + hierarchy.getTupleDimensionalityIndex() + "] " +
                        "[len:" + hierarchy.getMemberIndexArrayLength() + "]");
            } else {
                OlapLoggers.BUILDER.error("[facts] local hierarchy info n/a");
            }
        } catch (RuntimeException aie) {
            OlapLoggers.BUILDER.error("[facts] could not retrieve local hierarchy info", aie);
        }
        return ex;
    }

    public abstract void onLoadCompleted(N_CancellingContext context);

    @Override
    public abstract void compact();

    /**
     * Empty by default, so calling it on a subclass that does not override it has no effect.
     */
    public void calculateMegaHack() {

    }

    /**
     * Intersects the bitmaps of every member in the tuple and expects at most one row. Example:
     * {3, 7} and {7, 9} leave a single range from 7 to 8, so the method returns 7. If no row
     * matches, it returns -1. A range wider than one row, or a second range, throws.
     */
    public int getRowId(S_MemberList members) {
        IBitmapAndTor tor = OlapBitmapAggregation.createOlapBitmapAndtor();
        for (int ii = 0; ii < members.getMemberCount(); ii++) {
            int hierId = members.getHierIdx(ii);
            int memberId = members.getMemberIdx(ii);
            tor.addForAnd(getForRead(hierId, memberId));
        }
        // MutableInt lets the anonymous callback write its result, and -1 marks that no row has
        // been seen yet.
        MutableInt row = new MutableInt(-1);
        tor.apply(new OlapBitmapCallback() {
            @Override
            public boolean onRange(int startRowId, int endRowId) {
                if (((endRowId - startRowId) != 1)) {
                    throw new RuntimeException("internal error: inconsistent cells ["
                            + endRowId + "] [" + startRowId + "]");
                }
                // A second single-row range means two rows share the same member combination,
                // which is treated as an inconsistency.
                if (row.intValue() != -1) {
                    throw new RuntimeException("internal error: inconsistent cells ["
                            + row.intValue() + "]");
                }
                row.setValue(startRowId);
                return true;
            }
        });
        return row.intValue();
    }

    public abstract boolean isIndexingHierarchy(int hierarchyIdx);

    public abstract void save(N_BackupContext context,
                              S_BackupOutputStream output) throws IOException;

    public abstract void restore(N_RestoreContext context,
                                 S_BackupInputStream input) throws IOException;

    /**
     * There is no tuple here, so null and -1 are passed. That leaves the error log without
     * hierarchy or member names, and the row bits are added with the given offset to the bitmap
     * from the MT path.
     */
    public void appendToMemberBitmap(int hierarchyIdx, int memberIdx,
                                     OlapBitSet rows, int rowOffset) {
        OlapBitmap memberBitmap = getOrCreateBitmapMT(
                null, -1, hierarchyIdx, memberIdx);
        memberBitmap.appendBits(rows, rowOffset);
    }

}
