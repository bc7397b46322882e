/*
 * Holds a snapshot of a schema's structure and memory statistics and renders it as a plain-text
 * report. A caller builds it either from a name and a status, with empty lists, zero sizes and the
 * current time filled in, or from the full set of dimension, many-to-many, facts and save-point
 * stats plus precomputed sizes for save points, m2m, bridges and lookup tables. The constructor
 * sorts dimensions and facts by RAM size, biggest first, so every listing and name lookup walks
 * them in that order. The getTotal methods sum over those lists on each call rather than caching.
 * print combines these totals with the header data and with live JVM and machine figures into one
 * report. The status field is volatile, so another thread can change it after construction and a
 * later print sees the new value.
 */
package rallemex.dorvefen.olap.schema.stats;

import rallemex.common.system.CdVirtualMachine;
import rallemex.common.utils.CdOperatingSystemUtils;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;
import rallemex.dorvefen.version.OlapVersion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Schema statistics (e.g. how much memory is used).</p>
 *
 */
@SuppressWarnings("StringBufferReplaceableByString")
public class OlapSchemaStats {

    /**
     * Load-time details. When present, print shows the loading configuration (only if timings are
     * also present), the temporary data block (only when incremental load is off) and, outside UI
     * mode, the loading details section.
     */
    @Nullable
    private final OlapSchemaFullLoadStats fullLoadStats;
    /**
     * Creation time of this snapshot, set by the constructor and printed as the stats timestamp.
     * It is separate from the update and refresh times passed in by the caller.
     */
    private final Date timestamp;

    /**
     * Printed as the backup line only when not null; otherwise that line is left out.
     */
    @Nullable private final Date backupTimestamp;
    private final Date lastUpdateTimestamp;
    private final Date refreshTimestamp;

    private final String name;
    /**
     * Messages gathered while computing the stats. A non-empty list adds a pointer near the top of
     * the report and a warnings section near its end.
     */
    private final List<String> warnings;
    /**
     * When null, both the loading-time line and the loading configuration line are left out of the
     * report.
     */
    private final @Nullable OlapSchemaTimingStats timings;
    /**
     * Switches the report between showing save-point RAM and showing the full-load temporary data
     * block; both never appear together.
     */
    private final boolean incrLoadActive;

    /**
     * Printed one raw line per entry, and only in non-UI reports.
     */
    private final List<String> nonIndexingDimensions;
    /**
     * Sorted in place by the constructor, biggest RAM first, so getDimensions, getDimension and
     * the report all see RAM order.
     */
    private final List<OlapDimensionStats> dimensions;
    private final List<OlapM2MsStats> m2ms;
    private final List<OlapFactsStats> facts;

    /**
     * These four sizes are returned as they are by their getTotal methods, unlike the other
     * totals, which are summed from the lists on every call.
     */
    private final long savePointsRamSize;
    private final long m2mSize;
    private final long bridgeSize;
    private final long lookupTableSize;

    /**
     * Null and empty are treated the same: either one leaves out the save-points section.
     */
    @Nullable private final List<OlapSavePointStats> savePoints;
    /**
     * Volatile because setStatus may be called after construction, and print must see the latest
     * value.
     */
    private volatile OlapSchemaStatsStatus status;

    // --------------------------------------------------------------------------------------

    public OlapSchemaStats(
        @Nullable OlapSchemaFullLoadStats fullLoadStats,
        String name,
        OlapSchemaStatsStatus status
    ) {
        // Delegates with empty mutable lists, zero sizes, no backup time, no timings, and the
        // current time for both update and refresh. The lists must be mutable because the full
        // constructor sorts them in place.
        this(
            fullLoadStats,
            null,
            new Date(),
            new Date(),
            name,
            new ArrayList<>(),
            null,
            false,
            new ArrayList<>(),
            new ArrayList<>(),
            new ArrayList<>(),
            new ArrayList<>(),
            0L,
            0L,
            0L, 0L,
            null
        );

        // Must follow the delegated call, which always sets UP_TO_DATE. This line replaces that
        // value with the caller's status, for example NOT_AVAILABLE, which makes print stop after
        // the name line.
        this.status = status;
    }

    // --------------------------------------------------------------------------------------

    public OlapSchemaStats(
        @Nullable OlapSchemaFullLoadStats fullLoadStats,
        @Nullable Date backupTimestamp,
        Date lastUpdateTimestamp,
        Date refreshTimestamp,
        String name,
        List<String> warnings,
        @Nullable OlapSchemaTimingStats timings,
        boolean incrLoadActive,
        List<String> nonIndexingDimensions,
        List<OlapDimensionStats> dimensions,
        List<OlapM2MsStats> m2ms,
        List<OlapFactsStats> facts,
        long savePointsRamSize,
        long m2mSize,
        long bridgeSize,
        long lookupTableSize,
        @Nullable List<OlapSavePointStats> savePoints
    ) {
        // Taken here rather than passed in, so each instance records when it was built.
        this.timestamp = new Date();

        this.fullLoadStats = fullLoadStats;
        this.backupTimestamp = backupTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.refreshTimestamp = refreshTimestamp;
        this.name = name;
        this.warnings = warnings;
        this.incrLoadActive = incrLoadActive;
        this.timings = timings;
        this.nonIndexingDimensions = nonIndexingDimensions;
        this.dimensions = dimensions;
        this.m2ms = m2ms;
        this.facts = facts;
        this.savePointsRamSize = savePointsRamSize;
        this.m2mSize = m2mSize;
        this.bridgeSize = bridgeSize;
        this.lookupTableSize = lookupTableSize;
        this.savePoints = savePoints;

        // default sorting of dimensions and facts (by RAM size, biggest first)
        this.dimensions.sort(Comparator.comparing(OlapDimensionStats::getRamSize).reversed());
        // Both sorts run List.sort on the caller's lists, which works in place. The lists must
        // therefore be mutable, and the caller's own list order changes too.
        this.facts.sort(Comparator.comparing(OlapFactsStats::getRamSize).reversed());

        // Every instance starts as UP_TO_DATE; only the short constructor or setStatus changes it
        // afterwards.
        this.status = OlapSchemaStatsStatus.UP_TO_DATE;
    }

