package rallemex.dorvefen.ux.builder.queries.datasource;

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

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The data sources of a schema definition.
 */
@SuppressWarnings("unused")
public class UxDataSourcesQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDataSourcesQueryMeta DataSources = new UxDataSourcesQueryMeta();

    protected UxDataSourcesQueryMeta() {
        super(UxConsoleConstants.QueryName.DataSources);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The request's table options are handed to the list query together with the rows this
        // lambda builds.
        return new UxBuilderListQuery(this, params.getRequestId(), schemaId, params.getTableOptions(), (context, lock, schema, rows) -> {
            // Row values follow the column ids given after the lambda: the name, the
            // implementation class's simple name, and the table count as text. For example, a data
            // source with 3 tables shows tableCount "3". Each row opens that data source and also
            // carries its delete action.
            schema.forEachDataSource(lock, dataSource -> rows.add(
                new UxBuilderListQuery.Row(dataSource.getName(), UxDataSourceQueryMeta.createAction(context, schemaId, dataSource.getName()),
                                           dataSource.getClass().getSimpleName(), String.valueOf(dataSource.getTables().size()))
                    .withAction(UxDeleteDataSourceQueryMeta.createAction(context, schemaId, dataSource.getName()))));
        }, "dataSource", "type", "tableCount");
    }
    /**
     * Takes no parameters; it opens the list for the whole schema.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DataSources, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
