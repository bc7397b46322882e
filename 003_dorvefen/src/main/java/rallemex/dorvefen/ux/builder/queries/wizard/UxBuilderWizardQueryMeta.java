package rallemex.dorvefen.ux.builder.queries.wizard;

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
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroup;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.dorvefen.ux.builder.queries.datasource.create.UxBuilderDataSourceTypes;
import rallemex.dorvefen.ux.builder.queries.datasource.create.UxCreateDataSourceQueryMeta;
import rallemex.dorvefen.ux.builder.queries.image.UxImageQueryMeta;

import java.util.ArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The data source types the builder can create, by group: each with its image and the action opening its creation wizard.
 */
@SuppressWarnings("unused")
public class UxBuilderWizardQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxBuilderWizardQueryMeta BuilderWizard = new UxBuilderWizardQueryMeta();

    protected UxBuilderWizardQueryMeta() {
        super(UxConsoleConstants.QueryName.BuilderWizard);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The reply groups the data source types; each type carries the action opening its
        // creation wizard for this schema.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> {
            UxBabylonService babylon = context.getUxBabylonService();
            List<UxBuilderWizardTypes.Group> groups = new ArrayList<>();
            // Groups and their types keep the order given by UxBuilderDataSourceTypes.
            for (UxBuilderDataSourceTypeGroup group : UxBuilderDataSourceTypes.groups(context)) {
                List<UxBuilderWizardTypes.Type> types = new ArrayList<>();
                for (UxBuilderDataSourceType type : group.getTypes()) {
                    // The type id is the key for the caption, the image URL and the creation
                    // action.
                    types.add(new UxBuilderWizardTypes.Type(type.getId(), babylon.translateEnumCaption(UxBuilderDataSourceType.class, type.getId()),
                        UxImageQueryMeta.Image.createQueryUrl(type.getId()), UxCreateDataSourceQueryMeta.createAction(context, id, type.getId())));
                }
                // The enum name of the group id is both the group key and the key of its caption.
                groups.add(new UxBuilderWizardTypes.Group(group.getId().name(), babylon.translateEnumCaption(UxBuilderDataSourceTypeGroupId.class, group.getId().name()), types));
            }
            return UxReply.actionSuccess(new UxBuilderWizardTypes(groups));
        });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The action has no parameters besides the schema.
        return new UxActionBuilder(context, BuilderWizard, schemaId)
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