    public boolean isIncrLoadActive() {
        return this.incrLoadActive;
    }

    /**
     * Returns the internal list itself, in RAM order, so changes made through it affect later
     * totals and reports.
     */
    public List<OlapDimensionStats> getDimensions() {
        return this.dimensions;
    }

    /**
     * Linear, case-insensitive search through the RAM-sorted list. It returns the first match, so
     * if two entries share a name the bigger one wins, and it returns null when nothing matches.
     */
    @Nullable
    public OlapDimensionStats getDimension(String name) {
        for (OlapDimensionStats dimension : this.dimensions) {
            if (OlapCaseInsensitiveName.equals(dimension.getName(), name)) {
                return dimension;
            }
        }

        return null;
    }

    public List<OlapM2MsStats> getM2Ms() {
        return this.m2ms;
    }

    public List<OlapFactsStats> getFacts() {
        return this.facts;
    }

    /**
     * Same search as getDimension but over the facts. It returns the first case-insensitive match
     * in RAM order, or null.
     */
    @Nullable
    public OlapFactsStats getFacts(String name) {
        for (OlapFactsStats fact : this.facts) {
            if (OlapCaseInsensitiveName.equals(fact.getName(), name)) {
                return fact;
            }
        }

        return null;
    }

    public List<String> getWarnings() {
        return this.warnings;
    }

    @Nullable
    public OlapSchemaTimingStats getTimings() {
        return this.timings;
    }

    // --------------------------------------------------------------------------------------

