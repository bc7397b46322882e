package rallemex.dorvefen.ux.builder.queries.datatable.analyse;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.builder.queries.tabulardata.UxTabularDataQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Per column of a data table or view, the distinct and empty value counts of its first rows (row count given by maxRowCount).
 */
@SuppressWarnings("unused")
public class UxTableAnalyseExQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance of this query; createAction builds its actions from it.
     */
    public static final UxTableAnalyseExQueryMeta TableAnalyseEx = new UxTableAnalyseExQueryMeta();

    protected UxTableAnalyseExQueryMeta() {
        super(UxConsoleConstants.QueryName.TableAnalyseEx);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Table and view are both optional on their own, so either may be null here.
        UxBuilderTablePathName tableName = params.getTableNameParameter("table");
        String viewName = params.getStringParameter("view");
        // At least one of them is required. The error names both, as "table|view". When both are
        // given, both go to the query.
        if (tableName == null && viewName == null) {
            throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "table|view");
        }
        // Analysis always starts at the first row.
        int firstRow = 0;
        // With no maxRowCount the first 10000 rows are analysed, against 100 for the browse
        // queries.
        int rowCount = params.getIntegerParameter("maxRowCount", 10000);
        // The final true is the flag the analyse queries pass. The browse and page queries pass
        // false.
        return new UxTabularDataQuery(this, params.getRequestId(), schemaId, tableName, viewName, firstRow, rowCount, true);
    }
    /**
     * The action offers only table and view, so maxRowCount takes its default unless the client
     * adds it.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, TableAnalyseEx, schemaId)
            .withParams(new UxField(babylon, "table", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()), new UxField(babylon, "view", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
