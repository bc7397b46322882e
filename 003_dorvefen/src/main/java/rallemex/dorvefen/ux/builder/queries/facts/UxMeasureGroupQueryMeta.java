package rallemex.dorvefen.ux.builder.queries.facts;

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
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.ux.builder.model.UxBuilderMeasureGroupUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The measureGroup of a schema definition as a model to edit.
 */
@SuppressWarnings("unused")
public class UxMeasureGroupQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; the query is registered under the MeasureGroup query name.
     */
    public static final UxMeasureGroupQueryMeta MeasureGroup = new UxMeasureGroupQueryMeta();

    protected UxMeasureGroupQueryMeta() {
        super(UxConsoleConstants.QueryName.MeasureGroup);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderMeasureGroupUniqueName name = params.getExistingMeasureGroupNameParameter("measureGroup");
        // Only the measure group itself is edited, not the cube it belongs to. The save action
        // factory lets the client send the edited model back through UxSaveMeasureGroupQueryMeta.
        return new UxBuilderEntityQueries.Read(this, params.getRequestId(), schemaId,
            (lock, schema) -> UxBuilderEntities.measureGroup(lock, schema, name).measureGroup, UxSaveMeasureGroupQueryMeta::createAction);
    }
    /**
     * Adds the name under "measureGroup", the parameter doParseQuery reads back.
     */
    public UxUrl createQueryUrl(UxSchemaId schemaId, UxBuilderMeasureGroupUniqueName name) {
        return createQueryUrl(schemaId).addParam("measureGroup", name.asUrlParam());
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderMeasureGroupUniqueName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, MeasureGroup, schemaId)
            .withUrl(MeasureGroup.createQueryUrl(schemaId, name))
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
