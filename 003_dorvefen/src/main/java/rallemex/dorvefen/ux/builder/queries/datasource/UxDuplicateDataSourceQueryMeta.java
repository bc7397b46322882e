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
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Copies a data source (and its tables, with new ids) under a new name.
 */
@SuppressWarnings("unused")
public class UxDuplicateDataSourceQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDuplicateDataSourceQueryMeta DuplicateDataSource = new UxDuplicateDataSourceQueryMeta();

    protected UxDuplicateDataSourceQueryMeta() {
        super(UxConsoleConstants.QueryName.DuplicateDataSource);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String dataSourceName = params.getExistingStringParameter("dataSource");
        String newName = params.getExistingStringParameter("newName");
        // Goes through updateSchema, so the change is written to the stored schema, unlike the
        // readSchemaClone used by read-only queries.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "DuplicateDataSource", (lock, schema) -> {
                // The data source to add is taken from this copy and not from schema. The renamed
                // instance is then added beside the original instead of renaming the original in
                // place.
                UxBuilderSchema copy = service.copyOf(lock, schema);
                // The new name is checked against the schema being updated before anything is
                // changed. An existing name, including newName equal to dataSourceName, is
                // rejected with PARAM_UNEXPECTED_VALUE naming "newName".
                if (schema.getDataSourceByName(lock, newName) != null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "newName", newName));
                }
                // Cast to the base implementation because setName is called on it below.
                OlapBuilderBaseDataSource dataSource = (OlapBuilderBaseDataSource) UxBuilderEntities.dataSource(lock, copy, dataSourceName);
                dataSource.setName(newName);
                // Table ids are reset so the copied tables do not keep the ids of the source
                // tables.
                for (Object table : dataSource.getTables()) {
                    ((IOlapBuilderDataTableDef) table).resetId();
                }
                schema.getSchema(lock).addDataSource(dataSource);
                // The reply names the new data source.
                return UxReply.actionSuccess(new UxActionPerformed(true, newName));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DuplicateDataSource, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "newName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