    public String print(boolean forUI) {
        // Builds the whole report in one buffer. When forUI is true, the non-indexing dimensions,
        // the dimension, many-to-many and facts details, and the loading details are left out. The
        // header, totals, save points, warnings, version, JVM and machine sections always appear
        // unless the status is NOT_AVAILABLE.
        StringBuilder sb = new StringBuilder();

        // A not-available snapshot returns after the single name line, and every later section is
        // skipped.
        if (this.status == OlapSchemaStatsStatus.NOT_AVAILABLE) {
            println(sb, "Schema Name : " + this.name + " [ not-available (please refresh) ]");
            return sb.toString();
        }

        // Obsolete still prints the full report; only the name line carries the refresh hint.
        if (this.status == OlapSchemaStatsStatus.OBSOLETE) {
            println(sb, "Schema Name         : " + this.name + " [ obsolete (please refresh) ]");
        } else {
            println(sb, "Schema Name         : " + this.name);
        }

        if (!this.warnings.isEmpty()) {
            println(sb, "");
            println(sb, "Please review warning(s) at the end of this report.");
        }

        println(sb, "");
        println(sb, "Timestamp (stats.)  : " + formatTime(this.timestamp));

        println(sb, "");
        if (this.backupTimestamp != null) {
            println(sb, "Backup              : " + formatTime(this.backupTimestamp));
        }
        println(sb, "Data Update Time    : " + formatTime(this.lastUpdateTimestamp));
        println(sb, "Refresh Time        : " + formatTime(this.refreshTimestamp));

        if (this.timings != null) {
            println(sb, "");
            println(sb,
                "Loading Time        : " +
                    CdTimeUtils.formatMillis(this.timings.totalMS) +
                    " ( dimensions: " + CdTimeUtils.formatMillis(this.timings.dimensionMS) +
                    ", facts: " + CdTimeUtils.formatMillis(this.timings.factsMS) +
                    ", m-2-m: " + CdTimeUtils.formatMillis(this.timings.many2manyMS) + " )"
            );

            // Sits inside the timings branch, so a null timings also hides the configuration even
            // when fullLoadStats is present.
            if (this.fullLoadStats != null) {
                println(sb, "Loading Conf.       : " + this.fullLoadStats.getConfiguration());
            }
        }

        if (this.incrLoadActive) {
            println(sb, "");
            println(sb, "Incremental Load    : active");
        }

        // Temporary loading data is shown only for a full load. With incremental load active, the
        // save-point RAM is shown further down instead.
        if (!this.incrLoadActive && this.fullLoadStats != null) {
            println(sb, "");
            println(sb, "Temporary Data (required while loading the schema)");
            println(sb, "");
            println(sb, "      Member Mapper : " + formatSize(this.fullLoadStats.getMemberMapperRamSize()));
            println(sb, "      Lookup Tables : " + formatSize(this.fullLoadStats.getLookupTableRamSize()));
            println(sb, "            Bridges : " + formatSize(this.fullLoadStats.getBridgeRamSize()));
        }

        println(sb, "");
        // Uses getTotalRamSize, which re-sums the dimension and facts lists on this call.
        println(sb, "Estimated Total RAM : " + formatSize(getTotalRamSize()) + " [" + this.name + "]");
        println(sb, "");

        println(sb, "Dimension   Count   : " + formatCount(getTotalDimensionCount()));
        println(sb, "Hierarchy   Count   : " + formatCount(getTotalHierarchyCount()));
        println(sb, "Level       Count   : " + formatCount(getTotalLevelCount()));
        println(sb, "Member      Count   : " + formatCount(getTotalMemberCount()));
        println(sb, "");
        println(sb, "Member Data   RAM   : " + formatSize(getTotalMemberRamSize()));

        if (this.incrLoadActive) {
            println(sb, "");
            println(sb, "Incremental Load    : " + formatSize(getTotalSavePointsRamSize()));
        }

        // Each of these three sections is printed only when its precomputed size is positive, so
        // zero sizes from the short constructor add no lines.
        if (getTotalM2MRamSize() > 0) {
            println(sb, "");
            println(sb, "M2Ms                : " + formatSize(getTotalM2MRamSize()));
        }

        if (getTotalBridgeRamSize() > 0) {
            println(sb, "");
            println(sb, "Bridges             : " + formatSize(getTotalBridgeRamSize()));
        }

        if (getTotalLookupTableRamSize() > 0) {
            println(sb, "");
            println(sb, "Lookup Tables       : " + formatSize(getTotalLookupTableRamSize()));
        }

        // Both flags are schema-wide and become true as soon as any one fact table has the
        // feature. factsInFiles decides the cols and reverse-index fields for every fact and
        // measure below. The index-file fields further down check each fact's own isIndexInFiles
        // instead.
        boolean factsInFiles = isFactsInFiles();
        boolean indexInFiles = isIndexInFiles();

        if (indexInFiles || factsInFiles) {
            println(sb, "");
        }

        if (indexInFiles) {
            println(sb, "Index in Files      : active");
        }

        if (factsInFiles) {
            println(sb, "Facts in Files      : active");
        }

        println(sb, "");
        println(sb, "Facts         Count : " + formatCount(getTotalFactCount()));
        println(sb, "Partition (T) Count : " + formatCount(getTotalTablePartitionCount()));
        println(sb, "Partition (L) Count : " + formatCount(getTotalLevelPartitionCount()));
        println(sb, "Row           Count : " + formatCount(getTotalRowCount()));
        println(sb, "Facts Index   Count : " + formatCount(getTotalFactsBitmapCount()));
        println(sb, "");

        // Without an index in files, only the RAM figure appears. Otherwise the RAM, the file size
        // and the lost share appear.
        if (!indexInFiles) {
            println(sb, "Facts Index    RAM  : " + formatSize(getTotalFactsBitmapsRamSize()));
        } else {
            long totalRamOverhead = getTotalFactsBitmapsRamSize();
            long total = getTotalFactsBitmapsFilesSize();
            long totalLost = getTotalFactsBitmapsFilesLostSize();

            println(sb, "Facts Index   RAM   : " + formatSize(totalRamOverhead));
            println(sb, "Facts Index   Files : " + formatSize(total));
            // Skipped when the total file size is zero. For example, 250 lost bytes of 1000 passes
            // 0.25 to formatPercent.
            if (total != 0L) {
                println(sb, "Facts Index % Files : " + formatPercent(totalLost, total) + " (lost)");
            }
        }

        if (!factsInFiles) {
            println(sb, "Facts Columns  RAM  : " + formatSize(getTotalFactsColumnsRamSize()));
            println(sb, "Facts RevIndex RAM  : " + formatSize(getTotalReverseIndexColumnsRamSize()));

        } else {
            println(sb, "Facts Columns Files : " + formatSize(getTotalFactsColumnsFilesSize()));
            println(sb, "Facts RevIndex Files: " + formatSize(getTotalReverseIndexColumnsFilesSize()));
        }

        // Combines unresolved rows from facts and from many-to-many tables; the block appears only
        // when that sum is positive.
        long uRows = getTotalUnresolvedRowCount();
        if (uRows > 0L) {
            println(sb, "");
            println(sb, "U. Row      Count   : " + formatCount(getTotalUnresolvedRowCount()));
            println(sb, "U. Row      RAM     : " + formatSize(getTotalUnresolvedRowRamSize()));
        }

        // Everything from here to the save points is detail output for non-UI reports only.
        if (!forUI) {
            if (!this.nonIndexingDimensions.isEmpty()) {
                println(sb, "");
                println(sb, "-- Non Indexing Dimensions -------------------------------------------- ");
                println(sb, "");

                for (String dimension : this.nonIndexingDimensions) {
                    println(sb, dimension);
                }
            }

            println(sb, "");
            println(sb, "-- Dimension Details -------------------------------------------------- ");

            // Summary table with one row per dimension in RAM order, printed before the full
            // per-dimension breakdown.
            OlapStatsFields fieldsD = new OlapStatsFields();
            for (OlapDimensionStats dimension : this.dimensions) {
                fieldsD.addFields(
                    "D : " + dimension.getName(),
                    "members: " + formatCount(dimension.getMemberCount()),
                    "total-ram: " + formatSize(dimension.getRamSize())
                );
            }

            println(sb, "");
            println(sb, fieldsD.toString());

            for (OlapDimensionStats dimension : this.dimensions) {
                printDimensionStats(sb, dimension);
            }

            if (!this.m2ms.isEmpty()) {
                println(sb, "");
                println(sb, "-- Many-2-Many Details -------------------------------------------------- ");

                for (OlapM2MsStats m2m : this.m2ms) {
                    println(sb, "");
                    println(sb,
                        m2m.getName() + " ram: " + formatSize(m2m.getRamSize()) +
                            " u-rows:" + formatCount(m2m.getUnresolvedRowCount())
                    );
                }
            }

            println(sb, "");
            println(sb, "-- Facts Details -------------------------------------------------- ");

            // Summary table with one row per fact table. The full per-fact breakdown follows in a
            // second pass over the same list.
            OlapStatsFields fieldsF = new OlapStatsFields();
            for (OlapFactsStats facts : this.facts) {
                long rowCount = facts.getRowCount();
                Double cellCountValue = facts.getCellCount();

                String cellCount;
                String sparsity;

                // Sparsity is rows as a percentage of cells. For example, 500 rows over 10000
                // cells gives 100 * 500 / 10000 = 5.0. When the cell count is null, both fields
                // show n/a.
                if (cellCountValue != null) {
                    cellCount = formatScientific(cellCountValue);
                    sparsity = formatScientific(100L * rowCount / cellCountValue);

                } else {
                    cellCount = "n/a";
                    sparsity = "n/a";
                }

                List<String> fields = new ArrayList<>();
                fields.add("F : " + facts.getName());
                fields.add("rows: " + formatCount(rowCount));
                fields.add("index-count: " + formatCount(facts.getBitmapCount()));
                fields.add("index-ram: " + formatSize(facts.getBitmapsRamSize()));

                // Index-file fields become not-used rather than being dropped, so every row in
                // this table has the same number of fields.
                if (facts.isIndexInFiles()) {
                    long filesSize = facts.getBitmapsFilesSize();
                    long filesSizeLost = facts.getBitmapsFilesLostSize();

                    fields.add("index-files: " + formatSize(filesSize));
                    fields.add("index-files-lost: " + formatPercent(filesSizeLost, filesSize));
                } else {
                    fields.add("index-files: not-used");
                    fields.add("index-files-lost: not-used");
                }

                // Uses the schema-wide factsInFiles flag, so one fact table with facts in files
                // switches these fields to file sizes for every row.
                fields.add(!factsInFiles ?
                    "cols-ram: " + formatSize(facts.getColumnsRamSize()) :
                    "cols-files: " + formatSize(facts.getColumnsFilesSize())
                );

                fields.add(!factsInFiles ?
                    "reverseIndex-ram: " + formatSize(facts.getReverseIndexRamSize()) :
                    "reverseIndex-files: " + formatSize(facts.getReverseIndexFilesSize())
                );

                fields.add("u-rows: " + formatCount(facts.getUnresolvedRowCount()));
                fields.add("cell: " + cellCount);
                fields.add("sparsity: " + sparsity);

                fieldsF.add(fields);
            }

            println(sb, "");
            println(sb, fieldsF.toString());

            // Second pass: one summary line per fact table, then its hierarchies, then its
            // partitions and measures.
            for (OlapFactsStats facts : this.facts) {
                String f0 = "F : " + facts.getName();
                String f1 = "rows: " + formatCount(facts.getRowCount());
                String f2 = "index-count: " + formatCount(facts.getBitmapCount());
                String f3 = "index-ram: " + formatSize(facts.getBitmapsRamSize());
                String f3_1;
                String f3_2;
                String f4;
                String f5;

                if (facts.isIndexInFiles()) {
                    long filesSize = facts.getBitmapsFilesSize();
                    long filesSizeLost = facts.getBitmapsFilesLostSize();

                    f3_1 = "index-files: " + formatSize(filesSize);
                    f3_2 = "index-files-lost: " + formatPercent(filesSizeLost, filesSize);

                } else {
                    // Null means the field is omitted from the line below, unlike the table above,
                    // which prints not-used.
                    f3_1 = null;
                    f3_2 = null;
                }

                if (!factsInFiles) {
                    f4 = "cols-ram: " + formatSize(facts.getColumnsRamSize());
                    f5 = "revIndex-ram: " + formatSize(facts.getReverseIndexRamSize());

                } else {
                    f4 = "cols-files: " + formatSize(facts.getColumnsFilesSize());
                    f5 = "revIndex-files: " + formatSize(facts.getReverseIndexFilesSize());
                }

                String f6 = "u-rows: " + formatCount(facts.getUnresolvedRowCount());

                println(sb, "");
                println(sb,
                    f0 + " :: " + f1 + ", " + f2 + ", " + f3 + (f3_1 != null ? ", " + f3_1 : "") + (f3_2 != null ? ", " + f3_2 : "") + ", " +
                    f4 + ", " + f5 + ", " + f6
                );

                // Stats are looked up for each hierarchy name, missing ones are dropped, and the
                // rest are ordered by index RAM, biggest first. toList gives an unmodifiable list.
                List<OlapFactsLevelsBitmapsStats.Stats> hierarchyStats = facts.getStatsPerLevel().getHierarchyNames()
                    .stream()
                    .map(o -> facts.getStatsPerLevel().getHierarchyX(o))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(OlapFactsLevelsBitmapsStats.Stats::getBitmapsRamSize).reversed())
                    .toList();

                for (OlapFactsLevelsBitmapsStats.Stats stats : hierarchyStats) {
                    println(sb, "");

                    String hierarchyName = stats.getHierName();
                    // The hierarchy line is built in pieces with print, and the empty println
                    // below ends it.
                    print(sb, "  H : " + hierarchyName + " :: ");
                    print(sb, "index-count: " + formatCount(stats.getBitmapCount()));
                    print(sb, ", index-ram: " + formatSize(stats.getBitmapsRamSize()));

                    if (facts.isIndexInFiles()) {
                        long filesSize = stats.getBitmapsFilesSize();
                        long filesSizeLost = stats.getBitmapsFilesLostSize();

                        print(sb, ", index-files: " + formatSize(filesSize));
                        print(sb, ", index-files-lost: " + formatPercent(filesSizeLost, filesSize));
                    }

                    println(sb, "");

                    OlapStatsFields fieldsL = new OlapStatsFields();

                    // Level stats come from the same hierarchy name. Their names are sorted in
                    // natural String order, which is case-sensitive, so "Year" sorts before
                    // "month".
                    Map<String, OlapFactsLevelBitmapStats> levels = facts.getStatsPerLevel().getHierarchy(hierarchyName);
                    List<String> levelNames = new ArrayList<>(levels.keySet());
                    levelNames.sort(Comparator.naturalOrder());

                    for (String levelName : levelNames) {
                        OlapFactsLevelBitmapStats lStats = levels.get(levelName);

                        fieldsL.addFields(
                            "    L : " + levelName,
                            "index-member-count:" + formatCount(lStats.getMemberCount()),
                            "index-avg-word-count:" + formatCount(lStats.getBitmapsAverageWordCount())
                        );
                    }

                    println(sb, "");
                    println(sb, fieldsL.toString());

                }

                // Every partition's measures are printed. The partition header line appears only
                // for partitioned facts, and under a header the measure indent grows from two to
                // four spaces.
                List<OlapFactsPartitionStats> partitions = facts.getPartitions();
                for (OlapFactsPartitionStats partition : partitions) {
                    if (facts.isPartitioned()) {
                        // The level prefix marks level partitioning, which is counted separately
                        // from table partitioning in the totals above.
                        String p0 = "  P : " + (facts.isLevelPartitioned() ? "(level) " : "") + partition.getName();
                        String p1 = "rows: " + formatCount(partition.getRowCount());
                        String p2 = "index-count: " + formatCount(partition.getBitmapCount());
                        String p3 = "index-ram: " + formatSize(partition.getBitmapsRamSize());

                        String p3_1;
                        String p3_2;
                        String p4;

                        if (facts.isIndexInFiles()) {
                            long filesSize = partition.getBitmapsFilesSize();
                            long filesSizeLost = partition.getBitmapsFilesLostSize();

                            p3_1 = "index-files: " + formatSize(filesSize);
                            p3_2 = "index-files-lost: " + formatPercent(filesSizeLost, filesSize);

                        } else {
                            p3_1 = null;
                            p3_2 = null;
                        }

                        if (!factsInFiles) {
                            p4 = "cols-ram: " + formatSize(partition.getColumnsRamSize());

                        } else {
                            p4 = "cols-files: " + formatSize(partition.getColumnsFilesSize());
                        }

                        println(sb, "");
                        println(sb, p0 + " :: " + p1 + ", " + p2 + ", " + p3 + (p3_1 != null ? ", " + p3_1 : "") + (p3_2 != null ? ", " + p3_2 : "") + ", " + p4);
                    }

                    OlapStatsFields fieldsM = new OlapStatsFields();
                    // The last field is + when the measure has nulls and - otherwise.
                    for (OlapMeasureStats measure : partition.getMeasures()) {
                        fieldsM.addFields(
                            (facts.isPartitioned() ? "    " : "  ") + "M : " + measure.getName(),
                            "aggr: " + measure.getAggregationType(),
                            "data: " + measure.getDataType(),
                            "col: " + measure.getColumnType(),
                            !factsInFiles ? "ram: " + formatSize(measure.getRamSize()) : "files: " + formatSize(measure.getFilesSize()),
                            measure.hasNulls() ? "+" : "-"
                        );
                    }

                    // Reverse-index columns share the measure table. Their constant aggr text and
                    // trailing - keep the same number of fields as the measure rows.
                    for (OlapMeasureStats revIndex : partition.getReverseIndex()) {
                        fieldsM.addFields(
                            (facts.isPartitioned() ? "    " : "  ") + "M : " + revIndex.getName(),
                            "aggr: rev-index",
                            "data: " + revIndex.getDataType(),
                            "col: " + revIndex.getColumnType(),
                            !factsInFiles ? "ram: " + formatSize(revIndex.getRamSize()) : "files: " + formatSize(revIndex.getFilesSize()),
                            "-"
                        );
                    }

                    println(sb, "");
                    println(sb, fieldsM.toString());
                }
            }
        }

