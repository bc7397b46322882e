package rallemex.dorvefen.ux.builder.queries.datasource.conn;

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
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.common.model.UxModel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Tests the connection of a data source as edited (its model, not saved yet).
 */
@SuppressWarnings("unused")
public class UxTestDataSourceConnectionExQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxTestDataSourceConnectionExQueryMeta TestDataSourceConnectionEx = new UxTestDataSourceConnectionExQueryMeta();

    protected UxTestDataSourceConnectionExQueryMeta() {
        super(UxConsoleConstants.QueryName.TestDataSourceConnectionEx);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String dataSourceName = params.getExistingStringParameter("dataSource");
        UxModel model = params.getExistingModelParameter("model");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.readSchemaClone(id, -1, (lock, schema) -> {
                IOlapBuilderDataSource dataSource = UxBuilderEntities.dataSource(lock, schema, dataSourceName);
                // The model must be applied before testing, so the connection is opened with the
                // edited properties rather than the saved ones.
                context.getUxModelTypeRepository().applyToServerModel(context, model, dataSource);
                return UxTestDataSourceConnectionQueryMeta.testConnection(context, dataSource);
            }));
    }
    /**
     * The action declares "dataSource" and "model"; the model is the edited, unsaved state to
     * test.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, TestDataSourceConnectionEx, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "model", new UxFieldMeta(UxFieldTypes.STRING, true, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
