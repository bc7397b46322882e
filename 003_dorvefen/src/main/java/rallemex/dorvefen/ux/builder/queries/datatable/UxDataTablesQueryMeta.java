package rallemex.dorvefen.ux.builder.queries.datatable;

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
import rallemex.dorvefen.ux.builder.common.UxBuilderListQuery;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.builder.queries.datatable.export.UxExportTableQueryMeta;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The data tables of the data sources of a schema definition.
 */
@SuppressWarnings("unused")
public class UxDataTablesQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDataTablesQueryMeta DataTables = new UxDataTablesQueryMeta();

    protected UxDataTablesQueryMeta() {
        super(UxConsoleConstants.QueryName.DataTables);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        return new UxBuilderListQuery(this, params.getRequestId(), schemaId, params.getTableOptions(), (context, lock, schema, rows) -> {
            schema.forEachDataSource(lock, dataSource -> {
                // getTables yields untyped elements, hence the cast for each one.
                for (Object table_ : dataSource.getTables()) {
                    IOlapBuilderDataTableDef table = (IOlapBuilderDataTableDef) table_;
                    // Rows carry the data source and table name together, as the open, export and
                    // delete actions expect.
                    UxBuilderTablePathName name = new UxBuilderTablePathName(dataSource.getName(), table.getName());
                    rows.add(new UxBuilderListQuery.Row(table.getName(), UxDataTableQueryMeta.createAction(context, schemaId, name),
                                                        dataSource.getName(), String.valueOf(table.getDescription()))
                        .withAction(UxExportTableQueryMeta.createActionForTable(context, schemaId, name))
                        .withAction(UxDeleteDataTableQueryMeta.createAction(context, schemaId, name)));
                }
            });
        }, "table", "dataSource", "description");
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DataTables, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