        // Printed in both UI and non-UI reports.
        if (this.savePoints != null && !this.savePoints.isEmpty()) {
            println(sb, "");
            println(sb, "-- Incr. Load Save Points ----------------------------------------- ");

            for (OlapSavePointStats savePoint : this.savePoints) {
                println(sb, "");
                // Each save point appends its own lines to the same buffer.
                savePoint.print(sb, "");
            }
        }

        if (!this.warnings.isEmpty()) {
            println(sb, "");
            println(sb, "-- Warnings (while processing the statistics) --------------------- ");
            println(sb, "");

            for (String warning : this.warnings) {
                println(sb, warning);
            }
        }

        // The full loading details come only in non-UI reports, and only after a full load has
        // recorded them.
        if (!forUI && this.fullLoadStats != null) {
            println(sb, "");
            println(sb, "-- Loading Details ------------------------------------------------ ");
            this.fullLoadStats.print(sb);
        }

        println(sb, "");
        println(sb, "-- dorveFen Details ------------------------------------------------- ");
        println(sb, "");
        // Reports the running code's version, not anything stored in this snapshot.
        println(sb, "Version             : " + OlapVersion.get().toString());

        println(sb, "");
        println(sb, "-- JVM Details ---------------------------------------------------- ");
        println(sb, "");
        println(sb, "JVM                 : " + CdVirtualMachine.JVM_INFO_STRING);
        println(sb, "Java                : " + CdVirtualMachine.JAVA_INFO_STRING);
        println(sb, "");
        println(sb, "Supported           : " + CdVirtualMachine.isSupportedJVM());
        println(sb, "");
        println(sb, "Object Ref.   Size  : " + CdVirtualMachine.NUM_BYTES_OBJECT_REF);
        println(sb, "Object Header Size  : " + CdVirtualMachine.NUM_BYTES_OBJECT_HEADER);
        println(sb, "Array Header  Size  : " + CdVirtualMachine.NUM_BYTES_ARRAY_HEADER);
        println(sb, "Object Alignment    : " + CdVirtualMachine.NUM_BYTES_OBJECT_ALIGNMENT);
        println(sb, "");
        println(sb, "Integer Min. Cache  : " + CdVirtualMachine.INTEGER_CACHE_MIN_VALUE);
        println(sb, "Integer Max. Cache  : " + CdVirtualMachine.INTEGER_CACHE_MAX_VALUE);
        println(sb, "");
        println(sb, "Long Min.    Cache  : " + CdVirtualMachine.LONG_CACHE_MIN_VALUE);
        println(sb, "Long Max.    Cache  : " + CdVirtualMachine.LONG_CACHE_MAX_VALUE);
        println(sb, "");
        // Read live from Runtime at print time, so these figures reflect the JVM now, not when the
        // stats were taken.
        println(sb, "Memory Max          : " + CdSizeUtils.format(Runtime.getRuntime().maxMemory()));
        println(sb, "Memory Total        : " + CdSizeUtils.format(Runtime.getRuntime().totalMemory()));
        println(sb, "Memory Free         : " + CdSizeUtils.format(Runtime.getRuntime().freeMemory()));

