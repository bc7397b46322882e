/*
 * Builds a dimension's members from table rows. On the first row, or at table completion if no row
 * came, it creates one builder per hierarchy definition plus one per attribute of each level of
 * the default hierarchy, and sets up an optional line sorter. Each row goes first to the default
 * builder to get a base member, then to every other builder, whose member is linked to the base
 * member and registered as its attribute. Rows holding list values are split into one pass per
 * list element. Rows the sorter says might not load are buffered, then replayed at completion
 * before each builder's onProcessingDataCompleted.
 */
package rallemex.dorvefen.builder.model.builders.dimension;

import rallemex.common.collection.CdIComparableList;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderDynamicHierarchies;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.stats.OlapDimensionStats;
import rallemex.dorvefen.olap.schema.stats.OlapHierarchyStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderDimensionBuilder<T extends IOlapBuilderHierarchyDef> extends BaseDimensionBuilder {
    /**
     * Guards the lazy initialisation and the row processing done in onNewRow.
     */
    private final Object LOCK = new Object();

    /**
     * Definitions given at construction; a dynamic builder, when set, may return a longer list per
     * table.
     */
    private final List<? extends IOlapBuilderHierarchyDef> defaultHierarchies;
    private final OlapBuilderContext context;
    private final OlapDimension dimension;

    /**
     * Null until initOnFirstRow runs, so the null check doubles as the first-row test. Holds the
     * listed hierarchy builders first, then the attribute builders.
     */
    private List<IOlapBuilderDimensionListener> hierarchyBuilders;
    /**
     * Position of the builder whose definition isDefault; each row is fed to it before the others.
     */
    private int defaultHierarchyBuilderIndex;
    private T defaultHierarchyDef;
    /**
     * True when any builder has an array column, which routes rows through onNewArrayRow.
     */
    private boolean hasArray;

    @Nullable
    private IOlapBuilderDimensionListener.ILineSorter lineSorter;
    /**
     * Created as soon as any builder returns a sorter; only used while lineSorter is non-null.
     */
    private RowsCache rowsCache;

    @Nullable
    private OlapBuilderDynamicHierarchies dynamicHierarchiesBuilder;

    public OlapBuilderDimensionBuilder(OlapBuilderContext context,
                                       OlapDimension dimension,
                                       List<? extends IOlapBuilderHierarchyDef> hierarchies,
                                       T defaultHierarchyDef) {
        this.context = context;
        this.dimension = dimension;
        this.defaultHierarchyDef = defaultHierarchyDef;
        this.defaultHierarchies = hierarchies;
    }

    public void setDynamicBuilder(OlapBuilderDynamicHierarchies hierarchies) {
        this.dynamicHierarchiesBuilder = hierarchies;
    }

    /**
     * Without a dynamic builder the construction list is returned unchanged; otherwise
     * addDynamicBuilders produces the list for this table.
     */
    private List<? extends IOlapBuilderHierarchyDef> getDefaultHierarchies(IOlapBuilderTabularDataDef tabularData) {
        if (dynamicHierarchiesBuilder == null) {
            return defaultHierarchies;
        }
        return dynamicHierarchiesBuilder.addDynamicBuilders(context, defaultHierarchies, tabularData);
    }

    /**
     * Builders must exist before setupHierarchiesBuilder calls init on each of them.
     */
    private void initOnFirstRow(IOlapBuilderTabularDataDef tabularData) {
        initHierarchies(tabularData);
        setupHierarchiesBuilder(tabularData);
    }

    @NotNull
    private void initHierarchies(IOlapBuilderTabularDataDef tabularData) {
        List<? extends IOlapBuilderHierarchyDef> hierarchies = getDefaultHierarchies(tabularData);
        hierarchyBuilders = new ArrayList<>(hierarchies.size());

        // -1 means no default definition seen yet; a second one throws CdProgrammingException.
        int defaultHierarchyBuilderIndex = -1;
        for (int idx = 0; idx < hierarchies.size(); idx++) {
            IOlapBuilderHierarchyDef hierarchy = hierarchies.get(idx);
            hierarchyBuilders.add(hierarchy.createBuilder(context, dimension));
            if (hierarchy.isDefault()) {
                if (defaultHierarchyBuilderIndex != -1) {
                    throw new CdProgrammingException("Building dimension [" + dimension.getName(context.getNameContext()) + "] : multiple base hierarchy definitions.");
                }
                defaultHierarchyBuilderIndex = idx;
            }
        }

        // Both the list and the definition passed to the constructor must be default, otherwise
        // DEFAULT_HIERARCHY_EXPECTED is thrown before any field is changed.
        if (defaultHierarchyBuilderIndex == -1 || !defaultHierarchyDef.isDefault()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DEFAULT_HIERARCHY_EXPECTED, defaultHierarchyDef.getName(), dimension.getName(context.getNameContext()));
        }

        // one extra hierarchy builder per attribute of the default hierarchy levels
        List<IOlapBuilderHierarchyLevelDef> levels = defaultHierarchyDef.getLevels();
        levels.forEach(level -> {
            level.getAttributes().forEach(attributeDef -> {
                // Attribute builders are appended after the listed ones, so the default index
                // found above still points at the right builder.
                OlapBuilderMultiLevelHierarchy hierarchyDef = OlapBuilderMultiLevelHierarchy.create(attributeDef, level);
                hierarchyBuilders.add(hierarchyDef.createBuilder(context, dimension));
            });
        });
        // Stored only after every check passed.
        this.defaultHierarchyBuilderIndex = defaultHierarchyBuilderIndex;
    }

    /**
     * Calls init with the default definition on every builder and ORs their array flags. The
     * sorter is chosen by chaining checkIsCompatible: with builders A and B both returning
     * sorters, A is checked against null and kept, then B is checked against A; if B refuses,
     * sorting is off for the whole dimension.
     */
    private void setupHierarchiesBuilder(IOlapBuilderTabularDataDef tabularData) {
        int size = hierarchyBuilders.size();
        hasArray = false;

        // Once false, sorters of later builders are no longer asked for.
        boolean useLineSolver = true;

        for (int i = 0; i < size; i++) {
            IOlapBuilderDimensionListener hierarchyBuilder = hierarchyBuilders.get(i);
            hierarchyBuilder.init(defaultHierarchyDef);
            if (useLineSolver) {
                IOlapBuilderDimensionListener.ILineSorter solver = hierarchyBuilder.getLineSorter();
                if (solver != null) {
                    // Stays set even if sorting is later disabled; with lineSorter null it is not
                    // filled.
                    rowsCache = new RowsCache(tabularData);
                    if (!solver.checkIsCompatible(lineSorter)) {
                        OlapLoggers.BUILDER.warn("Dimension [" + dimension.getNameX() + "], Hierarchies define incompatible auto-solvers , autosort disabled");
                        useLineSolver = false;
                        lineSorter = null;
                    } else {
                        lineSorter = solver;
                    }
                }
            }
            hasArray |= hierarchyBuilder.hasColumnDefWithArray();
        }
        if (lineSorter != null) {
            OlapLoggers.BUILDER.info("Dimension [" + dimension.getNameX() + "], autosort enabled");
        }
    }

    /**
     * Left empty: initialisation waits for the first row, when the table definition is at hand.
     */
    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingStarted(context, tabularData);
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context,
                            IOlapBuilderTabularDataDef originalTable,
                            IOlapBuilderTabularDataDef tabularData,
                            List<IOlapBuilderDataColumnDef> columns,
                            @Nullable IOlapBuilderTablePartitionKey partition,
                            int rowNb,
                            IOlapBuilderTableRow data) {

        // In offline write-only mode the row is accepted without building any member.
        if (context.isOfflineWriteOnly()) {
            return true;
        }

        synchronized (LOCK) {
            // Initialised from the table of the first row that arrives.
            if (hierarchyBuilders == null) {
                initOnFirstRow(tabularData);
            }
            if (!hasArray) {
                return onNewSingleRow(data);
            } else {
                return onNewArrayRow(data);
            }
        }
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        // Initialising here when no row arrived lets every builder still receive
        // onProcessingDataCompleted.
        if (hierarchyBuilders == null) {
            initOnFirstRow(tabularData);
        }

        // Buffered rows must be replayed before builders are told the data is complete.
        resolveLineSolver();

        int size = hierarchyBuilders.size();
        for (int i = 0; i < size; i++) {
            IOlapBuilderDimensionListener hierarchyBuilder = hierarchyBuilders.get(i);
            hierarchyBuilder.onProcessingDataCompleted(context);
        }

        // Stats are built only at debug level, and a RuntimeException while building them is
        // logged as a warning instead of failing completion.
        try {
            Logger logger = context.getLoggers().builder();
            if (logger.isDebugEnabled()) {
                List<OlapHierarchyStats> hierarchyStats = new ArrayList<>();
                for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                    hierarchyStats.add(hierarchy.createStats());
                }
                OlapDimensionStats dimStats = new OlapDimensionStats(dimension.getNameX(), hierarchyStats);

                StringBuilder sb = new StringBuilder();
                OlapSchemaStats.printDimensionStats(sb, dimStats);

                OlapLoggers.BUILDER.debug("[builder] dimension builder completed : " + dimension.getNameX() + " (" + CdStringUtils.formatNice(dimStats.getMemberCount()) + ")\n" + sb);
            }
        } catch (RuntimeException ex) {
            OlapLoggers.BUILDER.warn("[builder] dimension [" + dimension.getNameX() + "] stats error ", ex);
        }
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingFinally(context, tabularData);
    }

    /**
     * The decorator is fed to onNewSingleRow repeatedly with currentLine 0, 1, 2... For a row with
     * a 3-element list and a scalar column, three lines are processed and the scalar repeats on
     * each. The do-while always makes one pass, so a row with no list, or an empty list, yields
     * one line.
     */
    private boolean onNewArrayRow(IOlapBuilderTableRow data) {
        LineMultiplierDecorator decorator = new LineMultiplierDecorator(data);

        do {
            onNewSingleRow(decorator);
        } while (decorator.hasNewLine());

        return true;
    }

    private boolean onNewSingleRow(IOlapBuilderTableRow data) {
        // Cancellation is checked here too because buffered rows skip doOnNewSingleRow.
        if (lineSorter != null && !lineSorter.mightLoadLine(data)) {
            context.assertNotCancelling("add-member");
            // Buffered rows are replayed by the sorter in resolveLineSolver.
            rowsCache.add(data);
            return true;
        }

        return doOnNewSingleRow(data);
    }

    /**
     * Also passed to the sorter as the replay callback, so buffered and direct rows follow the
     * same steps.
     */
    private boolean doOnNewSingleRow(IOlapBuilderTableRow data) {
        context.assertNotCancelling("add-member");

        IOlapBuilderDimensionListener baseHierarchyBuilder = hierarchyBuilders.get(defaultHierarchyBuilderIndex);
        OlapMember baseMember = baseHierarchyBuilder.addToHierarchy(data);
        // Counted once per row handed to the default builder, even when it returns no member.
        dimension.incrementOnNewLoadRowToBuild();

        int size = hierarchyBuilders.size();
        for (int i = 0; i < size; i++) {
            if (i != defaultHierarchyBuilderIndex) {
                IOlapBuilderDimensionListener hierarchyBuilder = hierarchyBuilders.get(i);

                OlapMember member = hierarchyBuilder.addToHierarchy(data);
                if (member == null && baseMember != null) {
                    if (hierarchyBuilder.isAttributeHierarchy()) {
                        member = hierarchyBuilder.addMissingAttributeMember();
                        if (member == null) {
                            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_ATTRIBUTE_NOT_DEFINED, hierarchyBuilder.getHierarchyName(), baseMember.getNameX());
                        }
                    } else {
                        member = hierarchyBuilder.addMissingNoBaseHierarchyMember();
                    }
                }
                if (baseMember != null && member != null) {
                    hierarchyBuilder.addNoBaseBaseLink(member, baseMember);

                    addAttributeMember(baseMember, member);
                }
            }
        }
        return true;
    }

    /**
     * Registers member as an attribute of the base member side; used by the row path and exposed
     * statically.
     */
    public static void addAttributeMember(OlapMember baseMember, OlapMember member) {
        // no attributes are added to parent-child hierarchies
        if (member.getHierarchy().isParentChild()) {
            return;
        }

        // Auto attributes are on unless the schema disables them.
        boolean autoAttributes = !member.getDimension().getSchema().disableAutoAttributes();
        boolean hierIsAttribute = member.getHierarchy().isAttributeHierarchy();
        OlapLevel memberLevel = member.getLevel();
        boolean memberOfLastLevel = memberLevel.isLast();
        if (hierIsAttribute) {
            // For an attribute hierarchy, the member on the base side that carries this attribute
            // is looked up; with none found nothing is registered.
            OlapMember attributeBaseMember = OlapHierarchy.getAttributeMember(baseMember, member);
            if (attributeBaseMember != null) {
                int idx = attributeBaseMember.addAttributeMember(member);
                // A result of 0 or less reports a collision and encodes the colliding member's
                // data index as -idx - 1, so -3 points at index 2.
                if (idx <= 0) {
                    OlapMember collidingMember = memberLevel.getMemberAtDataIdx(-idx - 1);
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_ATTRIBUTE_NOT_UNIQUE, baseMember.getNameX(), member.getNameX(), collidingMember.getNameX());
                }
            }
        } else if (autoAttributes && memberOfLastLevel && baseMember.getLevel().isLast()) {
            baseMember.addAttributeMember(member);
        }
    }

    /**
     * Runs at most once: the finally block clears both fields even if replay throws, so no later
     * row is buffered.
     */
    private void resolveLineSolver() {
        if (lineSorter != null && rowsCache != null) {
            try {
                lineSorter.onEndProcessing(rowsCache.rows, this::doOnNewSingleRow);
            } finally {
                lineSorter = null;
                rowsCache = null;
            }
        }
    }

    /**
     * Reads through to the wrapped row; each list column yields its element at currentLine, and
     * maxSize records the longest list read so far.
     */
    private static final class LineMultiplierDecorator implements IOlapBuilderTableRow {
        private final IOlapBuilderTableRow tableRow;
        int currentLine;
        int maxSize;

        public LineMultiplierDecorator(IOlapBuilderTableRow tableRow) {
            this.tableRow = tableRow;
        }

        @Nullable
        @Override
        public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
            Comparable data = tableRow.getJavaNativeDataValue(columnDef);
            if (data instanceof CdIComparableList) {
                CdIComparableList dataArray = (CdIComparableList) data;
                maxSize = Math.max(maxSize, dataArray.size());
                // A list shorter than maxSize gives null on later lines.
                return currentLine < dataArray.size() ? dataArray.get(currentLine) : null;
            }
            return data;
        }

        public boolean hasNewLine() {
            return ++currentLine < maxSize;
        }
    }

    /**
     * Holds rows deferred by the sorter, each wrapped with the table's selected columns.
     */
    private static final class RowsCache {
        private final List<IOlapBuilderDataColumnDef> selectedColumns;
        private final int size;
        private final List<OlapBuilderBufferDataTableRow> rows = new ArrayList<>();

        RowsCache(IOlapBuilderTabularDataDef tabularData) {
            selectedColumns = tabularData.getSelectedColumns();
            // One slot per column index up to the highest selected one: indexes 0, 4 and 2 give 5.
            // With no selected column, getAsInt throws NoSuchElementException.
            size = tabularData.getSelectedColumns().stream().mapToInt(IOlapBuilderDataColumnDef::getIndex).max().getAsInt() + 1;
        }

        public void add(IOlapBuilderTableRow data) {
            rows.add(new OlapBuilderBufferDataTableRow(size, selectedColumns, data));
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }
    }
}
