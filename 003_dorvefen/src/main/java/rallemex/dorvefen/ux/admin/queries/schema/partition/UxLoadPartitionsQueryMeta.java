/*
 * Turns a load-partitions request into a UxLoadPartitionsQuery by collecting per-table partition
 * lists from two sources. The dataTableName and partition parameters give at most one plain list,
 * and it is added first. Each non-empty entry of the partitions parameter is then scanned with the
 * MDX scanner and parsed into a table name, an optional ':' range marker and partition names. A
 * definition that names a table already collected is merged into that table's entry, so the result
 * holds one entry per table name. Parse failures surface as UxQueryParserException with
 * LOAD_PARTITIONS_ERROR.
 */
package rallemex.dorvefen.ux.admin.queries.schema.partition;

import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxDelimitedIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxKeywordToken;
import rallemex.common.mdx.scanner.token.CdMdxNumberToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadTablePartitionsParams;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class UxLoadPartitionsQueryMeta extends UxAbstractSchemaQueryMeta {
    public static final UxLoadPartitionsQueryMeta LoadPartitions = new UxLoadPartitionsQueryMeta();

    public UxLoadPartitionsQueryMeta() {
        super(UxConsoleConstants.QueryName.LoadPartitions);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        Integer timeoutS = params.getIntegerParameter("timeoutS");

        String schemaName = params.getExistingStringParameter("schemaName");
        String dataSourceName = params.getExistingStringParameter("dataSourceName");

        String tableName = params.getStringParameter("dataTableName");
        List<String> tablePartitions = params.getStringsParameter("partition");

        // Shared accumulator for both sources. The single-table entry goes in first, so a later
        // definition for the same table merges into it as a plain list, and a range definition for
        // that table is rejected.
        List<OlapEngineLoadTablePartitionsParams> partitions = new ArrayList<>();

        if (CdStringUtils.isNotEmpty(tableName) && tablePartitions != null && !tablePartitions.isEmpty()) {
            partitions.add(new OlapEngineLoadTablePartitionsParams(tableName, false, tablePartitions));
        }

        List<String> partitionDefs = params.getStringsParameter("partitions");

        if (partitionDefs != null && !partitionDefs.isEmpty()) {
            for (String partitionDef : partitionDefs) {
                if (CdStringUtils.isNotEmpty(partitionDef)) {
                    parseTablePartitions(partitions, partitionDef);
                }
            }
        }

        // Reached when neither source produced an entry, for example dataTableName given with no
        // partition values and no partitions parameter; the error names all three parameters.
        if (partitions.isEmpty()) {
            throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "dataTableName|partition|partitions");
        }

        // Both waitS and cancelS default to -1 when absent.
        int waitS = params.getIntegerParameter("waitS", -1);
        int cancelS = params.getIntegerParameter("cancelS", -1);
        boolean continueBackupOnError = params.getBooleanParameter("continueBackupOnError");

        return new UxLoadPartitionsQuery(
            this, params.getRequestId(),
            timeoutS,
            schemaName, dataSourceName,
            partitions,
            waitS, cancelS,
            continueBackupOnError
        );
    }

    /**
     * Only the first token is the table name, because table is never reset: every later token
     * belongs to that same table. For "sales 2021:2022" the tokens sales, 2021, ':', 2022 give
     * table sales, asRange true and partitions [2021, 2022]. For "sales 2021 2022 2023" they give
     * a plain list of three.
     */
    private static void parseTablePartitions(List<OlapEngineLoadTablePartitionsParams> tablesPartitions, String partitionDef) throws UxQueryParserException {
        List<String> tokens = scanTablePartitions(partitionDef);

        String table = null;
        boolean asRange = false;
        List<String> partitions = null;

        for (String token : tokens) {
            if (table == null) {
                // A definition cannot open with the range marker or the keyword and.
                if (token.equals(":") || token.equals("and")) {
                    throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, "table name expected [actual:" + token + "]");
                }

                table = token;
                asRange = false;
                partitions = new ArrayList<>();
            } else {
                // The marker only sets the flag, so where it sits among the partition names does
                // not matter; a second marker in the same definition is rejected.
                if (token.equals(":")) {
                    if (asRange) {
                        throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, "duplicated partition range for table [" + table + "]");
                    }

                    asRange = true;
                } else {
                    partitions.add(token);
                }
            }
        }

        // An empty token list, for example a definition holding only invisible tokens, leaves
        // table null.
        if (table == null) {
            throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, "no table partition");
        }
        // For example "sales" alone, or "sales :".
        if (partitions.isEmpty()) {
            throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, "no partition for table [" + table + "]");
        }
        // A range needs exactly two bounds: "sales 2021 2022 2023 :" has three names and fails
        // here.
        if (asRange && partitions.size() != 2) {
            throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, "unexpected partition count for table [" + table + "]");
        }

        OlapEngineLoadTablePartitionsParams existing = getTablePartition(tablesPartitions, table);

        if (existing != null) {
            mergeTablePartitions(existing, asRange, partitions);
        } else {
            tablesPartitions.add(new OlapEngineLoadTablePartitionsParams(table, asRange, partitions));
        }
    }

    /**
     * Linear scan that returns the first entry whose table name equals the given one exactly
     * (case-sensitive), or null.
     */
    @Nullable
    private static OlapEngineLoadTablePartitionsParams getTablePartition(List<OlapEngineLoadTablePartitionsParams> tablesPartitions, String table) {
        for (OlapEngineLoadTablePartitionsParams tablePartitions : tablesPartitions) {
            if (tablePartitions.tableName.equals(table)) {
                return tablePartitions;
            }
        }

        return null;
    }

    /**
     * Adds to the existing entry's partitions list in place and skips names that entry already
     * held; a range and a plain list for the same table cannot be mixed.
     */
    private static void mergeTablePartitions(OlapEngineLoadTablePartitionsParams params, boolean asRange, List<String> partitions) throws UxQueryParserException {
        if (asRange != params.partitionsAsRange) {
            throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, "unexpected partition range for table [" + params.tableName + "]");
        }

        Set<String> existingPartitions = new HashSet<>(params.partitions);

        for (String partition : partitions) {
            if (!existingPartitions.contains(partition)) {
                params.partitions.add(partition);
            }
        }

        // The range rule is checked again after merging. Repeating "sales 2021:2022" adds nothing
        // and keeps two bounds, while merging "sales 2023:2024" yields four and fails.
        if (asRange && params.partitions.size() != 2) {
            throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, "unexpected partition count for table [" + params.tableName + "]");
        }
    }

    /**
     * Flattens scanned tokens into plain strings. Range, number and keyword tokens keep their
     * lexeme, and regular or delimited identifiers contribute their identifier text. Invisible
     * tokens are dropped, and any other token kind aborts with its start offset.
     */
    private static List<String> scanTablePartitions(String partitionDef) throws UxQueryParserException {
        try {
            List<String> rawArgs = new ArrayList<>();

            CdMdxScanner scanner = new CdMdxScanner();
            List<CdMdxToken> tokens = scanner.scan(partitionDef, "?");

            for (CdMdxToken token : tokens) {
                if (token.isInvisible()) {
                    continue;
                }

                if (token.getKind() == CdMdxTokenKind.RANGE) {
                    rawArgs.add(token.getLexeme());
                } else if (token instanceof CdMdxRegularIdentifierToken) {
                    rawArgs.add(((CdMdxRegularIdentifierToken) token).getIdentifier());
                } else if (token instanceof CdMdxDelimitedIdentifierToken) {
                    rawArgs.add(((CdMdxDelimitedIdentifierToken) token).getIdentifier());
                } else if (token instanceof CdMdxNumberToken || token instanceof CdMdxKeywordToken) {
                    rawArgs.add(token.getLexeme());
                } else {
                    String error = "illegal argument (pos:" + token.getStartOffset() + ") " + token.getLexeme();

                    throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, error);
                }
            }

            return rawArgs;
        } catch (CdMdxScannerException ex) {
            throw new UxQueryParserException(ex, UxErrorCode.LOAD_PARTITIONS_ERROR, ex.getMessage());
        }
    }
}