        println(sb, "");
        println(sb, "-- Machine Details ------------------------------------------------ ");
        println(sb, "");
        println(sb, "OS                  : " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        println(sb, "Processors          : " + CdSystemUtils.availableProcessors());

        println(sb, "");
        // A -1 result leaves out the matching line; the same check applies to each of the four
        // figures below.
        long totalPhysicalMemory = CdOperatingSystemUtils.getTotalPhysicalMemorySize();
        if (totalPhysicalMemory != -1L) {
            println(sb, "RAM Total           : " + CdSizeUtils.format(totalPhysicalMemory));
        }

        long freePhysicalMemory = CdOperatingSystemUtils.getFreePhysicalMemorySize();
        if (freePhysicalMemory != -1L) {
            println(sb, "RAM Free            : " + CdSizeUtils.format(freePhysicalMemory));
        }

        long totalSwapSpace = CdOperatingSystemUtils.getTotalSwapSpaceSize();
        if (totalSwapSpace != -1L) {
            println(sb, "Swap Total          : " + CdSizeUtils.format(totalSwapSpace));
        }

        long freeSwapSpace = CdOperatingSystemUtils.getFreeSwapSpaceSize();
        if (freeSwapSpace != -1L) {
            println(sb, "Swap Free           : " + CdSizeUtils.format(freeSwapSpace));
        }

        println(sb, "");
        println(sb, "-- Done ----------------------------------------------------------- ");

        return sb.toString();
    }

