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
import rallemex.dorvefen.ux.builder.common.UxBuilderEntityQueries;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaConstraintHelper;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Saves the model of a dataSource into the schema definition.
 */
@SuppressWarnings("unused")
public class UxSaveDataSourceQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxSaveDataSourceQueryMeta SaveDataSource = new UxSaveDataSourceQueryMeta();

    protected UxSaveDataSourceQueryMeta() {
        super(UxConsoleConstants.QueryName.SaveDataSource);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Both parameters must be present; parsing fails before any schema access otherwise.
        String name = params.getExistingStringParameter("dataSource");
        UxModel model = params.getExistingModelParameter("model");
        // The lookup is a lambda, so the data source is resolved with the lock and schema that
        // Save provides when it runs, not at parse time.
        return new UxBuilderEntityQueries.Save(this, params.getRequestId(), schemaId, (lock, schema) -> UxBuilderEntities.dataSource(lock, schema, name), model);
    }
    /**
     * The action declares the "dataSource" and "model" fields, both empty until the client fills
     * them.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, SaveDataSource, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "model", new UxFieldMeta(UxFieldTypes.STRING, true, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
