package rallemex.dorvefen.ux.builder.queries.datatable.browse;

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
 * One page of the rows of a data table or view (page, pageSize).
 */
@SuppressWarnings("unused")
public class UxTablePageQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance of this query; createAction builds its actions from it.
     */
    public static final UxTablePageQueryMeta TablePage = new UxTablePageQueryMeta();

    protected UxTablePageQueryMeta() {
        super(UxConsoleConstants.QueryName.TablePage);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Table and view are both optional on their own, so either may be null here.
        UxBuilderTablePathName tableName = params.getTableNameParameter("table");
        String viewName = params.getStringParameter("view");
        // At least one of them is required. The error names both, as "table|view".
        if (tableName == null && viewName == null) {
            throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "table|view");
        }
        // The page size is read first because the first row is derived from it.
        int pageSize = params.getIntegerParameter("pageSize", 100);
        // Pages count from 0. For example page 3 with pageSize 50 gives firstRow 150, covering
        // rows 150 to 199. The product is int arithmetic and wraps once it passes
        // Integer.MAX_VALUE.
        int firstRow = params.getIntegerParameter("page", 0) * pageSize;
        // Each page asks for exactly pageSize rows.
        int rowCount = pageSize;
        return new UxTabularDataQuery(this, params.getRequestId(), schemaId, tableName, viewName, firstRow, rowCount, false);
    }
    /**
     * The action offers only table and view, so page and pageSize take their defaults unless the
     * client adds them.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, TablePage, schemaId)
            .withParams(new UxField(babylon, "table", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()), new UxField(babylon, "view", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
