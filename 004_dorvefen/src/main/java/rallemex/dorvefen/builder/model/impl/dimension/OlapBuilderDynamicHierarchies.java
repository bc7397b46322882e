/*
 * Generates extra hierarchy definitions from a table's columns, driven by rule strings that are
 * each wrapped in a Solver. A rule starting with a backslash is a case-insensitive regular
 * expression matched against column names, and its first capture group supplies derived text. Any
 * other non-empty rule matches every column and yields its own literal text. addDynamicBuilders
 * picks the candidate columns, groups them into hierarchies by the name rule, then builds a
 * parent-child hierarchy when any column matches that rule and a multi-level one otherwise,
 * applying the caption, all-member, folder and ordering rules. Failures are logged and drop one
 * hierarchy or all generated ones, while the given default hierarchies are kept.
 */
package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.collection.CdCollections;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderCommonHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;
import rallemex.dorvefen.enums.OlapFactHierarchyAggregationType;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * @category Public API
 */
public class OlapBuilderDynamicHierarchies
{
    //---------------------------------------------------------------------
    // INNER CLASSES
    //---------------------------------------------------------------------

    public static class Solver
    {
        /**
         * Set only for rules that start with a backslash, in which case stringPattern is null; at
         * most one of the two is non-null.
         */
        @Nullable
        private final Pattern pattern;
        private final String stringPattern;
        /**
         * Placeholder tokens that are replaced, position by position, in the literal rule text.
         * This is null for solvers made with the single-argument constructor.
         */
        private final String[] stringPatterParameter;

        public Solver(String definition)
        {
            // The null reaches the varargs parameter as a null array, so solvers built this way
            // never replace placeholders.
            this(definition, null);
        }

        public Solver(String definition, String ... stringPatterParameter)
        {
            this.stringPatterParameter = stringPatterParameter;
            if(CdStringUtils.isNotEmpty(definition))
            {
                // A leading backslash marks a regex and is stripped before compiling, so the rule
                // \geo_(.*) compiles as geo_(.*).
                if(definition.startsWith("\\"))
                {
                    try
                    {
                        this.pattern = Pattern.compile(definition.substring(1), Pattern.CASE_INSENSITIVE);
                    }
                    catch(RuntimeException ex)
                    {
                        // Bad regex syntax surfaces as a builder error that carries the full rule
                        // text and the parser message.
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.INVALID_JAVA_REGEXP, definition, ex.getMessage());
                    }
                    this.stringPattern = null;
                }
                else
                {
                    this.pattern = null;
                    this.stringPattern = CdStringUtils.isNotEmpty(definition) ? definition : null;
                }
            }
            else
            {
                // With an empty or null rule, matches never succeeds and group always returns the
                // default value.
                this.pattern = null;
                this.stringPattern = null;
            }
        }

        public boolean matches(IOlapBuilderDataColumnDef column)
        {
            // The regex must cover the whole column name, because matches is used rather than
            // find. Case is ignored.
            if(pattern!=null)
                return pattern.matcher(column.getName()).matches();
            // Without a regex, a non-empty literal rule accepts every column and an empty rule
            // accepts none.
            return stringPattern != null;
        }

        public String group(IOlapBuilderDataColumnDef column, String defaultValue)
        {
            return group(column, defaultValue, null);
        }

        public String group(IOlapBuilderDataColumnDef column, String defaultValue, String ... extraParameter)
        {
            if(this.pattern == null)
                return evaluateStringPattern(defaultValue, extraParameter);

            Matcher matcher = pattern.matcher(column.getName());
            try
            {
                // A regex with no capture group makes group(1) throw, and the catch falls back to
                // the default. A group that did not take part in the match yields null.
                return matcher.matches() ? matcher.group(1) : defaultValue;
            }
            catch (RuntimeException ex)
            {
                // do nothing
            }
            return defaultValue;
        }