    /**
     * Static, so it can print any dimension stats without a schema snapshot. It writes a header
     * line, then for each hierarchy a line and a table of its levels. Base hierarchies show their
     * index, and hollow ones are flagged.
     */
    public static void printDimensionStats(StringBuilder sb, OlapDimensionStats dimension) {
        println(sb, "");
        println(sb, "D : " + dimension.getName() + " :: members: " + formatCount(dimension.getMemberCount()));

        for (OlapHierarchyStats hierarchy : dimension.getHierarchies()) {
            println(sb, "");
            println(sb, "  H : " + hierarchy.getName() + (hierarchy.isBase() ? " :: base(" + hierarchy.getIndex() + ")," : " ::") + " members: " + formatCount(hierarchy.getMemberCount()) + (hierarchy.isHollow() ? " (Hollow)" : ""));

            OlapStatsFields fieldsL = new OlapStatsFields();
            for (OlapLevelStats level : hierarchy.getLevels()) {
                // Null entries in the level list are skipped rather than printed.
                if (level != null) {
                    // The last field is six spaces when the level is not hollow, matching the
                    // width of the word hollow and keeping the field count equal across rows.
                    fieldsL.addFields(
                        "    L : " + level.getName(),
                        "members: " + formatCount(level.getMemberCount()),
                        "total-ram:" + formatSize(level.getRamSize()),
                        "member-ram:" + formatSize(level.getMemberRamSize()),
                        "parent-ram:" + formatSize(level.getParentRamSize()),
                        "index-ram:" + formatSize(level.getBitmapRamSize()),
                        "name-ram:" + formatSize(level.getNameRamSize()),
                        "s-names-ram:" + formatSize(level.getNameSortedRamSize()),
                        "keys-ram:" + formatSize(level.getKeyRamSize()),
                        "s-keys-ram:" + formatSize(level.getKeySortedRamSize()),
                        "props-ram:" + formatSize(level.getPropertyRamSize()),
                        "noBase-ram:" + formatSize(level.getNoBaseSize()),
                        level.isHollow() ? "hollow" : "      "
                    );
                }
            }

            println(sb, "");
            println(sb, fieldsL.toString());
        }
    }

