/*
 * Builds an Excel (.xls) localization template for a builder schema: one sheet whose rows pair an
 * entity's MDX unique name with its default name, plus one column per locale holding that locale's
 * value. generateXlsFile serializes the workbook that generateXlsWorkBook fills, and
 * generateXlsWorkBook gets its ordered entity list from generateRows. generateRows runs separate
 * collecting passes over dimensions and hierarchies, levels, cubes, measure groups and measures,
 * and calculated members compiled from the schema's MDX script. It then adds a fixed Measures row
 * and, optionally, the members of the loaded schema. Each of these six passes catches and logs its
 * own exceptions, so one failing pass still leaves the rows of the others. Localization tags that
 * match no generated unique name are appended after the entity rows.
 */
package rallemex.dorvefen.ux.builder.queries.localization;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCalcMemberDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderScript;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptExecutionInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.calcmember.OlapCreateCalcMemberStatementInstr;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import gnu.trove.THashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state: every method is static, and data passes only through the workbook and the row
 * list handed down within one call.
 */
public class UxSchemaLocalizationHelper {

    /**
     * The lock is passed on to every traversal of the builder schema. When loadedSchema is null,
     * member rows are left out even if withMembers is true.
     */
    public static byte[] generateXlsFile(@NotNull UxQueryContext context,
                                         @NotNull UxBuilderSchemaLock lock,
                                         @NotNull UxBuilderSchema schema,
                                         @Nullable OlapSchema loadedSchema,
                                         @NotNull OlapSchemaLocalization localization,
                                         boolean withMembers) throws IOException {
        // Starts as null so the finally block can run even when workbook generation throws before
        // the stream exists.
        ByteArrayOutputStream out = null;
        try {
            HSSFWorkbook wb = generateXlsWorkBook(context, lock, schema, loadedSchema, localization, withMembers);

            out = new ByteArrayOutputStream();
            wb.write(out);
            // Flushes before the bytes are read so that everything the workbook wrote is in the
            // returned array.
            out.flush();

            return out.toByteArray();
        } finally {
            // closeQuietly tolerates a null stream and swallows close errors, so an exception from
            // generation or writing is the one that propagates.
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Layout: row 0 is the header, column 0 holds unique names, column 1 holds default names, and
     * columns 2 onward hold one locale each in sorted order.
     */
    private static HSSFWorkbook generateXlsWorkBook(@NotNull UxQueryContext context,
                                                    @NotNull UxBuilderSchemaLock lock,
                                                    @NotNull UxBuilderSchema schema,
                                                    @Nullable OlapSchema loadedSchema,
                                                    @NotNull OlapSchemaLocalization localization,
                                                    boolean withMembers) {

        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();

        int rowIdx = 0;

        // add heading
        List<String> locales = new ArrayList<>(localization.getLocaleNames());
        // Case-insensitive sorting makes the column order independent of the order getLocaleNames
        // returns. The header loop and both value loops iterate this same list, so values land
        // under the right locale; for example, "fr", "DE", "en" become columns 2, 3, 4 as DE, en,
        // fr.
        locales.sort(String::compareToIgnoreCase);

        HSSFRow header = sheet.createRow(rowIdx++);

        HSSFCell uniqueNameHeaderCell = header.createCell(0);
        uniqueNameHeaderCell.setCellValue("UNIQUE_NANE");

        HSSFCell nameHeaderCell = header.createCell(1);
        nameHeaderCell.setCellValue("NAME");

        // Locale columns start after the unique-name and name columns.
        int col = 2;
        for (String locale : locales) {
            HSSFCell localeHeaderCell = header.createCell(col++);
            localeHeaderCell.setCellValue(locale);
        }

        // tags of all locales; the ones not matching a schema entity are appended at the end
        final Set<String> tags = new HashSet<>();
        // Union of every locale's tags; being a set, a tag present in several locales yields one
        // trailing row, and its iteration order, hence the order of trailing rows, is unspecified.
        for (String locale : locales) {
            tags.addAll(localization.getTags(locale));
        }

        // schema entities
        SchemaEntityList schemaEntities = generateRows(context, lock, schema, loadedSchema, withMembers);
        // Rows follow exactly the order generateRows produced, one sheet row per list entry.
        for (SchemaEntity schemaEntity : schemaEntities) {
            final String uniqueName = schemaEntity.uniqueName();

            HSSFRow sheetRow = sheet.createRow(rowIdx++);

            HSSFCell uniqueNameCell = sheetRow.createCell(0);
            uniqueNameCell.setCellValue(uniqueName);

            HSSFCell nameCell = sheetRow.createCell(1);
            nameCell.setCellValue(schemaEntity.name());

            int valueCol = 2;
            for (String locale : locales) {
                // A locale without a value for this unique name still gets a cell, written as an
                // empty string.
                String value = localization.getValue(locale, uniqueName);
                HSSFCell valueCell = sheetRow.createCell(valueCol++);
                valueCell.setCellValue(value != null ? value : "");
            }

            // Removal uses exact, case-sensitive String equality, so a tag differing from a unique
            // name only in case is still written again as a trailing row.
            tags.remove(uniqueName);
        }

        // remaining tags
        for (final String tag : tags) {
            // Trailing tag rows leave column 1 empty because no schema name is known for them.
            HSSFRow sheetRow = sheet.createRow(rowIdx++);

            HSSFCell tagCell = sheetRow.createCell(0);
            tagCell.setCellValue(tag);

            int valueCol = 2;
            for (String locale : locales) {
                String value = localization.getValue(locale, tag);
                HSSFCell valueCell = sheetRow.createCell(valueCol++);
                valueCell.setCellValue(value != null ? value : "");
            }
        }

        return wb;
    }

    /**
     * The call order A to G fixes the row order of the sheet. The Measures row is added outside
     * any try block, while every other pass guards itself.
     */
    private static SchemaEntityList generateRows(@NotNull UxQueryContext context,
                                                 @NotNull UxBuilderSchemaLock lock,
                                                 @NotNull UxBuilderSchema schema,
                                                 @Nullable OlapSchema loadedSchema,
                                                 boolean withMembers) {
        SchemaEntityList rows = new SchemaEntityList();

        // A: get hierarchy rows
        generateHierarchyRows(rows, lock, schema);

        // B: get level rows
        generateLevelRows(rows, lock, schema);

        // C: get cube rows
        generateCubeRows(rows, lock, schema);

        // D: get facts rows
        generateCubeFacts(rows, lock, schema);

        // E: get other calc. members rows
        generateScriptCalcMembers(rows, context, lock, schema);

        // F: fixed
        rows.addSchemaEntity("[Measures]", "Measures");

        // G: get members rows
        if (withMembers && loadedSchema != null) {
            // Member rows come last because they can be numerous and the loop stops early on
            // cancellation.
            generateMembersRows(rows, context, loadedSchema);
        }

        return rows;
    }

    /**
     * For each dimension, adds the dimension row, then each hierarchy row, then for hierarchies
     * with an all member the all-level and all-member rows directly under the hierarchy. For
     * dimension Geo, hierarchy City and all member "All Cities", with names that escaping leaves
     * as they are, the rows are "[Geo]", "[Geo].[City]" and "[Geo].[City].[All Cities]".
     */
    private static void generateHierarchyRows(@NotNull SchemaEntityList rows,
                                              @NotNull UxBuilderSchemaLock lock,
                                              @NotNull UxBuilderSchema schema) {
        try {
            schema.forEachDimension(lock, dimension -> {

                String dimensionUniqueName = generateUniqueName(dimension);
                // A nameless dimension gets no row; its hierarchies are still visited, but their
                // unique names are then null as well.
                if (!CdStringUtils.isEmpty(dimensionUniqueName)) {
                    rows.addSchemaEntity(dimensionUniqueName, dimension.getName());
                }

                // foreach hierarchy
                List<IOlapBuilderHierarchyDef> hierarchies = dimension.getHierarchies();
                for (IOlapBuilderHierarchyDef hierarchy : hierarchies) {
                    final String uniqueName = generateUniqueName(dimension, hierarchy);
                    if (!CdStringUtils.isEmpty(uniqueName)) {
                        rows.addSchemaEntity(uniqueName, hierarchy.getName());
                    }

                    // foreach all level
                    if (hierarchy.hasAll()) {
                        String allLevelName = hierarchy.getAllLevelName();
                        if (!CdStringUtils.isEmpty(allLevelName)) {
                            String allLevelNameUniqueName = generateUniqueName(dimension, hierarchy, allLevelName);
                            if (!CdStringUtils.isEmpty(allLevelNameUniqueName)) {
                                rows.addSchemaEntity(allLevelNameUniqueName, allLevelName);
                            }
                        }

                        String allMemberName = hierarchy.getAllMemberName();
                        if (!CdStringUtils.isEmpty(allMemberName)) {
                            String allMemberNameUniqueName = generateUniqueName(dimension, hierarchy, allMemberName);
                            if (!CdStringUtils.isEmpty(allMemberNameUniqueName)) {
                                rows.addSchemaEntity(allMemberNameUniqueName, allMemberName);
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // A failure stops this pass where it was, keeps rows already added and lets the
            // remaining passes run.
            OlapLoggers.BUILDER.warn("[localization] could not generate hierarchy template", ex);
        }
    }

    /**
     * Walks the same dimension and hierarchy tree as the hierarchy pass, adding one row per level
     * under its hierarchy, e.g. "[Geo].[City].[Country]".
     */
    private static void generateLevelRows(@NotNull SchemaEntityList rows,
                                          @NotNull UxBuilderSchemaLock lock,
                                          @NotNull UxBuilderSchema schema) {
        try {
            schema.forEachDimension(lock, dimension -> {

                // foreach hierarchy
                List<IOlapBuilderHierarchyDef> hierarchies = dimension.getHierarchies();
                for (IOlapBuilderHierarchyDef hierarchy : hierarchies) {

                    // foreach level
                    List<IOlapBuilderHierarchyLevelDef> levels = hierarchy.getLevels();
                    for (IOlapBuilderHierarchyLevelDef level : levels) {
                        final String uniqueName = generateUniqueName(dimension, hierarchy, level);
                        if (!CdStringUtils.isEmpty(uniqueName)) {
                            rows.addSchemaEntity(uniqueName, level.getName());
                        }

                        // foreach all level
                        if (hierarchy.hasAll()) {
                            String allLevelName = hierarchy.getAllLevelName();
                            if (!CdStringUtils.isEmpty(allLevelName)) {
                                String allLevelNameUniqueName = generateUniqueName(dimension, hierarchy, allLevelName);
                                if (!CdStringUtils.isEmpty(allLevelNameUniqueName)) {
                                    rows.addSchemaEntity(allLevelNameUniqueName, allLevelName);
                                }
                            }

                            String allMemberName = hierarchy.getAllMemberName();
                            if (!CdStringUtils.isEmpty(allMemberName)) {
                                String allMemberNameUniqueName = generateUniqueName(dimension, hierarchy, allMemberName);
                                if (!CdStringUtils.isEmpty(allMemberNameUniqueName)) {
                                    rows.addSchemaEntity(allMemberNameUniqueName, allMemberName);
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {
            OlapLoggers.BUILDER.warn("[localization] could not generate level template", ex);
        }
    }

    /**
     * Adds one row per named cube, such as "[Sales]".
     */
    private static void generateCubeRows(@NotNull SchemaEntityList rows,
                                         @NotNull UxBuilderSchemaLock lock,
                                         @NotNull UxBuilderSchema schema) {
        try {
            schema.forEachCubes(lock, cube -> {
                final String uniqueName = generateUniqueName(cube);
                if (!CdStringUtils.isEmpty(uniqueName)) {
                    rows.addSchemaEntity(uniqueName, cube.getName());
                }
            });
        } catch (Exception ex) {
            OlapLoggers.BUILDER.warn("[localization] could not generate cube template", ex);
        }
    }

    /**
     * For each measure group with its cube, adds the group row "[cube].[group]", then each defined
     * measure as "[cube].[Measures].[measure]" with its display-folder row, then the cube's
     * calculated measures under their stored names.
     */
    private static void generateCubeFacts(@NotNull SchemaEntityList rows,
                                          @NotNull UxBuilderSchemaLock lock,
                                          @NotNull UxBuilderSchema schema) {
        try {
            schema.forEachMeasureGroups(lock, facts -> {
                final IOlapBuilderCubeDef cube = facts.cube;
                final IOlapBuilderBaseFactsDef measureGroup = facts.measureGroup;

                final String uniqueName = generateUniqueName(cube, measureGroup);
                if (!CdStringUtils.isEmpty(uniqueName)) {
                    rows.addSchemaEntity(uniqueName, measureGroup.getName());
                }

                // children
                List<IOlapBuilderMeasureDef> measures = measureGroup.getDefinedMeasures();
                // A null measure list is treated like an empty one and adds no rows.
                if (measures != null) {
                    for (IOlapBuilderMeasureDef measure : measures) {
                        final String measureUniqueName = generateUniqueName(cube, measure);
                        if (!CdStringUtils.isEmpty(measureUniqueName)) {
                            addRowWithDisplayFolder(rows, measureUniqueName, measure.getName());
                        }
                    }
                }

                List<IOlapBuilderCalcMemberDef> calcMeasures = cube.getCalcMeasures();
                if (calcMeasures != null) {
                    for (IOlapBuilderCalcMemberDef measure : calcMeasures) {
                        // Calculated measures defined on the cube use their stored name as the
                        // unique name, with no cube prefix or escaping, unlike defined measures.
                        final String measureUniqueName = generateUniqueName(measure);
                        if (!CdStringUtils.isEmpty(measureUniqueName)) {
                            addRowWithDisplayFolder(rows, measureUniqueName, measure.getName());
                        }
                    }
                }
            });
        } catch (Exception ex) {
            OlapLoggers.BUILDER.warn("[localization] could not generate facts template", ex);
        }
    }

    /**
     * Adds the entity row and a second row whose unique name ends in ".[DISPLAY_FOLDER]", so the
     * display folder gets its own per-locale cells; the second row has no default name. Example:
     * "[Sales].[Measures].[Amount]" also yields "[Sales].[Measures].[Amount].[DISPLAY_FOLDER]".
     */
    private static void addRowWithDisplayFolder(@NotNull SchemaEntityList rows,
                                                String uniqueName,
                                                String name) {
        rows.addSchemaEntity(uniqueName, name);
        rows.addSchemaEntity(uniqueName + ".[DISPLAY_FOLDER]", null);
    }

    private static void generateScriptCalcMembers(@NotNull SchemaEntityList rows,
                                                  @NotNull UxQueryContext context,
                                                  @NotNull UxBuilderSchemaLock lock,
                                                  @NotNull UxBuilderSchema schema) {
        try {
            // The dimension and cube name sets hash case-insensitively, so script identifiers
            // match them whatever their casing.
            Set<String> dimensions = new THashSet<>(schema.getDimensionNames(lock), OlapCaseInsensitiveName.HASHING_STRATEGY);
            Set<String> cubes = new THashSet<>(schema.getCubeNames(lock), OlapCaseInsensitiveName.HASHING_STRATEGY);
            // The first cube stands in for measures the script names without a cube.
            String cube0 = schema.getFirstCubeName(lock);

            // compile script
            OlapBuilderScript script = schema.getScript(lock);

            // The script is identified as "<schema>.<script>", and that string is passed both as
            // the script name and as the last compile argument.
            final String scriptName = schema.getName() + "." + script.getName();
            final String mdx = script.getContent();

            final OlapEngineRequestContext requestContext = context.getOlapEngineRequestContext();
            final OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(requestContext);
            final OlapEngineMdxScriptCompilationInfo compilationInfo = mdxHelper.compileMdxScript(schema.getName(),
                                                                                                  scriptName,
                                                                                                  mdx,
                                                                                                  scriptName);
            // Calculated members are collected only when getResult() is null and a script
            // instruction was produced; otherwise the pass adds nothing and does not log.
            if (compilationInfo.getResult() == null) {
                if (compilationInfo.getScriptInstr() != null) {
                    OlapEngineMdxScriptExecutionInfo executionInfo = compilationInfo.asExecutionInfo();
                    // Statements are taken from the builder phase-I view of the execution info,
                    // not from the compilation info directly.
                    OlapEngineMdxScriptExecutionInfo phaseI = executionInfo.asBuilderPhaseI();

                    OlapScriptInstr instr = phaseI.getScriptInstr();
                    List<OlapStatementInstr> statements = instr.getStatements();
                    for (OlapStatementInstr statement : statements) {
                        // Only calculated-member creation statements add rows; every other
                        // statement kind is ignored.
                        if (statement instanceof OlapCreateCalcMemberStatementInstr calc) {
                            generateScriptCalcMember(rows, dimensions, cubes, cube0, calc);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            OlapLoggers.BUILDER.warn("[localization] could not generate calc. measures template", ex);
        }
    }

    /**
     * Sorts a calculated member by its identifier: all and key identifiers are skipped, while a
     * first part naming a dimension gives a plain row with no display folder. One part means a
     * measure of the first cube, and two parts mean a measure of the first cube when the first
     * part is "Measures", or of the named cube. Three parts are used as written; other part counts
     * add nothing. E.g. "[Measures].[Margin]" with first cube Sales gives
     * "[Sales].[Measures].[Margin]" plus its display-folder row.
     */
    private static void generateScriptCalcMember(@NotNull SchemaEntityList rows,
                                                 @NotNull Set<String> dimensions,
                                                 @NotNull Set<String> cubes,
                                                 String cube0,
                                                 @NotNull OlapCreateCalcMemberStatementInstr statement) {
        final OlapEntityIdentifier id = statement.getId();
        if (id.isAll() || id.isKey()) {
            return;
        }

        String firstPart = id.getFirstPartAsName();
        // The dimension test comes first, so it wins over the part-count branches whatever the
        // identifier's length.
        if (dimensions.contains(firstPart)) {
            String row = id.asMdxString();
            if (row != null) {
                rows.addSchemaEntity(row, id.getLastPartAsName());
            }
        } else if (id.getPartCount() == 1) {
            // Without any cube there is no default cube, and single-part measures are dropped.
            if (cube0 != null) {
                addRowWithDisplayFolder(rows,
                                        "[" + CdMdxUtils.escape(cube0) + "].[Measures].[" + CdMdxUtils.escape(id.getLastPartAsName()) + "]",
                                        id.getLastPartAsName());
            }
        } else if (id.getPartCount() == 2) {
            // Matched case-insensitively, so "[MEASURES].[X]" is handled like "[Measures].[X]".
            if ("measures".equalsIgnoreCase(firstPart)) {
                if (cube0 != null) {
                    addRowWithDisplayFolder(rows,
                                            "[" + CdMdxUtils.escape(cube0) + "].[Measures].[" + CdMdxUtils.escape(id.getLastPartAsName()) + "]",
                                            id.getLastPartAsName());
                }
            } else if (cubes.contains(firstPart)) {
                // The cube part keeps the casing written in the script, not the casing of the
                // schema's cube name; "[sales].[Margin]" becomes "[sales].[Measures].[Margin]".
                addRowWithDisplayFolder(rows,
                                        "[" + CdMdxUtils.escape(firstPart) + "].[Measures].[" + CdMdxUtils.escape(id.getLastPartAsName()) + "]",
                                        id.getLastPartAsName());
            }
        } else if (id.getPartCount() == 3) {
            // Three-part identifiers are taken from asMdxString as they are, and a null result
            // adds nothing.
            String row = id.asMdxString();
            if (row != null) {
                addRowWithDisplayFolder(rows, row, id.getLastPartAsName());
            }
        }
    }

    /**
     * Walks every non-measures dimension and each of its hierarchies in the loaded schema, adding
     * one row per member that is not an all member. The row uses the unique name in the
     * default-values naming context and getNameX as the name.
     */
    private static void generateMembersRows(@NotNull SchemaEntityList rows,
                                            @NotNull UxQueryContext context,
                                            @NotNull OlapSchema schema) {
        try {
            List<OlapDimension> dimensions = schema.getDimensions();
            for (final OlapDimension dimension : dimensions) {
                if (dimension.isMeasures()) {
                    continue;
                }

                List<OlapHierarchy> hierarchies = dimension.getHierarchies();
                for (final OlapHierarchy hierarchy : hierarchies) {
                    // Counter restarts for each hierarchy and counts only members that are not all
                    // members, because those are skipped before the increment.
                    int counter = 0;
                    OlapTupleSet<OlapMember> hMembers = hierarchy.getMembers();
                    OlapIterator<OlapMember> members = hMembers.getIterator(false);
                    // The iterator is reset before use and read until it returns null.
                    for (members.reset(); ; ) {
                        OlapMember member = members.next();
                        if (member == null) {
                            break;
                        }

                        if (member.isAll()) {
                            continue;
                        }

                        // check for cancellation every 100 members
                        if (((counter++) % 100 == 0) && context.isCancelling()) {
                            break;
                        }

                        final String uniqueName = member.getUniqueName(OlapNameContext.DEFAULT_VALUES);
                        if (!CdStringUtils.isEmpty(uniqueName)) {
                            rows.addSchemaEntity(uniqueName, member.getNameX());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            OlapLoggers.BUILDER.warn("[localization] could not generate members template", ex);
        }
    }

    /**
     * Returns "[name]" for a cube, or null for an empty name; every caller treats null as "add no
     * row".
     */
    @Nullable
    private static String generateUniqueName(@NotNull IOlapBuilderCubeDef cube) {
        String name = cube.getName();
        if (CdStringUtils.isEmpty(name)) {
            return null;
        }

        return "[" + CdMdxUtils.escape(name) + "]";
    }

    /**
     * Builds "[cube].[group]"; when the cube has no name the prefix is dropped and only "[group]"
     * is returned, rather than null.
     */
    @Nullable
    private static String generateUniqueName(@NotNull IOlapBuilderCubeDef cube,
                                              @NotNull IOlapBuilderBaseFactsDef facts) {
        String name = facts.getName();
        if (CdStringUtils.isEmpty(name)) {
            return null;
        }

        String cubeUN = generateUniqueName(cube);
        return (cubeUN != null ? cubeUN + "." : "") + "[" + CdMdxUtils.escape(name) + "]";
    }

    /**
     * Builds "[cube].[Measures].[measure]", falling back to "[Measures].[measure]" when the cube
     * has no name.
     */
    @Nullable
    private static String generateUniqueName(@NotNull IOlapBuilderCubeDef cube,
                                              @NotNull IOlapBuilderMeasureDef measure) {
        String name = measure.getName();
        if (CdStringUtils.isEmpty(name)) {
            return null;
        }

        String cubeUN = generateUniqueName(cube);
        return (cubeUN != null ? cubeUN + "." : "") + "[Measures]" + ".[" + CdMdxUtils.escape(name) + "]";
    }

    /**
     * Returns the calculated measure's name unchanged, so whatever form the definition stores
     * becomes the sheet's unique name.
     */
    @Nullable
    private static String generateUniqueName(@NotNull IOlapBuilderCalcMemberDef measure) {
        String name = measure.getName();
        if (CdStringUtils.isEmpty(name)) {
            return null;
        }

        return name;
    }

    /**
     * Returns "[dimension]" for a named dimension, or null for an empty name.
     */
    @Nullable
    private static String generateUniqueName(@NotNull IOlapBuilderDimensionDef dimension) {
        String name = dimension.getName();
        if (CdStringUtils.isEmpty(name)) {
            return null;
        }

        return "[" + CdMdxUtils.escape(name) + "]";
    }

    /**
     * Null when either the hierarchy or its dimension is nameless; unlike the measure names, there
     * is no fallback without the parent.
     */
    @Nullable
    private static String generateUniqueName(@NotNull IOlapBuilderDimensionDef dimension,
                                             @NotNull IOlapBuilderHierarchyDef hierarchy) {
        String name = hierarchy.getName();
        if (CdStringUtils.isEmpty(name)) {
            return null;
        }

        String dimensionUniqueName = generateUniqueName(dimension);
        if (CdStringUtils.isEmpty(dimensionUniqueName)) {
            return null;
        }

        return dimensionUniqueName + ".[" + CdMdxUtils.escape(name) + "]";
    }

    /**
     * Appends the escaped level name to the hierarchy unique name, and returns null whenever any
     * of the three names is missing.
     */
    @Nullable
    private static String generateUniqueName(@NotNull IOlapBuilderDimensionDef dimension,
                                             @NotNull IOlapBuilderHierarchyDef hierarchy,
                                             @NotNull IOlapBuilderHierarchyLevelDef level) {
        String name = level.getName();
        if (CdStringUtils.isEmpty(name)) {
            return null;
        }

        String hierarchyUniqueName = generateUniqueName(dimension, hierarchy);
        if (CdStringUtils.isEmpty(hierarchyUniqueName)) {
            return null;
        }

        return hierarchyUniqueName + ".[" + CdMdxUtils.escape(name) + "]";
    }

    /**
     * Used for both the all-level and the all-member names; the emptiness check still runs even
     * though the parameter is marked non-null.
     */
    @Nullable
    private static String generateUniqueName(@NotNull IOlapBuilderDimensionDef dimension,
                                             @NotNull IOlapBuilderHierarchyDef hierarchy,
                                             @NotNull String all) {
        if (CdStringUtils.isEmpty(all)) {
            return null;
        }

        String hierarchyUniqueName = generateUniqueName(dimension, hierarchy);
        if (CdStringUtils.isEmpty(hierarchyUniqueName)) {
            return null;
        }

        return hierarchyUniqueName + ".[" + CdMdxUtils.escape(all) + "]";
    }

    /**
     * One sheet row: the unique name goes to column 0 and the name to column 1, with the name null
     * for display-folder rows.
     */
    private record SchemaEntity(
            @NotNull String uniqueName,
            @Nullable String name) {
    }

    /**
     * An ArrayList, so rows keep their insertion order, and an entry added twice becomes two sheet
     * rows.
     */
    private static class SchemaEntityList extends ArrayList<SchemaEntity> {
        public void addSchemaEntity(@NotNull String uniqueName,
                                    @Nullable String name) {
            add(new SchemaEntity(uniqueName, name));
        }
    }
}
