/*
 * Parses ExportTableCSV requests into UxExportTableQuery and builds the UI actions that trigger
 * them. doParseQuery reads tableName and viewName, rejects a request that has neither, and prefers
 * tableName when both are present. The two static factories each fill in exactly one of those
 * parameters, matching what the parser reads. isReplyAttached returns true because the reply is
 * the CSV file sent as an attachment.
 */
package rallemex.dorvefen.ux.builder.queries.datatable.export;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxExportTableQueryMeta extends UxSchemaBuilderQueryMeta
{
    /**
     * Shared instance that the action factories pass as the query meta.
     */
    public static final UxExportTableQueryMeta ExportTableCSV = new UxExportTableQueryMeta();

    protected UxExportTableQueryMeta()
    {
        super(UxConsoleConstants.QueryName.ExportTableCSV);
    }

    @Override
    public boolean isReplyAttached()
    {
        return true;
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException
    {
        // - tableName
        UxBuilderTablePathName tableName = params.getTableNameParameter("tableName");
        // - viewName
        String viewName = params.getStringParameter("viewName");

        // An empty viewName counts as missing, same as an absent one.
        if (tableName == null && CdStringUtils.isEmpty(viewName))
        {
            throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "tableName|viewName");
        }

        // When both parameters are sent, tableName wins and viewName is ignored.
        if (tableName != null)
        {
            return new UxExportTableQuery(this, params.getRequestId(), schemaId, tableName);
        }
        return new UxExportTableQuery(this, params.getRequestId(), schemaId, viewName);
    }

    @Nullable
    public static UxAction createActionForTable(UxQueryContext context, UxSchemaId schemaId, UxBuilderTablePathName tableName)
    {
        UxBabylonService babylon = context.getUxBabylonService();

        // The table path is encoded with asUrlParam so that getTableNameParameter in doParseQuery
        // can read it back; the action asks for OK/Cancel confirmation.
        return new UxActionBuilder(context, ExportTableCSV, schemaId).withOkCancel()
            .withParams(new UxField(babylon, "tableName", new UxFieldMeta(UxFieldTypes.STRING, false, false, true), new UxFieldValue(tableName.asUrlParam())))
            .build();
    }

    @Nullable
    public static UxAction createActionForView(UxQueryContext context, UxSchemaId schemaId, String viewName)
    {
        UxBabylonService babylon = context.getUxBabylonService();

        // Same as the table action, but the view name is passed through as plain text.
        return new UxActionBuilder(context, ExportTableCSV, schemaId).withOkCancel()
            .withParams(new UxField(babylon, "viewName", new UxFieldMeta(UxFieldTypes.STRING, false, false, true), new UxFieldValue(viewName)))
            .build();
    }
}
