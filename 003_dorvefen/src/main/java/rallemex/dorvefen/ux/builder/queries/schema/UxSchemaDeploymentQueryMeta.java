package rallemex.dorvefen.ux.builder.queries.schema;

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
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableRow;

import java.util.ArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The deployment of a schema definition: its file, revision count, whether the schema is deployed, loading or loaded.
 */
@SuppressWarnings("unused")
public class UxSchemaDeploymentQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance.
     */
    public static final UxSchemaDeploymentQueryMeta SchemaDeployment = new UxSchemaDeploymentQueryMeta();

    protected UxSchemaDeploymentQueryMeta() {
        super(UxConsoleConstants.QueryName.SchemaDeployment);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Every row is built inside the readSchema callback, so the name, file and revision all
        // come from one read of the definition.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchema(id, (lock, schema) -> {
            OlapEngineComponent engine = context.getOlapEngineComponent();
            OlapRuntimeContext runtime = context.asRuntimeContext();
            UxBabylonService babylon = context.getUxBabylonService();
            List<UxTableRow> rows = new ArrayList<>();
            rows.add(UxTableRow.createAsPreValue(babylon.translate("schema"), schema.getName()));
            rows.add(UxTableRow.createAsPreValue(babylon.translate("file"), schema.getFile().getName()));
            // The revision count shown is the lock's revision number.
            rows.add(UxTableRow.createAsPreValue(babylon.translate("revisionCount"), String.valueOf(lock.getRevNumber())));
            // "deployed" is looked up by schema name, while "loading" and "loaded" are looked up
            // by file. Keep the key each engine call expects.
            rows.add(UxTableRow.createAsPreValue(babylon.translate("deployed"), String.valueOf(engine.isSchemaDeployed(runtime, schema.getName()))));
            rows.add(UxTableRow.createAsPreValue(babylon.translate("loading"), String.valueOf(engine.isSchemaLoading(runtime, schema.getFile()))));
            rows.add(UxTableRow.createAsPreValue(babylon.translate("loaded"), String.valueOf(engine.isSchemaLoaded(runtime, schema.getFile()))));
            // Null options: this two-column property/value table has no paging or sort settings.
            UxTable table = UxTable.create(null, UxTableHeaders.create(babylon, "property", "value"), rows);
            return UxReply.success(new UxPropertyTableReplyPayload(table));
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, SchemaDeployment, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