    // --------------------------------------------------------------------------------------

    public boolean isIndexInFiles() {
        // Returns true at the first fact table keeping its index in files, and false when there
        // are no facts.
        for (OlapFactsStats fact : this.facts) {
            if (fact.isIndexInFiles()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true at the first fact table keeping its facts in files, and false when there are no
     * facts.
     */
    public boolean isFactsInFiles() {
        for (OlapFactsStats fact : this.facts) {
            if (fact.isFactsInFiles()) {
                return true;
            }
        }

        return false;
    }

    public long getTotalRamSize() {
        // Adds eight parts. Six are recomputed from the dimension, facts and many-to-many lists on
        // this call, and four sizes come from the constructor.
        return getTotalMemberRamSize() +
            getTotalUnresolvedRowRamSize() +
            getTotalFactsBitmapsRamSize() +
            getTotalFactsColumnsRamSize() +
            getTotalSavePointsRamSize() +
            getTotalM2MRamSize() +
            getTotalBridgeRamSize() +
            getTotalLookupTableRamSize();
    }

    public long getTotalDimensionCount() {
        // Counts list entries, so an empty list gives zero.
        return this.dimensions.size();
    }

    /**
     * Sums each dimension's own hierarchy count; the same pattern is used for levels and members
     * below.
     */
    public long getTotalHierarchyCount() {
        long count = 0;

        for (OlapDimensionStats dimension : this.dimensions) {
            count += dimension.getHierarchyCount();
        }

        return count;
    }

    public long getTotalLevelCount() {
        long count = 0;

        for (OlapDimensionStats dimension : this.dimensions) {
            count += dimension.getLevelCount();
        }

        return count;
    }

    public long getTotalMemberCount() {
        long count = 0;

        for (OlapDimensionStats dimension : this.dimensions) {
            count += dimension.getMemberCount();
        }

        return count;
    }

    /**
     * Despite the name, this is the sum of each dimension's total RAM, the same figure the report
     * prints per dimension.
     */
    public long getTotalMemberRamSize() {
        long count = 0;

        for (OlapDimensionStats dimension : this.dimensions) {
            count += dimension.getRamSize();
        }

        return count;
    }

    public long getTotalFactCount() {
        return this.facts.size();
    }

    /**
     * Only facts that report table partitioning contribute their partition counts.
     */
    public long getTotalTablePartitionCount() {
        long count = 0;

        for (OlapFactsStats fact : this.facts) {
            if (fact.isTablePartitioned()) {
                count += fact.getPartitionCount();
            }
        }

        return count;
    }

    /**
     * Only facts that report level partitioning contribute their partition counts. A fact counted
     * here is kept apart from the table-partition total.
     */
    public long getTotalLevelPartitionCount() {
        long count = 0;

        for (OlapFactsStats fact : this.facts) {
            if (fact.isLevelPartitioned()) {
                count += fact.getPartitionCount();
            }
        }

        return count;
    }

    public long getTotalRowCount() {
        long count = 0;

        for (OlapFactsStats fact : this.facts) {
            count += fact.getRowCount();
        }

        return count;
    }

    public long getTotalUnresolvedRowCount() {
        // Sum of the facts and many-to-many unresolved rows. Both parts are also available on
        // their own.
        return getTotalCubesUnresolvedRowCount() + getTotalM2MsUnresolvedRowCount();
    }

    public long getTotalCubesUnresolvedRowCount() {
        long count = 0;

        for (OlapFactsStats fact : this.facts) {
            count += fact.getUnresolvedRowCount();
        }

        return count;
    }

    public long getTotalM2MsUnresolvedRowCount() {
        long count = 0;

        for (OlapM2MsStats m2m : this.m2ms) {
            count += m2m.getUnresolvedRowCount();
        }

        return count;
    }

    public long getTotalUnresolvedRowRamSize() {
        // Sum of the facts and many-to-many unresolved-row RAM, and one of the parts of
        // getTotalRamSize.
        return getTotalCubesUnresolvedRowRamSize() + getTotalM2MsUnresolvedRowRamSize();
    }

    public long getTotalCubesUnresolvedRowRamSize() {
        long count = 0;

        for (OlapFactsStats fact : this.facts) {
            count += fact.getUnresolvedRowRamSize();
        }

        return count;
    }

    public long getTotalM2MsUnresolvedRowRamSize() {
        long count = 0;

        for (OlapM2MsStats m2m : this.m2ms) {
            count += m2m.getUnresolvedRowRamSize();
        }

        return count;
    }

    public long getTotalSavePointsRamSize() {
        // Returns the constructor's value as is; this is zero when built with the short
        // constructor.
        return this.savePointsRamSize;
    }

    public long getTotalM2MRamSize() {
        return this.m2mSize;
    }

    public long getTotalBridgeRamSize() {
        return this.bridgeSize;
    }

    public long getTotalLookupTableRamSize() {
        return this.lookupTableSize;
    }

    /**
     * Sums index counts over all facts, whether or not they keep their index in files.
     */
    public long getTotalFactsBitmapCount() {
        long count = 0;

        for (OlapFactsStats fact : this.facts) {
            count += fact.getBitmapCount();
        }

        return count;
    }

    /**
     * Summed over all facts. print uses it only when at least one fact keeps its index in files.
     */
    public long getTotalFactsBitmapsFilesSize() {
        long size = 0;

        for (OlapFactsStats fact : this.facts) {
            size += fact.getBitmapsFilesSize();
        }

        return size;
    }

    /**
     * Summed over all facts and printed as a share of getTotalFactsBitmapsFilesSize.
     */
    public long getTotalFactsBitmapsFilesLostSize() {
        long size = 0;

        for (OlapFactsStats fact : this.facts) {
            size += fact.getBitmapsFilesLostSize();
        }

        return size;
    }

    /**
     * Index RAM over all facts, included in getTotalRamSize.
     */
    public long getTotalFactsBitmapsRamSize() {
        long size = 0;

        for (OlapFactsStats fact : this.facts) {
            size += fact.getBitmapsRamSize();
        }

        return size;
    }

    /**
     * Column RAM over all facts, included in getTotalRamSize.
     */
    public long getTotalFactsColumnsRamSize() {
        long size = 0;

        for (OlapFactsStats fact : this.facts) {
            size += fact.getColumnsRamSize();
        }

        return size;
    }

    /**
     * Column file sizes over all facts; print shows them only when factsInFiles is true.
     */
    public long getTotalFactsColumnsFilesSize() {
        long size = 0;

        for (OlapFactsStats fact : this.facts) {
            size += fact.getColumnsFilesSize();
        }

        return size;
    }

    /**
     * Reverse-index RAM over all facts, shown in the report when facts are not kept in files.
     */
    public long getTotalReverseIndexColumnsRamSize() {
        long size = 0;

        for (OlapFactsStats fact : this.facts) {
            size += fact.getReverseIndexRamSize();
        }

        return size;
    }

    /**
     * Reverse-index file sizes over all facts, shown in the report when facts are kept in files.
     */
    public long getTotalReverseIndexColumnsFilesSize() {
        long size = 0;

        for (OlapFactsStats fact : this.facts) {
            size += fact.getReverseIndexFilesSize();
        }

        return size;
    }

    // --------------------------------------------------------------------------------------

    public OlapSchemaStatsStatus getStatus() {
        // Volatile read, so it returns the latest value set by any thread.
        return this.status;
    }

    /**
     * Volatile write, visible to a later print or getStatus on any thread.
     */
    public void setStatus(OlapSchemaStatsStatus status) {
        this.status = status;
    }

    // --------------------------------------------------------------------------------------

    public static String formatTime(Date time) {
        // Date.toString formats the time in the JVM default time zone.
        return time.toString();
    }

    /**
     * Delegates to CdStringUtils.formatNice for every count in the report.
     */
    public static String formatCount(long value) {
        return CdStringUtils.formatNice(value);
    }

    public static String formatAverage(double value) {
        return CdStringUtils.formatAverage(value);
    }

    /**
     * Delegates to CdSizeUtils.format; the report also calls that directly for JVM and machine
     * memory.
     */
    public static String formatSize(long value) {
        return CdSizeUtils.format(value);
    }

    /**
     * Returns zero when nothing is lost, so 0 lost of 0 bytes never divides. Otherwise it passes
     * the raw ratio, for example 250 of 1000 gives 0.25, to CdStringUtils.formatPercent.
     */
    public static String formatPercent(double fileSizeLost, double fileSize) {
        double value;

        if (fileSizeLost == 0) {
            value = 0;
        } else {
            value = fileSizeLost / fileSize;
        }

        return CdStringUtils.formatPercent(value);
    }

    public static String formatScientific(double value) {
        return CdStringUtils.formatScientific(value);
    }

    /**
     * Always appends a plain newline rather than the platform line separator, and returns the
     * buffer for chaining.
     */
    public static StringBuilder println(StringBuilder sb, String value) {
        return sb.append(value).append("\n");
    }

    /**
     * Appends without a newline, so callers can build one line in pieces and end it with println.
     */
    public static StringBuilder print(StringBuilder sb, String value) {
        return sb.append(value);
    }
}