        private String evaluateStringPattern(String defaultValue, String ... extraParameters)
        {
            // Literal text is returned as is when there are no placeholders; without literal text,
            // the default is returned.
            if(stringPattern == null)
                return defaultValue;
            if(stringPatterParameter==null)
                return stringPattern;

            // Only as many placeholders as both arrays cover are replaced. For example, the
            // all-member rule "All $HierarchyName" for hierarchy Region gives "All Region".
            int end = Math.min(stringPatterParameter.length, extraParameters.length);
            String ret = stringPattern;
            for(int i = 0; i < end; i++)
            {
                String pattern = stringPatterParameter[i];
                String parameter = extraParameters[i];
                // String.replace swaps every occurrence as plain text, not as a regex.
                ret = ret.replace(pattern, parameter);
            }
            return ret;
        }
    }

    //---------------------------------------------------------------------
    // MEMBERS
    //---------------------------------------------------------------------

    private final OlapDimension dimension;
    /**
     * When true, every selected column is a candidate, including columns already used by the
     * default hierarchies' levels.
     */
    private final boolean includeUsedColumn;
    /**
     * Decides which columns take part at all; build creates no instance when this rule is empty.
     */
    private final Solver dynHierIsColumn;
    private final Solver dynHierIsAttribute;
    private final Solver dynHierIsProperty;
    private final Solver dynHierName;
    private final Solver dynHierCaption;
    private final Solver dynHierLevelName;
    private final Solver dynAllMemberName;
    private final Solver dynIsKey;
    private final Solver dynIsOrderCol;
    private final Solver dynMissingAttributeName;
    private final Solver dynFolder;
    private final Solver dynIsParentChildHierarchy;
    private final Solver dynAddAllMemberToParentChild;
    private final Solver dynIsParentChildKeyCol;
    private final Solver dynIsParentChildIdCol;
    private final Solver dynIsParentChildParentIdCol;

    //---------------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------------

    private OlapBuilderDynamicHierarchies(OlapDimension dimension, boolean includeUsedColumn,
                                         String dynHierIsColumn, String dynHierIsAttribute, String dynHierIsProperty, String dynHierName, String dynHierCaption, String dynHierLevelName, String dynHierIsKey, String dynHierIsOrderCol, String dynIsAllMember, String dynFolder, String dynMissingAttributeName,
                                         String dynIsParentChildHierarchy, String dynIsParentChildKeyCol, String dynIsParentChildIdCol, String dynIsParentChildParentIdCol, String dynAddAllMemberToParentChild)
    {
        this.dimension = dimension;
        this.includeUsedColumn = includeUsedColumn;
        this.dynHierIsColumn = new Solver(dynHierIsColumn);
        this.dynHierIsAttribute = new Solver(dynHierIsAttribute);
        this.dynHierIsProperty = new Solver(dynHierIsProperty);
        this.dynHierName = new Solver(dynHierName);
        this.dynHierCaption = new Solver(dynHierCaption);
        this.dynHierLevelName = new Solver(dynHierLevelName);
        this.dynIsKey = new Solver(dynHierIsKey);
        this.dynIsOrderCol = new Solver(dynHierIsOrderCol);
        // Only this solver gets placeholders, so its literal text can refer to $HierarchyName and
        // $HierarchyCaption.
        this.dynAllMemberName = new Solver(dynIsAllMember, "$HierarchyName", "$HierarchyCaption");
        this.dynFolder = new Solver(dynFolder);
        this.dynMissingAttributeName = new Solver(dynMissingAttributeName);
        this.dynIsParentChildHierarchy = new Solver(dynIsParentChildHierarchy);
        this.dynIsParentChildIdCol = new Solver(dynIsParentChildIdCol);
        this.dynIsParentChildKeyCol = new Solver(dynIsParentChildKeyCol);
        this.dynIsParentChildParentIdCol = new Solver(dynIsParentChildParentIdCol);
        this.dynAddAllMemberToParentChild = new Solver(dynAddAllMemberToParentChild);
    }

    //---------------------------------------------------------------------
    // BUILD
    //---------------------------------------------------------------------

    public static OlapBuilderDynamicHierarchies build(OlapDimension dimension, boolean includeUsedColumn,
                                                      String dynHierIsColumn, String dynHierIsAttribute, String dynHierIsProperty, String dynHierName, String dynHierCaption, String dynHierLevelName, String dynHierIsKey, String dynHierIsOrderCol, String dynIsAllMember, String dynFolder, String dynMissingAttributeName,
                                                      String dynHierIsParentChildHierarchy, String dynIsParentChildKeyCol, String dynIsIdCol, String dynIsParentIdCol, String dynAddAllMemberToParentChild)
    {
        // A null return means no dynamic hierarchies are configured, so callers must test for it.
        if(CdStringUtils.isEmpty(dynHierIsColumn))
            return null;
        return new OlapBuilderDynamicHierarchies(dimension, includeUsedColumn,
                dynHierIsColumn, dynHierIsAttribute, dynHierIsProperty, dynHierName, dynHierCaption, dynHierLevelName, dynHierIsKey, dynHierIsOrderCol, dynIsAllMember, dynFolder, dynMissingAttributeName,
                dynHierIsParentChildHierarchy, dynIsParentChildKeyCol, dynIsIdCol, dynIsParentIdCol, dynAddAllMemberToParentChild);
    }

    //---------------------------------------------------------------------
    // LOGIC
    //---------------------------------------------------------------------

    public List<? extends IOlapBuilderHierarchyDef> addDynamicBuilders(OlapBuilderContext context, List<? extends IOlapBuilderHierarchyDef> defaultHierarchies, IOlapBuilderTabularDataDef tabularData)
    {
        // The copy is made before generation, so the defaults survive even if generation throws.
        List<IOlapBuilderHierarchyDef> hs = new ArrayList<>(defaultHierarchies);
        try
        {
            List<? extends IOlapBuilderHierarchyDef> additionalHierarchyBuilders = createDynamicBuilders(context, defaultHierarchies, tabularData);
            hs.addAll(additionalHierarchyBuilders);
        }
        catch(RuntimeException ex)
        {
            // Any runtime failure here drops every generated hierarchy but still returns the
            // defaults.
            OlapLoggers.BUILDER.error("[dynamic-hierarchies] could not create the dynamic hierarchies", ex);
        }
        return hs;
    }

    private List<? extends IOlapBuilderHierarchyDef> createDynamicBuilders(OlapBuilderContext context, List<? extends IOlapBuilderHierarchyDef> defaultHierarchies, IOlapBuilderTabularDataDef tabularData)
    {
        List<IOlapBuilderDataColumnDef> tableCols;
        if(this.includeUsedColumn)
            tableCols = tabularData.getSelectedColumns();
        else
        {
            // Collects the columns that any level of a default hierarchy uses as a key column or a
            // name column, so that they are not reused.
            Set<IOlapBuilderDataColumnDef> usedColumns = defaultHierarchies.stream()
                    .flatMap(builder-> builder.getLevels().stream())
                    .flatMap(levelDef -> CdCollections.join(levelDef.getKeyColumns(), levelDef.getNameColumn()).stream())
                    .collect(Collectors.toSet());

            tableCols = tabularData.getSelectedColumns().stream().filter(c->!usedColumns.contains(c)).collect(Collectors.toList());
        }
        // Each column's hierarchy name is the first capture group of the name regex, or the column
        // name when there is no match or no rule. A literal name rule puts all matching columns
        // under that one text. For example, the rule \([a-z]+)_.* puts Geo_City and Geo_Country
        // into hierarchy Geo.
        Map<String, List<IOlapBuilderDataColumnDef>> newHierarchies = tableCols.stream().filter(dynHierIsColumn::matches)
                .collect(Collectors.groupingBy(c -> dynHierName.group(c, c.getName())));

        // Groups with an empty key are dropped, as are failed builds (null). The rest are sorted
        // by name ignoring case, so the output order does not depend on map ordering.
        return newHierarchies.entrySet().stream().filter(e-> CdStringUtils.isNotEmpty(e.getKey()))
                .map(this::createDynamicBuilder)
                .filter(Objects::nonNull)
                .sorted((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()))
                .collect(Collectors.toList());
    }

    private OlapBuilderCommonHierarchy createDynamicBuilder(Map.Entry<String, List<IOlapBuilderDataColumnDef>> entry)
    {
        String hierName = entry.getKey();
        List<IOlapBuilderDataColumnDef> hierColumns = entry.getValue();

        try
        {
            // A single matching column makes the whole group parent-child.
            boolean isParentChildHierarchy = hierColumns.stream()
                    .anyMatch(dynIsParentChildHierarchy::matches);

            // Special columns feed keys, ordering or parent-child links and never become levels or
            // member-name columns.
            Predicate<IOlapBuilderDataColumnDef> isNotSpecialColumn = c -> !dynIsKey.matches(c) && !dynIsOrderCol.matches(c) && !dynIsParentChildKeyCol.matches(c) && !dynIsParentChildIdCol.matches(c) && !dynIsParentChildParentIdCol.matches(c);

            OlapBuilderCommonHierarchy hier;
            if(!isParentChildHierarchy)
            {
                hier = createMultiLevelHierachy(hierColumns, hierName, isNotSpecialColumn);
            }
            else
            {
                hier = createParentChildHierarchy(hierColumns, isNotSpecialColumn, hierName);
            }

            // Null means no usable level or name column was found, so nothing is generated for
            // this group.
            if(hier==null)
                return null;

            // caption

            hierColumns.stream()
                    .map(c -> dynHierCaption.group(c, null))
                    .filter(CdStringUtils::isNotEmpty)
                    .findFirst()
                    .ifPresent(hier::setCaption);

            // all member

            String captionForAllMember = CdStringUtils.isEmpty(hier.getCaption()) ? hierName : hier.getCaption();
            // The caption was just taken from the first column whose caption rule gave non-empty
            // text. The all-member name comes only from the first non-special column, with
            // $HierarchyName replaced by the hierarchy name and $HierarchyCaption by that caption,
            // or by the name when no caption was set.
            Optional<String> allMember = hierColumns.stream()
                    .filter(isNotSpecialColumn::test)
                    .map(c -> dynAllMemberName.group(c, null, hierName, captionForAllMember))
                    .findFirst();


            if(allMember.isPresent())
            {
                String n = allMember.get();
                // The all level is turned on only when a non-empty name came out; otherwise the
                // hierarchy keeps the setting its constructor gave it.
                if(CdStringUtils.isNotEmpty(n))
                {
                    hier.setHasAllLevel(true);
                    hier.setAllMemberNameForDynHier(n);
                }
            }

            // As with the all member, the folder comes only from the first non-special column.
            hierColumns.stream().filter(isNotSpecialColumn)
                    .findFirst()
                    .ifPresent(c -> {
                        String folder = dynFolder.group(c, null);
                        if (CdStringUtils.isNotEmpty(folder))
                            hier.setFolderName(folder);
                    });

            // Hierarchies that the dimension does not already have under this name get index -2,
            // while existing ones keep their index.
            OlapHierarchy hierarchy = dimension.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, hier.getName());
            if(hierarchy==null)
                hier.setTupleDimensionalityIndex(-2); // do not change it
            return hier;
        }
        catch(RuntimeException ex)
        {
            // Any runtime failure while building, such as a missing id column or two key columns
            // with the same level name, drops only this hierarchy.
            OlapLoggers.BUILDER.error("[dynamic-hierarchies] could not create the dynamic hierarchy [" + hierName + "]", ex);
        }
        return null;
    }

    @Nullable
    private OlapBuilderParentChildHierarchy createParentChildHierarchy(List<IOlapBuilderDataColumnDef> hierColumns, Predicate<IOlapBuilderDataColumnDef> isNotSpecialColumn, String hierName)
    {
        // Only the first non-special column is mapped, because findFirst stops the lazy stream
        // there; that column becomes the member-name column.
        OlapBuilderParentChildHierarchy hier = hierColumns.stream().filter(isNotSpecialColumn)
                .map(c ->
                {
                    Optional<IOlapBuilderDataColumnDef> keyColumns = hierColumns.stream().filter(dynIsParentChildKeyCol::matches).findAny();
                    Optional<IOlapBuilderDataColumnDef> id = hierColumns.stream().filter(dynIsParentChildIdCol::matches).findAny();
                    Optional<IOlapBuilderDataColumnDef> parentIdCol = hierColumns.stream().filter(dynIsParentChildParentIdCol::matches).findAny();

                    IOlapBuilderDataColumnDef cmemberName = c;
                    // get throws NoSuchElementException when no id column matched, and likewise
                    // for the parent id below. The caller catches it and skips the hierarchy. The
                    // member key falls back to the id column.
                    IOlapBuilderDataColumnDef cId = id.get();
                    IOlapBuilderDataColumnDef cmemberKey = keyColumns.orElse(cId);
                    IOlapBuilderDataColumnDef cParentId = parentIdCol.get();

                    OlapBuilderParentChildHierarchy parentChildHier = new OlapBuilderParentChildHierarchy(hierName, false, cId, cParentId, cmemberKey, cmemberName);


                    // target dimension couldn't have an all member
                    // dim.Hier.[All]
                    boolean addAllMember = dynAddAllMemberToParentChild.matches(c);
                    // An all member is kept only when the add-all rule matches the name column, so
                    // a literal add-all rule keeps it every time.
                    if(!addAllMember)
                    {
                        // all member disabled
                        parentChildHier.setFirstLevelIsAll();
                    }

                    parentChildHier.setFactAggregationType(OlapFactHierarchyAggregationType.MEMBER_ONLY);

                    // The level name pattern defaults to the hierarchy name when the level rule
                    // does not match.
                    String levelName = dynHierLevelName.group(c, hierName);
                    if (CdStringUtils.isNotEmpty(levelName))
                        parentChildHier.setLevelNamePattern(levelName);

                    // order members


                    Optional<IOlapBuilderDataColumnDef> orderColumns = hierColumns.stream().filter(dynIsOrderCol::matches).findAny();
                    // A matching order column takes precedence over the order type marker written
                    // in the name column.
                    if (orderColumns.isPresent())
                    {
                        parentChildHier.setOrderMembersByType(OlapMemberOrderByType.BY_COLUMN);
                        parentChildHier.setOrderMembersColumn(orderColumns.get());
                    }
                    else
                        parentChildHier.setOrderMembersByType(getEnumFromCol(c, OlapMemberOrderByType.values(), OlapMemberOrderByType.BY_KEY));

                    // The order kind comes from a ":" marker in the name column and is ascending
                    // by default.
                    parentChildHier.setOrderKind(getEnumFromCol(c, OlapMemberOrderKind.values(), OlapMemberOrderKind.ASC));
                    return parentChildHier;
                })
                .findFirst()
                .orElse(null);
        return hier;
    }

    @Nullable
    private OlapBuilderCommonHierarchy createMultiLevelHierachy(List<IOlapBuilderDataColumnDef> hierColumns, String hierName,
                                                                Predicate<IOlapBuilderDataColumnDef> isNotSpecialColumn)
    {
        // toMap throws IllegalStateException when two key columns yield the same level name, and
        // createDynamicBuilder catches it.
        Map<String, IOlapBuilderDataColumnDef> keyColumns = hierColumns.stream()
                .filter(dynIsKey::matches)
                .collect(Collectors.toMap(c -> dynHierLevelName.group(c, hierName), Function.identity()));

        Map<String, IOlapBuilderDataColumnDef> orderColumns = hierColumns.stream()
                .filter(dynIsOrderCol::matches)
                .collect(Collectors.toMap(c -> dynHierLevelName.group(c, hierName), Function.identity()));

        // Makes one level per non-special column, in column order. A column whose level name comes
        // out empty is skipped.
        List<IOlapBuilderHierarchyLevelDef> levels = hierColumns.stream()
                .filter(isNotSpecialColumn)
                .map(c ->
                {
                    String levelName = dynHierLevelName.group(c, hierName);
                    if (CdStringUtils.isEmpty(levelName))
                        return null;

                    // Key and order columns join a level by yielding the same level name; when
                    // none does, the key column is null.
                    IOlapBuilderDataColumnDef keyColumn = keyColumns.get(levelName);
                    IOlapBuilderDataColumnDef orderColumn = orderColumns.get(levelName);

                    OlapBuilderHierarchyLevel builder = new OlapBuilderHierarchyLevel(levelName, c, keyColumn);
                    builder.setOrderMembersByType(getEnumFromCol(c, OlapMemberOrderByType.values(), OlapMemberOrderByType.BY_KEY));
                    builder.setOrderKind(getEnumFromCol(c, OlapMemberOrderKind.values(), OlapMemberOrderKind.ASC));

                    // The order column replaces the ordering type read from the marker just above.
                    if (orderColumn != null)
                    {
                        builder.setOrderMembersByType(OlapMemberOrderByType.BY_COLUMN);
                        builder.setOrderMembersColumn(orderColumn);
                    }

                    // Sets replacement text for null attributes only when the rule gives non-empty
                    // text for this column.
                    String missingAttributeName = dynMissingAttributeName.group(c, null);
                    if (CdStringUtils.isNotEmpty(missingAttributeName))
                        builder.setAttributeNameIfNull(missingAttributeName);

                    return builder;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // With no levels, null is returned and the group is skipped.
        if (levels.isEmpty())
            return null;

        return new OlapBuilderMultiLevelHierarchy(hierName, false, levels);
    }

    private static <T extends Enum<T>> T getEnumFromCol(IOlapBuilderDataColumnDef c, T[] values, T defaultValue)
    {
        String definition = c.getName();

        // The match is a case-sensitive substring check in declaration order, so the first
        // constant whose ":" + name appears in the column name wins. A column name containing
        // ":ASC" selects ASC unless a constant declared earlier also has its marker there.
        for(int i = 0, n = values.length; i < n; i++)
        {
            String enumName = values[i].name();
            if(definition.contains(":" + enumName))
                return values[i];
        }
        return defaultValue;
    }
}
