/*
 * Builds a time dimension whose members are generated from a date range rather than read one by
 * one from the source rows. While the source table is scanned, onNewRow only widens the start/end
 * range using the dates found in the time-wizard column. At completion, the nested Builder turns
 * each configured hierarchy into key and name columns of an in-memory table whose reader yields
 * one row per date step from start up to, but not including, end. Those rows are replayed through
 * an OlapBuilderDimensionBuilder, which creates the members. Because start and end are shared
 * mutable fields, that table must be built only after every source row has been seen.
 */
package rallemex.dorvefen.builder.model.builders.dimension;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdIComparableList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryConnection;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.special.time.OlapTimeDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class OlapBuilderTimeWizardDimensionBuilder<T extends IOlapBuilderHierarchyDef> extends BaseDimensionBuilder {
    /**
     * Held as the time-specific subtype so that its key type can be set from the hierarchy levels
     * when the table is built.
     */
    private final OlapTimeDimension olapDimension;
    private final OlapBuilderTimeWizardDimension dimension;
    /**
     * Inclusive lower bound of the generated dates; null until it is configured or a date is
     * found.
     */
    private LocalDateTime start;
    /**
     * Exclusive upper bound: the reader stops at the first date that is not before it.
     */
    private LocalDateTime end;

    public OlapBuilderTimeWizardDimensionBuilder(OlapBuilderContext ctx, OlapDimension olapDimension, OlapBuilderTimeWizardDimension dimension) {
        // The cast throws ClassCastException unless the caller passes a time dimension; ctx is not
        // kept.
        this.olapDimension = (OlapTimeDimension) olapDimension;
        this.dimension = dimension;
    }

    @Override
    public void onTableProcessingInit(OlapBuilderContext ctx, IOlapBuilderTabularDataDef data) {
        // Seeds the range from the configured bounds, either of which may be null; onNewRow then
        // only widens it.
        start = dimension.getFrom();
        end = dimension.getTo();
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext ctx, IOlapBuilderTabularDataDef data) {
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext ctx, IOlapBuilderTabularDataDef data) {
        // Runs here, not at init, because the table captures start and end as they stand after the
        // last source row.
        var builder = new Builder();
        builder.init();

        // The delegate does the real member building; it is given the generated hierarchies and
        // the default one picked by Builder.init.
        var fakeBuilder = new OlapBuilderDimensionBuilder<>(ctx, olapDimension, builder.mlHierarchies, builder.defaultHierarchy);
        var table = builder.table;

        // Calls follow the delegate's expected lifecycle: init, started, each row, completed.
        fakeBuilder.onTableProcessingInit(ctx, table);
        fakeBuilder.onTableProcessingStarted(ctx, table);

        var allColumns = table.getAllColumns();

        // Uses a fresh pool and -1 as the row limit; the in-memory reader opens no real
        // connection.
        var reader = table.doCreateFullTableRowReader(ctx, new OlapBuilderConnectionPool(), -1);
        // Resets the reader's cursor date so that the first row is the start date.
        reader.init();

        IOlapBuilderTableRow row;
        while ((row = reader.nextRow()) != null) {
            // The generated table acts as both owner and source, and rows carry no partition key.
            fakeBuilder.onNewRow(ctx, table, table, allColumns, null, reader.rowNb(), row);
        }

        fakeBuilder.onTableProcessingCompleted(ctx, table);
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext ctx, IOlapBuilderTabularDataDef data) {
        super.onTableProcessingFinally(ctx, data);
    }

    @Override
    public boolean onNewRow(OlapBuilderContext ctx,
                            IOlapBuilderTabularDataDef owner,
                            IOlapBuilderTabularDataDef sourceTable,
                            List<IOlapBuilderDataColumnDef> columns,
                            @Nullable IOlapBuilderTablePartitionKey partitionKey,
                            int rowNb,
                            IOlapBuilderTableRow row) {
        // Checked before each row, so a cancelled build stops during the scan.
        ctx.assertNotCancelling("add-member");

        var timeWizardColumn = dimension.getTimeWizardColumn();
        // With an internal table, or with no column to read, only the configured from/to bounds
        // are used.
        if (!dimension.useInternalTable() && timeWizardColumn != null) {
            // A cell can hold a single date or a list of them; every non-null date widens the
            // range.
            forEach(row.getJavaNativeDataValue(timeWizardColumn), date -> {
                if (date == null) {
                    return;
                }

                // Lowest date seen so far, e.g. 2020-03-05 after 2020-04-01 makes 2020-03-05 the
                // new start.
                start = (start == null) ? date : CdJodaTimeUtil.min(start, date);

                // The end is exclusive, so the latest date is pushed one step forward to keep that
                // date in the generated rows.
                var endNextDate = toNextDate(date);
                end = (end == null) ? endNextDate : CdJodaTimeUtil.max(end, endNextDate);
            });
        }

        // Always reports the row as accepted; this builder never rejects a row.
        return true;
    }

    /**
     * Steps by the level type of the default hierarchy's last level, so the step matches that
     * hierarchy's finest level.
     */
    private LocalDateTime toNextDate(LocalDateTime date) {
        var last = CdCollections.last(dimension.getDefaultHierarchy().getLevels());
        var levelType = last.getLevelType();
        return levelType.toNextDate(date);
    }

    @Nullable
    private void forEach(@Nullable Object javaNativeDataValue, Consumer<LocalDateTime> consumer) {
        if (javaNativeDataValue == null) {
            return;
        }

        if (javaNativeDataValue instanceof CdIComparableList listValue) {
            for (int i = 0; i < listValue.size(); i++) {
                forEach(listValue.get(i), consumer);
            }
        } else if (javaNativeDataValue instanceof LocalDateTime dateTimeValue) {
            consumer.accept(dateTimeValue);
        } else if (javaNativeDataValue instanceof LocalDate date) {
            consumer.accept(date.toLocalDateTime(LocalTime.MIDNIGHT));
        } else {
            // Any other value type throws, so the time-wizard column must yield dates, date-times
            // or lists of them.
            throw new CdShouldNotBeHereProgrammingException("Wrong data type " + javaNativeDataValue.getClass().getName());
        }
    }

    /**
     * A virtual column whose values are computed from a row's date for one level of one hierarchy,
     * not read from storage.
     */
    private static class TimeWizardColumn extends OlapBuilderDataColumn {
        private final OlapBuilderTimeWizardHierarchy hierarchy;
        private final OlapBuilderTimeWizardHierarchyLevel level;

        public TimeWizardColumn(OlapBuilderTimeWizardHierarchy hierarchy, OlapBuilderTimeWizardHierarchyLevel level, String name, OlapBuilderInputType type) {
            // The column name joins hierarchy, level and suffix, e.g. hierarchy "Cal", level
            // "Year" and ".key" give "Cal.Year.key".
            super(type, type.toString(), hierarchy.getName() + "." + level.getName() + name);
            this.hierarchy = hierarchy;
            this.level = level;
        }

        @Override
        public IOlapBuilderDataColumnDef duplicateForView(String newName) {
            // These columns only work inside the generated table, whose rows cast every column
            // back to this class.
            throw new RuntimeException("internal error: inconsistent time-wizard column usage");
        }

        @Nullable
        Comparable getValue(LocalDateTime date, boolean keyWithTimeInfo) {
            // Dates outside the level's own from/to window give null, so that level gets no value
            // for them.
            if (level.getFrom() != null && date.isBefore(level.getFrom())) {
                return null;
            }

            if (level.getTo() != null && date.isAfter(level.getTo())) {
                return null;
            }

            // Normalises the date for this level type before it is used as a key or turned into a
            // name.
            var dateTime = level.getType().transformToValidDate(date);

            // The type check comes first, so a name column always returns the formatted member
            // name, even for relative-key levels.
            if (getType() == OlapBuilderInputType.STRING) {
                return level.getType().getMemberNameFor(level.getNameFormat(), hierarchy.getLocale(), dateTime);
            }

            if (level.useRelativeKey()) {
                // The relative id is taken from the raw date, not the normalised one, and narrowed
                // to short to match the SHORT key column.
                return (short) level.getType().getRelativeId(date);
            }

            // Keys keep the time part only when some level of the dimension carries time
            // information; otherwise only the date is kept.
            return keyWithTimeInfo ? dateTime : dateTime.toLocalDate();
        }
    }

    private static class TimeWizardTable extends OlapBuilderBaseDataTable<OlapBuilderInMemoryConnection> {
        /**
         * The step used between rows; Builder.init passes the level type with the highest ordinal
         * across all hierarchies.
         */
        private final OlapLevelType smallestLevelType;
        private final boolean hasTimeLevel;
        private final LocalDateTime start;
        private final LocalDateTime end;

        public TimeWizardTable(OlapLevelType smallestLevelType, boolean hasTimeLevel, LocalDateTime start, LocalDateTime end) {
            this.smallestLevelType = smallestLevelType;
            this.hasTimeLevel = hasTimeLevel;
            this.start = start;
            this.end = end;
        }

        @Override
        public String getInternalFriendlyTypeName() {
            return "Time Wizard Table";
        }

        @Override
        protected IOlapBuilderTableRowReader<OlapBuilderInMemoryConnection> doCreateFullTableRowReader(OlapBuilderContext ctx,
                                                                                                       OlapBuilderConnectionPool connectionPool,
                                                                                                       int maxRowCount) {
            return new OlapBuilderAbstractTableRowReader<IOlapBuilderDataTableDef<OlapBuilderInMemoryConnection>, OlapBuilderInMemoryConnection>(ctx, connectionPool, maxRowCount, this, "TimeWizardTable-RowReader") {
                // Cursor of the reader; null means the next row is the first one.
                LocalDateTime currentDate;

                @Override
                public void doInit() {
                    currentDate = null;
                }

                @Override
                public boolean isRowSafe() {
                    // Each row reports unsafe, since its values are computed lazily from the row
                    // date.
                    return false;
                }

                @Override
                @Nullable
                public IOlapBuilderTableRow doNextRow() {
                    // A null start or end means no dates were configured or found, so the table is empty.
                    if (TimeWizardTable.this.end == null || TimeWizardTable.this.start == null) {
                        return null;
                    }

                    LocalDateTime rowDate;

                    if (currentDate == null) {
                        // The first row is the start date itself; later rows step from the
                        // previous date.
                        rowDate = currentDate = TimeWizardTable.this.start;
                    } else {
                        rowDate = currentDate = TimeWizardTable.this.smallestLevelType.getNextDate(currentDate);
                    }

                    // End is exclusive: with a one-day step, start 2020-01-01 and end 2020-01-04,
                    // the rows are the 1st, 2nd and 3rd.
                    if (!rowDate.isBefore(TimeWizardTable.this.end)) {
                        return null;
                    }

                    // Values are computed per column on request; the cast makes this reader usable
                    // only with TimeWizardColumn columns.
                    return columnDef -> ((TimeWizardColumn) columnDef).getValue(rowDate, TimeWizardTable.this.hasTimeLevel);
                }
            };
        }

        @Override
        @Nullable
        protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext ctx) {
            // No cache reader is offered, so rows are always produced by stepping through the
            // dates again.
            return null;
        }

        @Override
        protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext ctx, IOlapBuilderTableRowReader rowReader) {
            return rowReader;
        }
    }

    /**
     * Builds the generated table and the multi-level hierarchies from the dimension's time-wizard
     * hierarchies in a single pass.
     */
    private class Builder {
        private TimeWizardTable table;
        private ArrayList<OlapBuilderMultiLevelHierarchy> mlHierarchies;
        private OlapBuilderMultiLevelHierarchy defaultHierarchy;

        public void init() {
            // Column sharing is allowed only if the first hierarchy is default, has no WEEK level,
            // and no hierarchy limits any level with from/to.
            boolean optimizeHollow = true;

            OlapLevelType smallestLevelType = null;

            var hierarchies = dimension.getHierarchies();

            var firstHierarchy = hierarchies.isEmpty() ? null : hierarchies.get(0);

            if (!hierarchies.isEmpty()) {
                optimizeHollow &= checkBaseIsOptimizable(firstHierarchy);
            }

            for (var hierarchy : hierarchies) {
                optimizeHollow &= !definesStartEndDate(hierarchy);

                for (var levelDef : hierarchy.getLevels()) {
                    var levelType = levelDef.getLevelType();

                    // Keeps the non-null level type with the highest ordinal: ordinals 1, then 3,
                    // then 2 leave 3; null types are skipped.
                    smallestLevelType = (smallestLevelType != null && (levelType == null || smallestLevelType.ordinal() >= levelType.ordinal())) ? smallestLevelType : levelType;
                }
            }

            boolean hasTimeLevel = false;

            for (var hierarchy : hierarchies) {
                for (var levelDef : hierarchy.getLevelDefinitions()) {
                    hasTimeLevel |= levelDef.getType() != null && levelDef.getType().hasTimeInformation();
                }
            }

            // The dimension key carries time when any level definition has time information,
            // matching the DATETIME key columns built below.
            olapDimension.setKeyType(hasTimeLevel);

            List<OlapBuilderDataColumn> columns = new ArrayList<>();
            mlHierarchies = new ArrayList<>();

            for (var hierarchy : hierarchies) {
                var mlHierarchy = createHierarchyDef(hierarchy);
                var levelDefinitions = hierarchy.getLevelDefinitions();

                for (int i = 0; i < levelDefinitions.length; i++) {
                    var levelDef = levelDefinitions[i];

                    TimeWizardColumn keyColumn = null;
                    TimeWizardColumn nameColumn = null;

                    // reuse the columns of the matching level of the default hierarchy when possible
                    if (optimizeHollow && defaultHierarchy != null && firstHierarchy.getLocale() == hierarchy.getLocale()) {
                        var baseLevel = lookupSameLevelInBase(firstHierarchy, defaultHierarchy, levelDef);
                        if (baseLevel != null) {
                            keyColumn = (TimeWizardColumn) baseLevel.getKeyColumns().get(0);
                            nameColumn = (TimeWizardColumn) baseLevel.getNameColumn();
                        }
                    }

                    // No matching base level was found, so this level gets its own key and name
                    // columns.
                    if (nameColumn == null) {
                        // The key type follows what getValue returns: SHORT for relative keys,
                        // otherwise DATETIME or DATE.
                        keyColumn = new TimeWizardColumn(hierarchy, levelDef, ".key", levelDef.useRelativeKey() ? OlapBuilderInputType.SHORT : (hasTimeLevel ? OlapBuilderInputType.DATETIME : OlapBuilderInputType.DATE));
                        nameColumn = new TimeWizardColumn(hierarchy, levelDef, ".name", OlapBuilderInputType.STRING);
                    }

                    // Shared columns are appended again, once for each level that uses them.
                    columns.add(keyColumn);
                    columns.add(nameColumn);

                    // The level index i also decides fact indexing through
                    // hierarchy.isFactIndexing.
                    var level = new OlapBuilderHierarchyLevel(levelDef, keyColumn, nameColumn, levelDef.getOrderKind(), hierarchy.isFactIndexing(i));
                    mlHierarchy.addLevel(level);
                }

                // Keeps the most recent default hierarchy, so it is already set for the
                // hierarchies that come after it in the list.
                defaultHierarchy = mlHierarchy.isDefault() ? mlHierarchy : defaultHierarchy;
                mlHierarchies.add(mlHierarchy);
            }

            // Captures the range as it stands now; later changes to start and end do not reach
            // this table.
            table = new TimeWizardTable(smallestLevelType, hasTimeLevel, start, end);
            table.resetColumns(columns);
        }

        protected boolean checkBaseIsOptimizable(OlapBuilderTimeWizardHierarchy firstHierarchy) {
            // Any WEEK level in the first hierarchy makes it ineligible, and a non-default first
            // hierarchy is never eligible.
            if (firstHierarchy.isDefault()) {
                for (var levelDef : firstHierarchy.getLevels()) {
                    var levelType = levelDef.getLevelType();
                    if (levelType == OlapLevelType.WEEK) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        @Nullable
        private IOlapBuilderHierarchyLevelDef lookupSameLevelInBase(OlapBuilderTimeWizardHierarchy defaultHierarchy, OlapBuilderMultiLevelHierarchy hierarchy, OlapBuilderTimeWizardHierarchyLevel levelDef) {
            for (int i = 0; i < defaultHierarchy.getLevelDefinitions().length; i++) {
                var baseLevel = defaultHierarchy.getLevelDefinitions()[i];
                if (baseLevel.getType() == levelDef.getType() &&
                        baseLevel.useRelativeKey() == levelDef.useRelativeKey() &&
                        baseLevel.getNameFormat().equals(levelDef.getNameFormat())) {
                    return hierarchy.getLevels().get(i);
                }
            }

            return null;
        }

        /**
         * True as soon as any level has its own from or to bound, which turns off column sharing.
         */
        private boolean definesStartEndDate(OlapBuilderTimeWizardHierarchy defaultHierarchy) {
            for (var level : defaultHierarchy.getLevelDefinitions()) {
                if (level.getFrom() != null || level.getTo() != null) {
                    return true;
                }
            }

            return false;
        }

        private OlapBuilderMultiLevelHierarchy createHierarchyDef(OlapBuilderTimeWizardHierarchy hierarchy) {
            OlapBuilderAllLevelParsedDefinition allDef;

            // Without an all level, the UNDEFINED definition is used instead of a named all level
            // and member.
            if (hierarchy.hasAll()) {
                allDef = OlapBuilderAllLevelParsedDefinition.create(hierarchy.getAllLevelName(), hierarchy.getAllMemberName());
            } else {
                allDef = OlapBuilderAllLevelParsedDefinition.UNDEFINED;
            }

            var newHierarchyDef = new OlapBuilderMultiLevelHierarchy(hierarchy.getName(),
                    hierarchy.isDefault(),
                    hierarchy.getExcelTimeLineSupport(),
                    allDef);

            // Tuple index and folder are copied from the definition; the levels are added
            // afterwards by init.
            newHierarchyDef.setTupleDimensionalityIndex(hierarchy.getTupleDimensionalityIndex());
            newHierarchyDef.setFolderName(hierarchy.getFolderName());
            return newHierarchyDef;
        }
    }
}
